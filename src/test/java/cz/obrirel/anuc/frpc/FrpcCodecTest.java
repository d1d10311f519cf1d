/*
 * Checks the FRPC binary codec by encoding Java values with FrpcBinMarschaller behind a header and
 * decoding them with FrpcUnmarschaller into a MapAnucStruct. encode, decode and roundTrip chain
 * these steps, so each test builds a map, round-trips it and reads the members back through the
 * struct's typed getters. assertDecodeFails expects an AnucDataException whose message contains a
 * given part. The tests cover scalars, nested containers, date-times and binary data, malformed
 * input, and the method-call framing that FrpcConnectionWrapper writes.
 */
package cz.obrirel.anuc.frpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.MapAnucStruct;
import cz.obrirel.anuc.exceptions.AnucDataException;
import cz.obrirel.anuc.exceptions.AnucException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Round trips through FrpcBinMarschaller and FrpcUnmarschaller, framed as the REST callers frame
 * a request: the four header bytes, then one value.
 */
public class FrpcCodecTest {

    /**
     * Writes the four header bytes that the decoder checks before reading the value; the errors
     * test alters them to provoke the magic and version checks.
     */
    private static byte[] encode(Object value) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xca);
        out.write(0x11);
        out.write(0x02);
        out.write(0x01);
        // flush appends the encoded value after the header in the same in-memory stream.
        new FrpcBinMarschaller().flush(out, value);
        return out.toByteArray();
    }

    private static MapAnucStruct decode(byte[] bytes) throws AnucException {
        // Only the stream is passed to the decoder, with null as the second argument, and the
        // top-level value must be a struct, as the errors test asserts.
        return ((FrpcResponseData) new FrpcUnmarschaller().unmarschallData(new ByteArrayInputStream(bytes), null)).data;
    }

    private static MapAnucStruct roundTrip(Map<String, Object> map) throws Exception {
        return decode(encode(map));
    }

    /**
     * An empty messagePart matches any message, which the truncation loop uses to check only the
     * exception type.
     */
    private static void assertDecodeFails(byte[] bytes, String messagePart) {
        try {
            decode(bytes);
            fail("decoded " + Arrays.toString(bytes));
        } catch (AnucException e) {
            assertTrue(e.getMessage(), e instanceof AnucDataException);
            assertTrue(e.getMessage(), e.getMessage().contains(messagePart));
        }
    }

    @Test
    public void scalars() throws Exception {
        // Wire format of {"a": 1}: struct of 1 member, name length 1, "a", positive int in 1 byte.
        HashMap<String, Object> one = new HashMap<>();
        one.put("a", 1);
        // The map has a single key, so the byte order of members cannot vary between runs.
        assertArrayEquals(new byte[]{(byte) 0xca, 0x11, 2, 1, 0x50, 1, 1, 'a', 0x38, 1}, encode(one));

        // Each repetition is 10 characters but 14 bytes in UTF-8 (ž, ť, č and ý take two bytes
        // each), so the text is 1000 characters and 1400 bytes, a length that does not fit in one
        // byte.
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 100; ++i) {
            longText.append("žluťoučký ");
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("s", "Praha – hlavní nádraží");
        map.put("long", longText.toString());
        map.put("empty", "");
        map.put("t", true);
        map.put("f", false);
        map.put("i0", 0);
        // 255 and 256 sit on either side of the one-byte limit, so integers of both widths are
        // read back.
        map.put("i255", 255);
        map.put("i256", 256);
        map.put("neg", -1);
        map.put("imax", Integer.MAX_VALUE);
        map.put("imin", Integer.MIN_VALUE);
        map.put("lmax", Long.MAX_VALUE);
        map.put("lmin", Long.MIN_VALUE);
        map.put("lneg", -123456789012L);
        map.put("d", 50.0875);
        map.put("dneg", -0.5);
        map.put("nan", Double.NaN);
        // A null member must survive as a present key with a null value, not be dropped.
        map.put("nothing", null);
        map.put("čeština", "klíč");

        MapAnucStruct s = roundTrip(map);
        // The key sets are equal, so no member is lost, including the null one and the non-ASCII
        // name.
        assertEquals(map.keySet(), s.getKeys());
        assertEquals("Praha – hlavní nádraží", s.getString("s"));
        assertEquals(longText.toString(), s.getString("long"));
        assertEquals("", s.getString("empty"));
        assertEquals("klíč", s.getString("čeština"));
        assertTrue(s.getBoolean("t"));
        assertFalse(s.getBoolean("f"));
        assertEquals(0, s.getInt("i0"));
        assertEquals(255, s.getInt("i255"));
        assertEquals(256, s.getInt("i256"));
        assertEquals(-1, s.getInt("neg"));
        assertEquals(Integer.MAX_VALUE, s.getInt("imax"));
        assertEquals(Integer.MIN_VALUE, s.getInt("imin"));
        assertEquals(Long.MAX_VALUE, s.getLong("lmax"));
        assertEquals(Long.MIN_VALUE, s.getLong("lmin"));
        assertEquals(-123456789012L, s.getLong("lneg"));
        // Ints come back as Long, and getDouble widens them.
        assertEquals(Long.valueOf(256), s.getObject("i256"));
        assertEquals(256.0, s.getDouble("i256"), 0);
        assertEquals(50.0875, s.getDouble("d"), 0);
        assertEquals(-0.5, s.getDouble("dneg"), 0);
        assertTrue(Double.isNaN(s.getDouble("nan")));
        assertTrue(s.containsKey("nothing"));
        assertNull(s.getObject("nothing"));
        // The default applies when the stored value is null, not only when the key is missing.
        assertEquals("default", s.getString("nothing", "default"));
        assertEquals(-1, s.getInt("missing", -1));

        // The same value behind a method-response record decodes the same.
        byte[] bytes = encode(one);
        byte[] framed = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, framed, 0, 4);
        framed[4] = 0x70;
        System.arraycopy(bytes, 4, framed, 5, bytes.length - 4);
        assertEquals(1, decode(framed).getInt("a"));
    }

    @Test
    public void containers() throws Exception {
        HashMap<String, Object> inner = new HashMap<>();
        inner.put("x", 14.42);
        inner.put("y", 50.08);
        List<Object> list = new ArrayList<>();
        list.add("a");
        list.add(inner);
        list.add(null);
        // 300 elements is more than one byte can count, like the long string.
        Object[] many = new Object[300];
        for (int i = 0; i < many.length; ++i) {
            many[i] = i;
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("struct", inner);
        map.put("list", list);
        map.put("array", new Object[]{1, "two", new Object[]{3.0}, true});
        map.put("many", many);
        map.put("emptyArray", new Object[0]);
        map.put("emptyStruct", new HashMap<String, Object>());

        MapAnucStruct s = roundTrip(map);
        assertEquals(14.42, s.getStruct("struct").getDouble("x"), 0);
        // Whatever Java type was encoded, decoded structs come back as HashMap and both lists and
        // arrays come back as Object[].
        assertTrue(s.getObject("struct") instanceof HashMap);
        assertTrue(s.getObject("list") instanceof Object[]);

        AnucArray l = s.getArray("list");
        assertEquals(3, l.getLength());
        assertEquals("a", l.getString(0));
        assertEquals(50.08, l.getStruct(1).getDouble("y"), 0);
        // A null element keeps its position, so the length stays 3.
        assertNull(l.getObject(2));

        AnucArray a = s.getArray("array");
        assertEquals(1, a.getInt(0));
        assertEquals(1L, a.getLong(0));
        assertEquals("two", a.getString(1));
        assertEquals(3.0, a.getArray(2).getDouble(0), 0);
        assertTrue(a.getBoolean(3));

        AnucArray m = s.getArray("many");
        assertEquals(300, m.getLength());
        assertEquals(299, m.getInt(299));

        assertEquals(0, s.getArray("emptyArray").getLength());
        AnucStruct empty = s.getStruct("emptyStruct");
        assertTrue(empty.getKeys().isEmpty());
        // A missing key returns the given default, here null.
        assertEquals(null, s.getArray("missing", null));
    }

    @Test
    public void dateTimeAndBinary() throws Exception {
        // clear() zeroes the milliseconds, so the Prague time can survive a format that drops
        // them.
        GregorianCalendar prague = new GregorianCalendar(TimeZone.getTimeZone("Europe/Prague"));
        prague.clear();
        prague.set(2024, Calendar.JULY, 15, 23, 59, 58);
        Calendar newYork = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"));
        // This instant ends in 123 ms, and it decodes as 1700000000000 because milliseconds are
        // not carried.
        newYork.setTimeInMillis(1700000000123L);
        GregorianCalendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(1970, Calendar.JANUARY, 1, 0, 0, 0);

        byte[] bytes = new byte[70000];
        for (int i = 0; i < bytes.length; ++i) {
            bytes[i] = (byte) i;
        }
        // A view of bytes 1 to 3 of a five-byte array; only the bytes between position and limit
        // should be encoded.
        ByteBuffer slice = ByteBuffer.wrap(new byte[]{9, 1, 2, 3, 9});
        slice.position(1);
        slice.limit(4);

        HashMap<String, Object> map = new HashMap<>();
        map.put("prague", prague);
        map.put("newYork", newYork);
        map.put("utc", utc);
        map.put("bytes", bytes);
        map.put("slice", slice);
        map.put("emptyBytes", new byte[0]);

        MapAnucStruct s = roundTrip(map);
        GregorianCalendar p = s.getDateTime("prague");
        assertEquals(prague.getTimeInMillis(), p.getTimeInMillis());
        // On 15 July Prague is on summer time, so one hour of standard offset plus one hour of
        // daylight offset gives two hours; the decoded calendar keeps the sender's offset, not the
        // default zone.
        assertEquals(2 * 60 * 60 * 1000, p.get(Calendar.ZONE_OFFSET) + p.get(Calendar.DST_OFFSET));
        assertEquals(23, p.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, p.get(Calendar.DAY_OF_MONTH));
        // Milliseconds are not sent.
        assertEquals(1700000000000L, s.getDateTime("newYork").getTimeInMillis());
        assertEquals(-5 * 60 * 60 * 1000, s.getDateTime("newYork").get(Calendar.ZONE_OFFSET));
        // The Unix epoch encodes as time 0 and decodes back to 0.
        assertEquals(0L, s.getDateTime("utc").getTimeInMillis());

        ByteBuffer b = s.getByteBuffer("bytes");
        assertEquals(bytes.length, b.remaining());
        // ByteBuffer equality compares the remaining bytes, so all 70000 are checked in order;
        // 70000 is more than two bytes can count.
        assertTrue(ByteBuffer.wrap(bytes).equals(b));
        assertEquals(ByteBuffer.wrap(new byte[]{1, 2, 3}), s.getByteBuffer("slice"));
        // The source buffer's position is still 1 afterwards, so encoding does not consume it.
        assertEquals(1, slice.position());
        assertEquals(0, s.getByteBuffer("emptyBytes").remaining());
    }

    @Test
    public void errors() throws Exception {
        // Top level must be a struct.
        assertDecodeFails(encode(new Object[]{1}), "not a struct");
        assertDecodeFails(encode("text"), "not a struct");

        // Fault record: int code, string message.
        ByteArrayOutputStream fault = new ByteArrayOutputStream();
        // The fault is written without encode(), and the decoder must report it as an
        // AnucDataException whose message joins code and text as "500: Internal error".
        fault.write(FrpcInternals.MAGIC_NUMBER);
        fault.write(0x78);
        new FrpcBinMarschaller().flush(fault, 500);
        new FrpcBinMarschaller().flush(fault, "Internal error");
        assertDecodeFails(fault.toByteArray(), "500: Internal error");

        // Every cut of a valid message fails cleanly.
        HashMap<String, Object> map = new HashMap<>();
        map.put("s", "text");
        // The mixed array adds a long, a double, binary data and a date-time, so the cuts land
        // inside each kind of value.
        map.put("a", new Object[]{1L, 2.5, new byte[]{1, 2}, new GregorianCalendar()});
        byte[] whole = encode(map);
        // The whole message must decode, so each failure in the loop comes from the cut alone.
        decode(whole);
        // Every prefix, from zero bytes up to one byte short of the full length, must raise
        // AnucDataException, never another exception or a partial struct.
        for (int length = 0; length < whole.length; ++length) {
            assertDecodeFails(Arrays.copyOf(whole, length), "");
        }

        // Not FRPC, another major version, an unknown type byte.
        assertDecodeFails("<html>".getBytes("UTF-8"), "magic");
        assertDecodeFails(new byte[]{(byte) 0xca, 0x11, 3, 0, 0x50, 0}, "version");
        assertDecodeFails(new byte[]{(byte) 0xca, 0x11, 2, 1, 0x08}, "Unknown frpc type");

        // The encoder refuses what it cannot write.
        HashMap<String, Object> bad = new HashMap<>();
        // A plain Object has no FRPC encoding, so encode must throw AnucDataException rather than
        // skip the member.
        bad.put("o", new Object());
        try {
            encode(bad);
            fail();
        } catch (AnucDataException expected) {
        }
    }

    @Test
    public void classicCallCountsMemberNamesInBytes() throws Exception {
        HashMap<String, Object> request = new HashMap<>();
        // The name has 8 characters but 9 bytes in UTF-8 (á takes two), so a length counted in
        // characters would misread the member.
        request.put("zastávka", "Můstek");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new FrpcConnectionWrapper("suggest", request).flush(out);
        // Magic, 'h', the method name's length and the name, then the request: framed as a value.
        byte[] call = out.toByteArray();
        // With "suggest" (7 bytes) the name length sits at index 5 and the name at 6..12, so the
        // copy starts at 2 + 7 = 9; overwriting bytes 9..12 with the header leaves the request
        // value starting right after it, at 13.
        byte[] value = Arrays.copyOfRange(call, 2 + call[5], call.length);
        System.arraycopy(FrpcInternals.MAGIC_NUMBER, 0, value, 0, 4);
        assertEquals("Můstek", decode(value).getString("zastávka"));
    }
}
