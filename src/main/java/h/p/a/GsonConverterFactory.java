package h.p.a;

import c.a.b.f_2;
import c.a.b.v;

import f.b0;
import f.d0;

import h.e_2;
import h.m;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * A {@linkplain e_2.a_2 converter} which uses GSON to serialize instances of JSON objects to a
 * {@linkplain b0 request body} and from {@linkplain d0 response body}.
 */
public final class GsonConverterFactory extends e_2.a_2 {
  /**
   * Create an instance using {@code gson} for conversion.
   */
  public static GsonConverterFactory create(f_2 gson) {

    // A null gson instance is rejected right away
    if (gson == null) throw new NullPointerException("gson == null");
    // The field is final, so every converter this factory creates shares the same gson instance.
    return new GsonConverterFactory(gson);
  }

  private final f_2 gson;

  private GsonConverterFactory(f_2 gson) {
    this.gson = gson;
  }

  @Override
  public e_2<?, b0> requestBodyConverter(Type type,
                                                          Annotation[] parameterAnnotations, Annotation[] methodAnnotations, m retrofit) {
    // The adapter is resolved per call for this type and handed to the converter; the annotation
    // arrays and retrofit argument are never consulted.
    v<?> adapter = gson.a(c.a.b.z.a_2.a(type));

    GsonRequestBodyConverter<?> converter =
            new GsonRequestBodyConverter<>(gson, adapter);
    return converter;
  }

  @Override
  public e_2<d0, ?> responseBodyConverter(Type type,
                                                           Annotation[] annotations, m retrofit) {
    // Same lookup as the request side, so requests and responses for one type use matching gson
    // configuration.
    v<?> adapter = gson.a(c.a.b.z.a_2.a(type));

    GsonResponseBodyConverter<?> converter =
            new GsonResponseBodyConverter<>(gson, adapter);
    return converter;
  }
}
