/*
 * Parses an optional id entry and then an optional data entry, each a 2-byte type, a 2-byte length
 * and string bytes, the same way TAG_EXTENSION does, but with a different cmd value and no
 * serialize.
 */
package cn.com.dalrevex.fido.bean.authenticator.tag;

import cn.com.dalrevex.fido.util.Utility;

public class TAG_EXTENSION2 {

    public short cmd = 15890;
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

        // readType returns 0 once fewer than 4 bytes remain, so short input simply leaves data
        // null.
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
}
