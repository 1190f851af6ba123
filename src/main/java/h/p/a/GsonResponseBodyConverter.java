package h.p.a;

import c.a.b.f_2;
import c.a.b.m;
import c.a.b.v;

import f.d0;

import h.e_2;

import java.io.IOException;

final class GsonResponseBodyConverter<T> implements e_2<d0, T> {
  private final f_2 gson;
  private final v<T> adapter;

  GsonResponseBodyConverter(f_2 gson, v<T> adapter) {
    this.gson = gson;
    this.adapter = adapter;
  }

  @Override public T convert(d0 value) throws IOException {
    c.a.b.a0.a_2 jsonReader = gson.a(value.j());
    try {
      T result = adapter.a(jsonReader);
      // Any content after the first JSON value is an error rather than being ignored.
      if (jsonReader.z() != c.a.b.a0.b_2.END_DOCUMENT) {
        throw new m("JSON document was not fully consumed.");
      }
      return result;
    } finally {
      // The body is closed on every path, including parse failures and the trailing-content error.
      value.close();
    }
  }
}
