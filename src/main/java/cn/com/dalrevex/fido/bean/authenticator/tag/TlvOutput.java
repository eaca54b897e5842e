package cn.com.dalrevex.fido.bean.authenticator.tag;

import cn.com.dalrevex.fido.util.Utility;

import java.io.ByteArrayOutputStream;

/**
 * Builds a UAF TLV body (little-endian 2-byte tag, 2-byte length, value) of any size; the tag
 * and command classes wrap it with their own tag or command code.
 */
public final class TlvOutput {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** The value's bytes, little-endian, in the given width (2 or 4). */
    public static byte[] le(int value, int width) {
        byte[] b = new byte[width];
        // Any width other than 2 takes the 4-byte branch.
        if (width == 2) {
            Utility.shortToByte(b, 0, 2, value);
        } else {
            Utility.intToByte(b, 0, 4, value);
        }
        return b;
    }

    /** Writes tag, length and value; a null value is written with length 0. */
    public TlvOutput put(int tag, byte[] value) {
        byte[] head = new byte[4];
        Utility.shortToByte(head, 0, 2, tag);
        Utility.shortToByte(head, 2, 4, value == null ? 0 : value.length);
        out.write(head, 0, 4);
        return raw(value);
    }

    /** Writes the string's bytes under the tag; a null or empty string is left out. */
    public TlvOutput put(int tag, String value) {
        // getBytes() uses the platform default charset.
        return value == null || value.length() == 0 ? this : put(tag, value.getBytes());
    }

    /** Appends bytes that are already TLV encoded. */
    public TlvOutput raw(byte[] value) {
        if (value != null) {
            out.write(value, 0, value.length);
        }
        return this;
    }

    /** The body written so far wrapped as one TLV under the given tag. */
    public byte[] toTlv(int tag) {
        // The body goes under a fresh 4-byte header, so a 6-byte body under tag T gives 10 bytes.
        // This builder is not reset and can keep growing.
        return new TlvOutput().put(tag, out.toByteArray()).out.toByteArray();
    }
}
