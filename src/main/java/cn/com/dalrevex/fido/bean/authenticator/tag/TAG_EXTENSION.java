/*
 * Converts an extension between bytes and its id and data strings, each stored as a 2-byte type, a
 * 2-byte length and the string bytes. parse expects the array to start directly with the id entry,
 * while serialize prefixes a 2-byte cmd and a 2-byte body length. Either entry may be absent, and
 * a bad length stops parse, keeping whatever was read so far.
 */
package cn.com.dalrevex.fido.bean.authenticator.tag;

import cn.com.dalrevex.fido.util.CodecUtils;
import cn.com.dalrevex.fido.util.Utility;

/**
 * 认证器特定扩展信息，可选
 */
public class TAG_EXTENSION {
    public short cmd = 15889;
    public String id;
    public String data;

    public final void parse(byte[] byteData) {

        int idx = 0;
        int type = readType(byteData, idx);
        if (11795 == type) {  // id
            int length = Utility.byteToShort(byteData, idx += 2, idx += 2);
            if (!fits(byteData, idx, length)) {
                return;
            }
            id = Utility.byteToStr(byteData, idx, idx += length);
        }

        // Reads data right after the id, or from index 0 when no id entry was found.
        type = readType(byteData, idx);
        if (11796 == type) {  // data
            int length = Utility.byteToShort(byteData, idx += 2, idx += 2);
            if (!fits(byteData, idx, length)) {
                return;
            }
            data = Utility.byteToStr(byteData, idx, idx += length);
        }

    }

    private static int readType(byte[] data, int idx) {
        return data.length - idx >= 4 ? Utility.byteToShort(data, idx, idx + 2) : 0;
    }

    private static boolean fits(byte[] data, int idx, int length) {
        return length >= 0 && length <= data.length - idx;
    }

    public final byte[] serialize() {
        byte[] buffer = new byte[2048];

        int idx = 0;
        Utility.shortToByte(buffer, idx, idx += 2, cmd);
        // Left free here because the body size is known only after both entries are written.
        idx += 2;  // 长度字段，最后写入

        int length;
        if (CodecUtils.isNotEmpty(id)) {
            Utility.shortToByte(buffer, idx, idx += 2, 11795);
            length = id.getBytes().length;
            Utility.shortToByte(buffer, idx, idx += 2, length);
            Utility.strToByte(buffer, idx, idx += length, id);
        }

        if (CodecUtils.isNotEmpty(data)) {
            Utility.shortToByte(buffer, idx, idx += 2, 11796);
            length = data.getBytes().length;
            Utility.shortToByte(buffer, idx, idx += 2, length);
            Utility.strToByte(buffer, idx, idx += length, data);
        }

        // With only a 2-byte id, idx is 4+2+2+2=10, so 6 is written as the length and 10 bytes are
        // returned.
        length = idx;
        Utility.shortToByte(buffer, 2, 4, length - 4);
        byte[] result = new byte[length];
        System.arraycopy(buffer, 0, result, 0, result.length);

        return result;
    }

}
