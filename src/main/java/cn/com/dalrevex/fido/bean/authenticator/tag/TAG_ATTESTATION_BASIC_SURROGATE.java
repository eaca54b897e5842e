/*
 * Reads only a signature entry (2-byte type, 2-byte length, bytes) from the start of the array;
 * input under 4 bytes, another type or a length past the end leaves signature null.
 */
package cn.com.dalrevex.fido.bean.authenticator.tag;

import cn.com.dalrevex.fido.util.Utility;

/**
 * Surrogate Basic部分
 */
public class TAG_ATTESTATION_BASIC_SURROGATE {

    public byte[] signature;

    public final void parse(byte[] byteData) {

        int idx = 0;
        if (byteData.length < 4) {
            return;
        }
        int type = Utility.byteToShort(byteData, idx, idx += 2);  // 读签名，无证书链
        if (11782 == type) {
            int length = Utility.byteToShort(byteData, idx, idx += 2);
            if (length >= 0 && length <= byteData.length - idx) {
                signature = new byte[length];
                System.arraycopy(byteData, idx, signature, 0, length);
            }
        }

    }
}
