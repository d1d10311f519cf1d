package cz.obrirel.anuc.frpc;

/**
 * Wire constants shared by the FRPC encoders and the decoder. A type byte is the type tag below
 * with the low 3 bits carrying extra info (a value, or the byte count of a length minus one).
 * Multi-byte numbers are little-endian.
 */
final class FrpcInternals {

    /**
     * CA 11 then protocol version 2.1. Starts every FRPC message.
     */
    static final byte[] MAGIC_NUMBER = {(byte) 0xCA, 0x11, 0x02, 0x01};

    static final int TYPE_BOOL = 0x10;
    static final int TYPE_DOUBLE = 0x18;
    static final int TYPE_STRING = 0x20;
    static final int TYPE_DATETIME = 0x28;
    static final int TYPE_BINARY = 0x30;
    static final int TYPE_INT_POSITIVE = 0x38;
    static final int TYPE_INT_NEGATIVE = 0x40;
    static final int TYPE_STRUCT = 0x50;
    static final int TYPE_ARRAY = 0x58;
    static final int TYPE_NULL = 0x60;
    static final int TYPE_METHOD_RESPONSE = 0x70;
    static final int TYPE_FAULT = 0x78;

    private FrpcInternals() {
    }
}
