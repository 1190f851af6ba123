package retrofit2.converter.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * A {@linkplain Converter.Factory converter} which uses GSON to serialize instances of JSON objects to a
 * {@linkplain RequestBody request body} and from {@linkplain ResponseBody response body}.
 */
public final class GsonConverterFactory extends Converter.Factory {
  /**
   * Create an instance using {@code gson} for conversion.
   */
  public static GsonConverterFactory create(Gson gson) {

    // A null gson instance is rejected right away
    if (gson == null) throw new NullPointerException("gson == null");
    // The field is final, so every converter this factory creates shares the same gson instance.
    return new GsonConverterFactory(gson);
  }

  private final Gson gson;

  private GsonConverterFactory(Gson gson) {
    this.gson = gson;
  }

  @Override
  public Converter<?, RequestBody> requestBodyConverter(Type type,
                                                          Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
    // The adapter is resolved per call for this type and handed to the converter; the annotation
    // arrays and retrofit argument are never consulted.
    TypeAdapter<?> adapter = gson.getAdapter(com.google.gson.reflect.TypeToken.get(type));

    return new GsonRequestBodyConverter<>(gson, adapter);
  }

  @Override
  public Converter<ResponseBody, ?> responseBodyConverter(Type type,
                                                           Annotation[] annotations, Retrofit retrofit) {
    // Same lookup as the request side, so requests and responses for one type use matching gson
    // configuration.
    TypeAdapter<?> adapter = gson.getAdapter(com.google.gson.reflect.TypeToken.get(type));

    return new GsonResponseBodyConverter<>(gson, adapter);
  }
}
