/*
 * Lets Retrofit turn Date parameters into text with one SimpleDateFormat pattern given at
 * construction. Retrofit asks the factory for a string converter for each parameter type. Exactly
 * Date gets a DateConverter holding the pattern. Any other type gets the default Converter.Factory
 * answer, which is null, so Retrofit tries its other factories or falls back to toString.
 */
package lt.evvonor.instructor.api.converter;

import kotlin.jvm.internal.Intrinsics;

import retrofit2.Converter;
import retrofit2.Retrofit;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateConverterFactory extends Converter.Factory {

    private final String format;

    public DateConverterFactory(String format) {
        Intrinsics.checkParameterIsNotNull(format, "format");
        this.format = format;
    }

    public final String getFormat() {
        return format;
    }

    @Override
    public Converter<?, String> stringConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        Intrinsics.checkParameterIsNotNull(type, "type");
        Intrinsics.checkParameterIsNotNull(annotations, "annotations");
        Intrinsics.checkParameterIsNotNull(retrofit, "retrofit");
        // getRawType strips generic arguments, and the equality check means subclasses of Date are
        // not matched.
        if (Intrinsics.areEqual(getRawType(type), Date.class)) {
            return new DateConverter(format);
        }
        return super.stringConverter(type, annotations, retrofit);
    }

    private static final class DateConverter implements Converter<Date, String> {
        private final String format;

        public DateConverter(String format) {
            Intrinsics.checkParameterIsNotNull(format, "format");
            this.format = format;
        }

        @Override
        public String convert(Date value) {
            Intrinsics.checkParameterIsNotNull(value, "value");
            // A new SimpleDateFormat for each call avoids sharing one across threads, since that
            // class isn't thread-safe; the output uses the default locale and time zone.
            String format = new SimpleDateFormat(this.format, Locale.getDefault()).format(value);
            Intrinsics.checkExpressionValueIsNotNull(format, "SimpleDateFormat(format,\u2026tDefault()).format(value)");
            return format;
        }

        public final String getFormat() {
            return this.format;
        }
    }

}
