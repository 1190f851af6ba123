package h.p.a;

import c.a.b.f_2;

import f.b0;
import f.v;

import h.e_2;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

final class GsonRequestBodyConverter<T> implements e_2<T, b0> {
  /**
   * Every request body is tagged as UTF-8 JSON, which matches the charset the writer below encodes
   * with.
   */
  private static final v MEDIA_TYPE = v.a("application/json; charset=UTF-8");
  private static final Charset UTF_8 = Charset.forName("UTF-8");

  private final f_2 gson;
  private final c.a.b.v<T> adapter;

  GsonRequestBodyConverter(f_2 gson, c.a.b.v<T> adapter) {
    this.gson = gson;
    this.adapter = adapter;
  }

  @Override public b0 convert(T value) throws IOException {
    g.c_2 buffer = new g.c_2();
    OutputStreamWriter writer = new OutputStreamWriter(buffer.m(), UTF_8);
    c.a.b.a0.c_2 jsonWriter = gson.a(writer);
    adapter.a(jsonWriter, value);
    // Close before reading the buffer: OutputStreamWriter holds encoded characters until flushed
    // or closed.
    jsonWriter.close();
    return b0.a(MEDIA_TYPE, buffer.o());
  }
}
