/*
 * Reads an optional signature entry and then any number of certificate entries, each a 2-byte
 * type, a 2-byte length and that many bytes. One index walks forward, and readType and fits stop
 * parsing on truncated input.
 */
package cn.com.dalrevex.fido.bean.authenticator.tag;

import cn.com.dalrevex.fido.util.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Basic Full证明：签名及证书链tag。
 */
public class TAG_ATTESTATION_BASIC_FULL {
    public byte[] signature;
    public List<String> certificate;

    public final void parse(byte[] byteData) {

        int idx = 0;
        int type = readType(byteData, idx);
        if (11782 == type) {  // 签名
            // Arguments run left to right, so from 0 the length comes from bytes 2 to 4 and idx
            // lands at 4.
            int length = Utility.byteToShort(byteData, idx += 2, idx += 2);
            if (fits(byteData, idx, length)) {
                signature = new byte[length];
                System.arraycopy(byteData, idx, signature, 0, length);
                idx += length;
            } else {
                // Jumping to the end makes readType return 0, so no certificates are read.
                idx = byteData.length;
            }
        }

        certificate = new ArrayList<>();
        type = readType(byteData, idx);
        while (11781 == type) {  // 证书
            int length = Utility.byteToShort(byteData, idx += 2, idx += 2);
            if (!fits(byteData, idx, length)) {
                break;
            }
            String cert = Utility.byteToStr(byteData, idx, idx += length);
            certificate.add(cert);
            type = readType(byteData, idx);
        }

    }

    private static int readType(byte[] data, int idx) {
        return data.length - idx >= 4 ? Utility.byteToShort(data, idx, idx + 2) : 0;
    }

    private static boolean fits(byte[] data, int idx, int length) {
        return length >= 0 && length <= data.length - idx;
    }
}
