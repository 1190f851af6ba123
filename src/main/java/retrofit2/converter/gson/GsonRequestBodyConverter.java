/*
 * Turns a value into a JSON request body: the adapter writes it through a UTF-8 writer into an
 * in-memory buffer, whose bytes become a body typed application/json.
 */
package retrofit2.converter.gson;

import com.google.gson.Gson;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import retrofit2.Converter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

final class GsonRequestBodyConverter<T> implements Converter<T, RequestBody> {
  private static final MediaType MEDIA_TYPE = MediaType.get("application/json; charset=UTF-8");
  private static final Charset UTF_8 = Charset.forName("UTF-8");

  private final Gson gson;
  private final com.google.gson.TypeAdapter<T> adapter;

  GsonRequestBodyConverter(Gson gson, com.google.gson.TypeAdapter<T> adapter) {
    this.gson = gson;
    this.adapter = adapter;
  }

  @Override public RequestBody convert(T value) throws IOException {
    okio.Buffer buffer = new okio.Buffer();
    OutputStreamWriter writer = new OutputStreamWriter(buffer.outputStream(), UTF_8);
    com.google.gson.stream.JsonWriter jsonWriter = gson.newJsonWriter(writer);
    adapter.write(jsonWriter, value);
    // Closing flushes the OutputStreamWriter into the buffer; without it, bytes still held by the
    // writer would be missing from the body.
    jsonWriter.close();
    return RequestBody.create(MEDIA_TYPE, buffer.readByteString());
  }
}
