package cz.obrirel.anuc.frpc;

import android.annotation.SuppressLint;

import cz.obrirel.anuc.MapAnucStruct;
import cz.obrirel.anuc.PlainAnucArray;
import cz.obrirel.anuc.connectionwrapper.AbstractConnectionWrapper;
import cz.obrirel.anuc.exceptions.AnucConnectionException;
import cz.obrirel.anuc.exceptions.AnucDataException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Connection wrapper able to send Frpc request.
 */
public class FrpcConnectionWrapper extends AbstractConnectionWrapper {

    /**
     * The mime type assotiated with frpc requests and responses.
     */
    public final static String FRPC_CONTENT_TYPE = "application/x-frpc";

    final String LOGTAG = "FrpcConnectionWrapper";

    private OutputStream mWriter;
    private String mFrpcMethod;
    private Object[] mParams;

    /** {@inheritDoc} */
    @Override
    public void fillRequestHeaders(
            Map<String, String> generalHeaders, Map<String, String> requestHeaders) {
        super.fillRequestHeaders(generalHeaders, requestHeaders);
        // Set after the super call so this content type replaces any value the superclass put in
        // generalHeaders.
        generalHeaders.put("Content-Type", FRPC_CONTENT_TYPE);
    }

    /** {@inheritDoc} */
    @Override
    public boolean checkHttpStatus(int responseCode, String reasonPhrase) {
        // Only 200 is accepted; any other 2xx code counts as a failure.
        return (responseCode == 200);
    }

    /** {@inheritDoc} */
    @Override
    public void flush(OutputStream dataStream) throws IOException, AnucDataException {
        // Every pack method writes to mWriter, so they only work while flush is running. The magic
        // and the method call must come before the parameters. mParams is set only by the
        // constructor that takes a method name.
        this.mWriter = dataStream;

        packMagic();
        packMethodCall(mFrpcMethod);

        for (Object param : mParams) {
            packItem(param);
        }

        this.mWriter = null;
    }

    void packArray(int itemCount) throws AnucDataException {
        int lenSize = 0;

        // lenSize ends as the number of length bytes minus one, and it goes into the low 3 bits of
        // the type header. For example, 300 does not fit in one byte, so lenSize is 1, giving
        // header 0x59 followed by 0x2C 0x01. A non-negative int never needs more than 4 bytes.
        for (; (itemCount >> (lenSize << 3)) > 0xff && lenSize < 7; ++lenSize) {
            //calculate size
        }

        try {
            //Type Header (array)
            mWriter.write(0x58 | lenSize);

            for (int x = 0; x <= lenSize; ++x) {
                mWriter.write((itemCount >> (x << 3)) & 0xff);
            }

        } catch (IOException ioe) {
            throw new AnucDataException("IO exception when sending frpc request: " + ioe, ioe);
        }
    }

    /*
     * Packs array of bytes
     */
    void packBinary(byte[] b) throws AnucDataException {
        //TODO handle large binary data (over 2GB)
        int binSize = b.length;
        int lenSize = 0;

        for (; (binSize >> (lenSize << 3)) > 0xff && lenSize < 7; ++lenSize) {
            //calculate size
        }

        try {
            //Type Header (binary)
            mWriter.write(0x30 | lenSize);

            // The size goes out little-endian in lenSize + 1 bytes, followed by the raw bytes.
            for (int x = 0; x <= lenSize; ++x) {
                mWriter.write((binSize >> (x << 3)) & 0xff);
            }

            //binary data
            mWriter.write(b);

        } catch (IOException ioe) {
            throw new AnucDataException("IO exception when sending frpc request: " + ioe, ioe);
        }
    }

    void packBool(boolean bool) throws AnucDataException {
        try {
            //Type Header (bool) with the value in the lowest bit
            mWriter.write(0x10 | (bool ? 0x01 : 0x00));
        } catch (IOException ioe) {
            throw new AnucDataException("IO exception when sending frpc request: " + ioe, ioe);
        }
    }

    /**
     * Packs the five date bytes as one 40-bit little-endian field: day of week 3 bits, second 6,
     * minute 6, hour 5, day 5, month 4, year 11. The parts add up to exactly 40 bits, and any
     * higher bits of each input are masked off.
     */
    void packDateTime(int uTime, int pDow, int pYear, int pMonth, int pDay, int pHour, int pMinute,
            int pSecond, int pTimezone) throws AnucDataException {

        int buffer[] = new int[6];

        buffer[0] = 0x00;
        //first 3 bits in buffer are day of the week
        buffer[0] |= pDow & 0x07;

        //next 5 bits are the low bits of second so we need to shift left by 3
        buffer[0] |= (pSecond & 0x1f) << 3;

        buffer[1] = 0x00;
        //first bit in buffer is the most significant bit of second so we shift right by 5
        buffer[1] |= (pSecond & 0x20) >> 5;

        //next 6 bits in buffer are minute so we shift left by 1
        buffer[1] |= (pMinute & 0x3f) << 1;

        //last bit in buffer is the least significant bit of hour so we need to shift left by 7
        buffer[1] |= (pHour & 0x01) << 7;

        buffer[2] = 0x00;
        //first 4 bits in buffer are the remaining bits of hour so we need to shift right by 1
        buffer[2] |= (pHour & 0x1e) >> 1;

        //next 4 bits in buffer are the low bits of day so we need to shift left by 4
        buffer[2] |= (pDay & 0x0f) << 4;

        buffer[3] = 0x00;
        //most significant bit of day .. so we need to shift right by 4
        buffer[3] |= (pDay & 0x10) >> 4;

        //next 4 bits in buffer are from month so shift left by 1
        buffer[3] |= (pMonth & 0x0f) << 1;

        //last 3 bits are the low bits of year
        buffer[3] |= (pYear & 0x07) << 5;

        buffer[4] = 0x00;
        //next 8 bits of year
        buffer[4] |= (pYear & 0x7f8) >> 3;

        try {
            //Type Header (datetime)
            mWriter.write(0x28);

            //Timezone
            mWriter.write(pTimezone);

            //Unix timestamp as 4 bytes, least significant first
            for (int x = 0; x <= 3; ++x) {
                // Unix time is sent as exactly 4 bytes, least significant first.
                mWriter.write((uTime >> (x << 3)) & 0xff);
            }

            for (int x = 0; x <= 4; ++x) {
                mWriter.write(buffer[x] & 0xff);
            }
        } catch (IOException ioe) {
            throw new AnucDataException("IO exception when sending frpc request: " + ioe, ioe);
        }
    }

    void packDouble(double d) throws AnucDataException {
        long tmp = Double.doubleToLongBits(d);
        try {
            //Type Header (double)
            mWriter.write(0x18);

            // Always 8 bytes: the IEEE 754 bits, least significant byte first.
            for (int x = 0; x < 8; ++x) {
                mWriter.write((int) ((tmp >> (x << 3)) & 0xff));
            }
        } catch (IOException ioe) {
            throw new AnucDataException("IO exception when sending frpc request: " + ioe, ioe);
        }
    }

    void packInt(int i) throws AnucDataException {

        int intPos = 0;
        //positive integer type
        int type = 0x38;

        // The value is sent as a sign type plus its magnitude. For example, -5 becomes header 0x40
        // and byte 0x05.
        if (i < 0) {
            if (i != Integer.MIN_VALUE) {
                //negative integer type
                type = 0x40;
                i = -i;
            } else {
                // Integer.MIN_VALUE is rejected because negating it overflows back to itself.
                throw new AnucDataException("Exception in frpc packInt: Value is smaller then"
                        + " minimal value: " + i, null);
            }
        }

        for (; (i >> (intPos << 3)) > 0xff && intPos < 7; ++intPos) {
            //set right length
        }

        try {
            //Type Header
            mWriter.write(type | intPos);

            for (int x = 0; x <= intPos; ++x) {
                mWriter.write((i >> (x << 3)) & 0xff);
            }

        } catch (IOException ioe) {
            throw new AnucDataException("IO exception when sending frpc request: " + ioe, ioe);
        }

    }

    @SuppressWarnings("boxing")
    @SuppressLint("UseValueOf")
    public void packItem(Object o) throws AnucDataException {
        // The null check must stay first because instanceof is false for null.
        if (o == null) {
            packNull();
        } else if (o instanceof Object[]) {
            //pack arrays
            Object[] arr = (Object[]) o;
            // Arrays and lists send their element count first, then each element in order.
            packArray(arr.length);
            for (Object arrayItem : arr) {
                packItem(arrayItem);
            }
        } else if (o instanceof List<?>) {
            //pack lists
            @SuppressWarnings("rawtypes") List arr = (List) o;
            int size = arr.size();
            packArray(size);

            for (int x = 0; x < size; ++x) {
                packItem(arr.get(x));
            }
        } else if (o instanceof PlainAnucArray) {
            // Wrapper types are unwrapped and their source data packed recursively.
            packItem(((PlainAnucArray) o).getSourceData());
        } else if (o instanceof double[]) {
            packArray(((double[]) o).length);

            for (double arrayDouble : (double[]) o) {
                packItem(arrayDouble);
            }
        } else if (o instanceof float[]) {
            //TODO optimize use of float
            //FRPC only supos doubles
            packArray(((float[]) o).length);

            for (float arrayFloat : (float[]) o) {
                // Each float is boxed to Float and sent as a double.
                packItem(arrayFloat);
            }
        } else if (o instanceof int[]) {
            //TODO optimize the use of ints
            //FRPC supports ints so no need to call this method here
            packArray(((int[]) o).length);

            for (int arrayInt : (int[]) o) {
                packItem(arrayInt);
            }
        } else if (o instanceof long[]) {
            packArray(((long[]) o).length);

            for (long arrayLong : (long[]) o) {
                // Each long is boxed to Long and packed by packInt(long).
                packItem(arrayLong);
            }
        } else if (o instanceof byte[]) {
            packBinary((byte[]) o);
        } else if (o instanceof Float) {
            // Float is widened and sent as a double.
            packDouble(((Float) o).doubleValue());
        } else if (o instanceof Double) {
            packDouble(((Double) o).doubleValue());
        } else if (o instanceof Integer) {
            packInt(((Integer) o).intValue());
        } else if (o instanceof Long) {
            packInt(((Long) o).longValue());
        } else if (o instanceof String) {
            packString((String) o);
        } else if (o instanceof ByteBuffer) {
            packBinary((ByteBuffer) o);
        } else if (o instanceof Boolean) {
            packBool((Boolean) o);
        } else if (o instanceof HashMap<?, ?>) {
            @SuppressWarnings("rawtypes") HashMap<?, ?> struct = (HashMap) o;
            packStruct(struct.size());

            Set<?> alist = struct.entrySet();

            for (Iterator<?> it = alist.iterator(); it.hasNext();) {
                @SuppressWarnings("unchecked")
                Map.Entry<String, ?> entry = (Map.Entry<String, ?>) it.next();
                packStructMember(entry.getKey());
                try {
                    packItem(entry.getValue());
                } catch (Throwable t) {
                    throw t;
                }
            }
        } else if (o instanceof MapAnucStruct) {
            packItem(((MapAnucStruct) o).getSourceData());
        } else if (o instanceof GregorianCalendar) {
            GregorianCalendar gc = (GregorianCalendar) o;
            // Calendar numbers Sunday as 1 and January as 0, hence the -1 and +1. Year is sent as
            // an offset from 1600 and must fit in 11 bits. Seconds since the epoch are narrowed to
            // int.
            packDateTime(
                    new Long((gc.getTimeInMillis() / 1000)).intValue(), //Unix time
                    gc.get(Calendar.DAY_OF_WEEK) - 1, //day of week
                    gc.get(Calendar.YEAR) - 1600, //year
                    gc.get(Calendar.MONTH) + 1, //month
                    gc.get(Calendar.DAY_OF_MONTH), //day
                    gc.get(Calendar.HOUR_OF_DAY), //hours
                    gc.get(Calendar.MINUTE), //minutes
                    gc.get(Calendar.SECOND), //seconds
                    (gc.get(Calendar.ZONE_OFFSET) / 1000) / 60 / 15 //timezone
                            //NOTE: timezone is in quarter hours!
                            + (gc.get(Calendar.DST_OFFSET) / 1000) / 60 / 15); //DST offset
            //NOTE: we ignore milliseconds when serializing
        } else {
            // Reached for any type not listed above.
            throw new AnucDataException("Errorn in frpc bin marschaller: Uknown type to marschall!"
                    + "!! - " + o.toString(), null);
        }
    }

    /**
     * Packs magic number.
     * 
     * This function adds magic header data to stream. These data are used like simple file
     * magic sequence since every frpc packets have to start with this magic sequence.
     * 
     * @throws AnucDataException In case of IO failure.
     */
    public void packMagic() throws AnucDataException {
        try {
            mWriter.write(FrpcInternals.MAGIC_NUMBER);
        } catch (IOException ioe) {
            throw new AnucDataException("IO exception when sending frpc request: " + ioe, ioe);
        }
    }

    /**
     * Packs method call entry.
     * 
     * This function adds method call entry to stream. This entry is ASCII character "h"
     * followed with 8 bits showing method name length and the method name.
     * Method name should not be longer than 255 chars but this isn't checked.
     * 
     * @param methodName The name of method used for RPC request.
     * @throws AnucDataException In case of IO failure.
     */
    public void packMethodCall(String methodName) throws AnucDataException {
        try {
            //write 0x68 - ascii h for header
            mWriter.write(0x68);
            byte[] nameBytes = methodName.getBytes("UTF-8");
            //write method name size
            mWriter.write(nameBytes.length);
            //write method name
            mWriter.write(nameBytes);
        } catch (IOException ioe) {
            throw new AnucDataException("IO exception when sending frpc request: " + ioe, ioe);
        }
    }

    void packNull() throws AnucDataException {
        try {
            //Type Header (null)
            mWriter.write(0x60);
        } catch (IOException ioe) {
            throw new AnucDataException("IO exception when sending frpc request: " + ioe, ioe);
        }
    }

    void packString(String s) throws AnucDataException {
        //TODO handle large string data

        int strSize = 0;
        byte[] tmarray;

        try {
            // The length prefix counts UTF-8 bytes, not chars. For example, "é" has a length of 2.
            tmarray = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException uee) {
            throw new AnucDataException("Error when packing string: " + s, uee);
        }

        strSize = tmarray.length;

        int lenSize = 0;

        for (; (strSize >> (lenSize << 3)) > 0xff && lenSize < 7; ++lenSize) {
            //calculate size
        }

        try {
            //Type Header (string)
            mWriter.write(0x20 | lenSize);

            for (int x = 0; x <= lenSize; ++x) {
                mWriter.write((strSize >> (x << 3)) & 0xff);
            }

            mWriter.write(tmarray);
        } catch (IOException ioe) {
            throw new AnucDataException("IO exception when sending frpc request: " + ioe, ioe);
        }

    }

    void packStruct(int structSize) throws AnucDataException {
        int lenSize = 0;

        for (; (structSize >> (lenSize << 3)) > 0xff && lenSize < 7; ++lenSize) {
            //calculate size
        }

        try {
            //Type Header (struct)
            mWriter.write(0x50 | lenSize);

            for (int x = 0; x <= lenSize; ++x) {
                mWriter.write((structSize >> (x << 3)) & 0xff);
            }

        } catch (IOException ioe) {
            throw new AnucDataException("IO exception when sending frpc request: " + ioe, ioe);
        }
    }

    void packStructMember(String memberName) throws AnucDataException {
        try {
            // The name length is a single byte that counts UTF-8 bytes. write keeps only the low 8
            // bits of it.
            byte[] nameBytes = memberName.getBytes("UTF-8");
            mWriter.write(nameBytes.length);
            mWriter.write(nameBytes);
        } catch (IOException ioe) {
            throw new AnucDataException("IO exception when sending frpc request: " + ioe, ioe);
        }

    }

    /**
     * {@inheritDoc} <br>
     * Note: this typically throws AnucConnectionException when parameters are mischosen.
     */
    @Override
    public HttpURLConnection prepareConnection(String url, String requestType,
            boolean sendingData) throws AnucConnectionException {

        // Frpc wrapper supoorts oly POST methods
        if (!requestType.equals("POST") || !sendingData) {
            // Rejected before the superclass opens anything. A request must be POST and must carry
            // data.
            throw new AnucConnectionException("Unsupported method type, FrpcConnectionWrapper "
                    + "supports only POST, given method is " + requestType + " send data is " +
                    sendingData, null);
        }

        return super.prepareConnection(url, requestType, sendingData);
    }

    /**
     * Create frpc connection wrapper.
     * 
     * @param fRPCmethod Name of RPC method.
     * @param params Parameters of RPC method.
     */
    public FrpcConnectionWrapper(String fRPCmethod, Object... params) {
        mFrpcMethod = fRPCmethod;
        mParams = params;
    }

    @Deprecated
    public FrpcConnectionWrapper() {
    }

    void packInt(long datLong) throws AnucDataException {

        int intPos = 0;
        //positive integer type
        int type = 0x38;

        if (datLong < 0) {
            if (datLong != Long.MIN_VALUE) {
                //negative integer type
                type = 0x40;
                datLong = -datLong;
            } else {
                // Long.MIN_VALUE is rejected because -Long.MIN_VALUE overflows back to
                // Long.MIN_VALUE.
                throw new AnucDataException("Exception in frpc packInt: Value is smaller then"
                        + " minimal value: " + datLong, null);
            }
        }

        // Same length search as the int version, over up to 8 bytes.
        for (; ((datLong >> (intPos << 3)) > 0xff) && (intPos < 7) &&
                ((datLong >> (intPos << 3) >= 0xff)); ++intPos) {
            //set right length
        }

        try {
            //Type Header
            mWriter.write(type | intPos);

            for (int x = 0; x <= intPos; ++x) {
                mWriter.write((int) ((datLong >> (x << 3)) & 0xff));
            }

        } catch (IOException ioe) {
            throw new AnucDataException("IO exception when sending frpc request: " + ioe, ioe);
        }
    }

    /**
     * Sends the whole backing array, so the buffer's position and limit have no effect. array()
     * throws for buffers with no accessible array.
     */
    void packBinary(ByteBuffer struct) throws AnucDataException {

        byte[] b = struct.array();

        int binSize = b.length;
        int lenSize = 0;

        for (; (binSize >> (lenSize << 3)) > 0xff && lenSize < 7; ++lenSize) {
            //calculate size
        }

        try {
            //Type Header (binary)
            mWriter.write(0x30 | lenSize);

            for (int x = 0; x <= lenSize; ++x) {
                mWriter.write((binSize >> (x << 3)) & 0xff);
            }

            //binary data
            mWriter.write(b);

        } catch (IOException ioe) {
            throw new AnucDataException("IO exception when sending frpc request: " + ioe, ioe);
        }
    }
}
