/*
 * Reads one JSON value from a response body with the adapter and fails with JsonIOException if
 * anything other than the end of the document follows it. The body is closed on every path,
 * including when parsing fails.
 */
package retrofit2.converter.gson;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.TypeAdapter;

import okhttp3.ResponseBody;

import retrofit2.Converter;

import java.io.IOException;

final class GsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {
  private final Gson gson;
  private final TypeAdapter<T> adapter;

  GsonResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
    this.gson = gson;
    this.adapter = adapter;
  }

  @Override public T convert(ResponseBody value) throws IOException {
    com.google.gson.stream.JsonReader jsonReader = gson.newJsonReader(value.charStream());
    try {
      T result = adapter.read(jsonReader);
      // For example, a body of {"a":1} {"b":2} parses the first object, then fails here because
      // the second is still unread.
      if (jsonReader.peek() != com.google.gson.stream.JsonToken.END_DOCUMENT) {
        throw new JsonIOException("JSON document was not fully consumed.");
      }
      return result;
    } finally {
      value.close();
    }
  }
}
