package lt.evvonor.instructor.api.converter;

import d.i.b.d_2;

import h.e_2;
import h.m;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Gives a string converter only for Date parameters, formatted with the given pattern. Every other
 * type gets whatever the superclass returns.
 */
public final class DateConverterFactory extends e_2.a_2 {

    private final String format;

    public DateConverterFactory(String format) {
        d_2.b(format, "format");
        this.format = format;
    }

    public final String getFormat() {
        return format;
    }

    @Override
    public e_2<?, String> stringConverter(Type type, Annotation[] annotations, m retrofit) {
        d_2.b(type, "type");
        d_2.b(annotations, "annotations");
        d_2.b(retrofit, "retrofit");
        if (d_2.a((Object) getRawType(type), (Object) Date.class)) {
            return new DateConverter(format);
        }
        return super.stringConverter(type, annotations, retrofit);
    }

    private static final class DateConverter implements e_2<Date, String> {
        private final String format;

        public DateConverter(String format) {
            d_2.b(format, "format");
            this.format = format;
        }

        @Override
        public String convert(Date value) {
            d_2.b(value, "value");
            // A new SimpleDateFormat per call, because the class is not thread-safe and must not
            // be shared. The device's default locale applies, so text fields such as month names
            // vary by device.
            String format = new SimpleDateFormat(this.format, Locale.getDefault()).format(value);
            d_2.a(format, "SimpleDateFormat(format,\u2026tDefault()).format(value)");
            return format;
        }

        public final String getFormat() {
            return this.format;
        }
    }

}
