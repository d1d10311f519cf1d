package cz.obrirel.anuc.frpc;

import cz.obrirel.anuc.exceptions.AnucDataException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Writes one value in FRPC binary 2.1, the encoding of FrpcConnectionWrapper.packItem. Only the
 * value is written: the caller writes the magic header first.
 */
public class FrpcBinMarschaller {

    /**
     * Supported values: null, String, Boolean, Integer, Long, Double, Map with String keys
     * (struct), Object[] and List (array), Calendar (datetime), byte[] and ByteBuffer (binary).
     * Write failures pass through as IOException. Any other value throws AnucDataException, with
     * whatever came before it already written.
     */
    public void flush(OutputStream out, Object data) throws IOException, AnucDataException {
        packItem(out, data);
    }

    private static void packItem(OutputStream out, Object o) throws IOException, AnucDataException {
        if (o == null) {
            out.write(FrpcInternals.TYPE_NULL);
        } else if (o instanceof String) {
            packBytes(out, FrpcInternals.TYPE_STRING, ((String) o).getBytes(StandardCharsets.UTF_8));
        } else if (o instanceof Boolean) {
            out.write(FrpcInternals.TYPE_BOOL | ((Boolean) o ? 0x01 : 0x00));
        } else if (o instanceof Integer || o instanceof Long) {
            long value = ((Number) o).longValue();
            // Sign goes in the type, the magnitude follows. -Long.MIN_VALUE stays Long.MIN_VALUE,
            // whose bits read unsigned are its magnitude 2^63.
            if (value < 0) {
                packNumber(out, FrpcInternals.TYPE_INT_NEGATIVE, -value);
            } else {
                packNumber(out, FrpcInternals.TYPE_INT_POSITIVE, value);
            }
        } else if (o instanceof Double) {
            long bits = Double.doubleToLongBits((Double) o);
            out.write(FrpcInternals.TYPE_DOUBLE);
            for (int x = 0; x < 8; ++x) {
                out.write((int) (bits >>> (x << 3)) & 0xff);
            }
        } else if (o instanceof Map<?, ?>) {
            Map<?, ?> struct = (Map<?, ?>) o;
            packNumber(out, FrpcInternals.TYPE_STRUCT, struct.size());
            for (Map.Entry<?, ?> entry : struct.entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new AnucDataException("Struct member name is not a String: " + entry.getKey(), null);
                }
                // The member name length is a single byte counting UTF-8 bytes.
                byte[] name = ((String) entry.getKey()).getBytes(StandardCharsets.UTF_8);
                if (name.length > 0xff) {
                    throw new AnucDataException("Struct member name longer than 255 bytes: " + entry.getKey(), null);
                }
                out.write(name.length);
                out.write(name);
                packItem(out, entry.getValue());
            }
        } else if (o instanceof Object[]) {
            Object[] array = (Object[]) o;
            packNumber(out, FrpcInternals.TYPE_ARRAY, array.length);
            for (Object item : array) {
                packItem(out, item);
            }
        } else if (o instanceof List<?>) {
            List<?> list = (List<?>) o;
            packNumber(out, FrpcInternals.TYPE_ARRAY, list.size());
            for (Object item : list) {
                packItem(out, item);
            }
        } else if (o instanceof Calendar) {
            packDateTime(out, (Calendar) o);
        } else if (o instanceof byte[]) {
            packBytes(out, FrpcInternals.TYPE_BINARY, (byte[]) o);
        } else if (o instanceof ByteBuffer) {
            // Only the remaining bytes are sent, and the buffer's position is left as it was.
            ByteBuffer buffer = ((ByteBuffer) o).duplicate();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            packBytes(out, FrpcInternals.TYPE_BINARY, bytes);
        } else {
            throw new AnucDataException("Error in frpc bin marschaller: unknown type to marschall: "
                    + o.getClass().getName(), null);
        }
    }

    /**
     * Writes the type byte with the byte count minus one in its low 3 bits, then the value
     * little-endian in as few bytes as it needs (1 to 8), read as unsigned.
     */
    private static void packNumber(OutputStream out, int type, long value) throws IOException {
        int size = Math.max(1, 8 - Long.numberOfLeadingZeros(value) / 8);
        out.write(type | (size - 1));
        for (int x = 0; x < size; ++x) {
            out.write((int) (value >>> (x << 3)) & 0xff);
        }
    }

    private static void packBytes(OutputStream out, int type, byte[] bytes) throws IOException {
        packNumber(out, type, bytes.length);
        out.write(bytes);
    }

    /**
     * Zone in quarter hours east of UTC as a signed byte, unix seconds in 4 bytes (narrowed to
     * int, as FrpcConnectionWrapper does), then a 40-bit field: day of week (0 = Sunday) 3 bits,
     * second 6, minute 6, hour 5, day 5, month (1-12) 4, year - 1600 11. Milliseconds are dropped.
     */
    private static void packDateTime(OutputStream out, Calendar c) throws IOException, AnucDataException {
        int year = c.get(Calendar.YEAR) - 1600;
        if (year < 0 || year > 0x7ff) {
            throw new AnucDataException("Year out of frpc datetime range: " + c.get(Calendar.YEAR), null);
        }
        int zone = (c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)) / (15 * 60 * 1000);
        int unixTime = (int) (c.getTimeInMillis() / 1000);
        long fields = (c.get(Calendar.DAY_OF_WEEK) - 1)
                | (long) c.get(Calendar.SECOND) << 3
                | (long) c.get(Calendar.MINUTE) << 9
                | (long) c.get(Calendar.HOUR_OF_DAY) << 15
                | (long) c.get(Calendar.DAY_OF_MONTH) << 20
                | (long) (c.get(Calendar.MONTH) + 1) << 25
                | (long) year << 29;

        out.write(FrpcInternals.TYPE_DATETIME);
        out.write(zone & 0xff);
        for (int x = 0; x < 4; ++x) {
            out.write((unixTime >>> (x << 3)) & 0xff);
        }
        for (int x = 0; x < 5; ++x) {
            out.write((int) (fields >>> (x << 3)) & 0xff);
        }
    }
}
