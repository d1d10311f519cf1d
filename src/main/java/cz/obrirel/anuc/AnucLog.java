package cz.obrirel.anuc;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

/**
 * Readable text of decoded FRPC values, for logs and toString().
 */
public final class AnucLog {

    private AnucLog() {
    }

    /**
     * Structs print as {key: value, ...}, arrays as [a, b], strings quoted, binary as its size and
     * datetimes in ISO 8601 with their own offset. Anything else prints with String.valueOf.
     */
    public static String frpcToString(Object value) {
        StringBuilder sb = new StringBuilder();
        append(sb, value);
        return sb.toString();
    }

    private static void append(StringBuilder sb, Object value) {
        if (value instanceof String) {
            sb.append('"').append(value).append('"');
        } else if (value instanceof Map<?, ?>) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                sb.append(sep).append(entry.getKey()).append(": ");
                append(sb, entry.getValue());
                sep = ", ";
            }
            sb.append('}');
        } else if (value instanceof Object[]) {
            sb.append('[');
            String sep = "";
            for (Object item : (Object[]) value) {
                sb.append(sep);
                append(sb, item);
                sep = ", ";
            }
            sb.append(']');
        } else if (value instanceof ByteBuffer) {
            sb.append("<binary ").append(((ByteBuffer) value).remaining()).append(" bytes>");
        } else if (value instanceof Calendar) {
            Calendar calendar = (Calendar) value;
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            format.setTimeZone(calendar.getTimeZone());
            sb.append(format.format(calendar.getTime()));
        } else {
            sb.append(value);
        }
    }
}
