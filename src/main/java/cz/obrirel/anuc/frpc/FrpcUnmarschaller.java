package cz.obrirel.anuc.frpc;

import cz.obrirel.anuc.AnucLog;
import cz.obrirel.anuc.MapAnucStruct;
import cz.obrirel.anuc.ResponseData;
import cz.obrirel.anuc.exceptions.AnucCancelException;
import cz.obrirel.anuc.exceptions.AnucDataException;
import cz.obrirel.anuc.exceptions.AnucException;
import cz.obrirel.anuc.unmarschaller.AbstractDataUnmarschaller;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.SimpleTimeZone;

/**
 * Decodes an FRPC binary 2.x reply, the encoding FrpcBinMarschaller and FrpcConnectionWrapper
 * write. After the magic header comes either a method-response record (0x70) and one value, or the
 * value directly; a fault record (0x78, int code, string message) becomes AnucDataException. The
 * value must be a struct. Ints decode as Long, structs as HashMap, arrays as Object[], binary as
 * ByteBuffer and datetimes as GregorianCalendar.
 */
public class FrpcUnmarschaller extends AbstractDataUnmarschaller {

    @SuppressWarnings("unchecked")
    @Override
    public ResponseData unmarschallData(InputStream data, String contentType) throws AnucException {
        InputStream in = new BufferedInputStream(data);
        try {
            readMagic(in);
            int type = readByte(in);
            if (type == FrpcInternals.TYPE_METHOD_RESPONSE) {
                type = readByte(in);
            }
            if (type == FrpcInternals.TYPE_FAULT) {
                Object code = unpack(in, readByte(in));
                Object message = unpack(in, readByte(in));
                throw new AnucDataException("FRPC fault " + code + ": " + message, null);
            }
            Object value = unpack(in, type);
            if (!(value instanceof HashMap)) {
                throw new AnucDataException("FRPC response is not a struct: " + AnucLog.frpcToString(value), null);
            }
            return new FrpcResponseData(MapAnucStruct.fromHashMap((HashMap<String, Object>) value));
        } catch (IOException e) {
            // A read broken by close() after cancel() is a cancellation, not bad data.
            if (isCanceled()) {
                throw new AnucCancelException("Request canceled while data unmarschalling", e);
            }
            throw new AnucDataException("Error while reading frpc response: " + e, e);
        }
    }

    private static void readMagic(InputStream in) throws IOException, AnucDataException {
        byte[] magic = readBytes(in, 4);
        if (magic[0] != FrpcInternals.MAGIC_NUMBER[0] || magic[1] != FrpcInternals.MAGIC_NUMBER[1]) {
            throw new AnucDataException("Not an frpc response, no magic header", null);
        }
        // Version 3 changed the int and datetime encodings; only 2.x is read.
        if (magic[2] != FrpcInternals.MAGIC_NUMBER[2]) {
            throw new AnucDataException("Unsupported frpc version " + magic[2] + "." + magic[3], null);
        }
    }

    private static Object unpack(InputStream in, int type) throws IOException, AnucDataException {
        switch (type & 0xf8) {
            case FrpcInternals.TYPE_BOOL:
                return (type & 0x01) != 0;
            case FrpcInternals.TYPE_DOUBLE:
                return Double.longBitsToDouble(readNumber(in, 8));
            case FrpcInternals.TYPE_STRING:
                return new String(readBytes(in, readLength(in, type)), StandardCharsets.UTF_8);
            case FrpcInternals.TYPE_DATETIME:
                return readDateTime(in);
            case FrpcInternals.TYPE_BINARY:
                return ByteBuffer.wrap(readBytes(in, readLength(in, type)));
            case FrpcInternals.TYPE_INT_POSITIVE: {
                long value = readNumber(in, (type & 0x07) + 1);
                if (value < 0) {
                    throw new AnucDataException("Frpc int out of long range", null);
                }
                return value;
            }
            case FrpcInternals.TYPE_INT_NEGATIVE: {
                // The magnitude 2^63 reads as Long.MIN_VALUE, whose negation is itself.
                long magnitude = readNumber(in, (type & 0x07) + 1);
                if (magnitude < 0 && magnitude != Long.MIN_VALUE) {
                    throw new AnucDataException("Frpc int out of long range", null);
                }
                return -magnitude;
            }
            case FrpcInternals.TYPE_STRUCT: {
                int count = readLength(in, type);
                HashMap<String, Object> struct = new HashMap<String, Object>();
                for (int i = 0; i < count; ++i) {
                    String name = new String(readBytes(in, readByte(in)), StandardCharsets.UTF_8);
                    struct.put(name, unpack(in, readByte(in)));
                }
                return struct;
            }
            case FrpcInternals.TYPE_ARRAY: {
                int count = readLength(in, type);
                // Not presized from the count, so a corrupt count ends in EOF, not out of memory.
                ArrayList<Object> array = new ArrayList<Object>(Math.min(count, 1024));
                for (int i = 0; i < count; ++i) {
                    array.add(unpack(in, readByte(in)));
                }
                return array.toArray();
            }
            case FrpcInternals.TYPE_NULL:
                return null;
            default:
                throw new AnucDataException("Unknown frpc type 0x" + Integer.toHexString(type), null);
        }
    }

    /**
     * Builds the calendar from the date fields in a fixed zone of the sent offset. The 32-bit unix
     * time is skipped: the fields hold the same instant without its year-2038 limit.
     */
    private static GregorianCalendar readDateTime(InputStream in) throws IOException {
        int offsetMinutes = (byte) readByte(in) * 15;
        readNumber(in, 4);
        long fields = readNumber(in, 5);

        int absMinutes = Math.abs(offsetMinutes);
        String zoneId = String.format(Locale.US, "GMT%c%02d:%02d", offsetMinutes < 0 ? '-' : '+',
                absMinutes / 60, absMinutes % 60);
        GregorianCalendar calendar = new GregorianCalendar(new SimpleTimeZone(offsetMinutes * 60000, zoneId));
        calendar.clear();
        calendar.set((int) (fields >>> 29 & 0x7ff) + 1600, //year
                (int) (fields >>> 25 & 0x0f) - 1, //month
                (int) (fields >>> 20 & 0x1f), //day
                (int) (fields >>> 15 & 0x1f), //hour
                (int) (fields >>> 9 & 0x3f), //minute
                (int) (fields >>> 3 & 0x3f)); //second
        return calendar;
    }

    private static int readLength(InputStream in, int type) throws IOException, AnucDataException {
        long length = readNumber(in, (type & 0x07) + 1);
        if (length < 0 || length > Integer.MAX_VALUE) {
            throw new AnucDataException("Frpc length out of range: " + length, null);
        }
        return (int) length;
    }

    /**
     * Reads size bytes as an unsigned little-endian number.
     */
    private static long readNumber(InputStream in, int size) throws IOException {
        long value = 0;
        for (int x = 0; x < size; ++x) {
            value |= (long) readByte(in) << (x << 3);
        }
        return value;
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException("Unexpected end of frpc data");
        }
        return b;
    }

    /**
     * Grows with what actually arrives, so a corrupt length ends in EOF, not out of memory.
     */
    private static byte[] readBytes(InputStream in, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] buffer = new byte[Math.min(length, 8192)];
        while (length > 0) {
            int read = in.read(buffer, 0, Math.min(length, buffer.length));
            if (read < 0) {
                throw new EOFException("Unexpected end of frpc data");
            }
            out.write(buffer, 0, read);
            length -= read;
        }
        return out.toByteArray();
    }
}
