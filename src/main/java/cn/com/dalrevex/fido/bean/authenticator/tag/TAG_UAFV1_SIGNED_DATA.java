package cn.com.dalrevex.fido.bean.authenticator.tag;

import cn.com.dalrevex.fido.util.Utility;

/**
 * 认证时签名的数据（0x3E04），原样放入认证断言。
 */
public class TAG_UAFV1_SIGNED_DATA {
    /**
     * 15876 is 0x3E04.
     */
    public short cmd = 15876;
    public String aaid;
    public short authenticatorVersion;
    public byte authenticationMode;
    public short signatureAlgAndEncoding;
    public byte[] authnrNonce;
    public byte[] finalChallenge;
    public byte[] tcHash;
    public byte[] keyID;
    public int signCounter;
    public String uvi;

    /**
     * The whole tag including its 0x3E04 header, in the order UafOperationFragment reads it:
     * aaid, assertion info (version, mode, algorithm), nonce, final challenge, transaction hash
     * (length 0 when there is none), keyID, sign counter, then the UVI (0x0104) when there is one.
     */
    public byte[] serialize() {
        // Info layout: version in bytes 0 to 1, mode in byte 2, algorithm in bytes 3 to 4.
        byte[] info = new byte[5];
        Utility.shortToByte(info, 0, 2, authenticatorVersion);
        info[2] = authenticationMode;
        Utility.shortToByte(info, 3, 5, signatureAlgAndEncoding);
        TlvOutput out = new TlvOutput().put(0x2E0B, aaid).put(0x2E0E, info);
        if (authnrNonce != null) {
            out.put(0x2E0F, authnrNonce);
        }
        if (finalChallenge != null) {
            out.put(0x2E0A, finalChallenge);
        }
        // Unlike the nonce and keyID, tcHash is always written, and null gives length 0.
        out.put(0x2E10, tcHash);
        if (keyID != null) {
            out.put(0x2E09, keyID);
        }
        // The counter goes out as 4 little-endian bytes. A null or empty uvi is left out.
        return out.put(0x2E0D, TlvOutput.le(signCounter, 4)).put(0x0104, uvi).toTlv(cmd);
    }
}
