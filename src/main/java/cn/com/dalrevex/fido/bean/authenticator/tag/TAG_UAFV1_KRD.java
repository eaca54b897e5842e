package cn.com.dalrevex.fido.bean.authenticator.tag;

import cn.com.dalrevex.fido.util.Utility;

import java.util.Arrays;

/**
 * 注册密钥数据 KRD（0x3E03）：注册时由验证器签名，原样放入注册断言。
 */
public class TAG_UAFV1_KRD {
    /**
     * 15875 is 0x3E03, the tag written in front of the serialized data.
     */
    public short cmd = 15875;
    public String aaid;
    public short authenticatorVersion;
    public byte authenticationMode;
    public short signatureAlgAndEncoding;
    public short publicKeyAlgAndEncoding;
    public byte[] finalChallenge;
    public String keyID;
    public int signCounter;
    public int regCounter;
    public byte[] publicKey;
    public String uvi;

    /**
     * The whole tag including its own 0x3E03 header, as it is signed and embedded: aaid,
     * assertion info (version, mode, signature and public key algorithms), final challenge,
     * keyID, counters (sign, reg), public key, then the UVI (0x0104) when there is one.
     */
    public byte[] serialize() {
        // The 7 bytes hold the version at 0–1, the mode at 2, the signature algorithm at 3–4 and
        // the public key algorithm at 5–6. parse reads the same offsets.
        byte[] info = new byte[7];
        Utility.shortToByte(info, 0, 2, authenticatorVersion);
        info[2] = authenticationMode;
        Utility.shortToByte(info, 3, 5, signatureAlgAndEncoding);
        Utility.shortToByte(info, 5, 7, publicKeyAlgAndEncoding);
        // The sign counter goes in bytes 0–3 and the reg counter in 4–7, the order parse expects.
        byte[] counters = new byte[8];
        Utility.intToByte(counters, 0, 4, signCounter);
        Utility.intToByte(counters, 4, 8, regCounter);
        // The put order is the byte order that gets signed, so changing it changes the signed
        // data.
        return new TlvOutput().put(0x2E0B, aaid).put(0x2E0E, info).put(0x2E0A, finalChallenge)
                .put(0x2E09, keyID).put(0x2E0D, counters).put(0x2E0C, publicKey).put(0x0104, uvi)
                .toTlv(cmd);
    }

    /**
     * Reads the value of a 0x3E03 tag (without its header). A field whose length runs past the
     * end stops parsing and keeps what was read.
     */
    public final void parse(byte[] byteData) {
        // Fields may come in any order. An info value under 7 bytes or a counters value under 8 is
        // ignored, keeping the earlier values.
        int idx = 0;
        while (byteData.length - idx >= 4) {
            int tag = Utility.byteToShort(byteData, idx, idx += 2);
            int length = Utility.byteToShort(byteData, idx, idx += 2);
            if (length > byteData.length - idx) {
                return;
            }
            int start = idx;
            idx += length;
            if (0x2E0B == tag) {
                aaid = Utility.byteToStr(byteData, start, idx);
            } else if (0x2E0E == tag && length >= 7) {
                authenticatorVersion = (short) Utility.byteToShort(byteData, start, start + 2);
                authenticationMode = byteData[start + 2];
                signatureAlgAndEncoding = (short) Utility.byteToShort(byteData, start + 3, start + 5);
                publicKeyAlgAndEncoding = (short) Utility.byteToShort(byteData, start + 5, start + 7);
            } else if (0x2E0A == tag) {
                finalChallenge = Arrays.copyOfRange(byteData, start, idx);
            } else if (0x2E09 == tag) {
                keyID = Utility.byteToStr(byteData, start, idx);
            } else if (0x2E0D == tag && length >= 8) {
                signCounter = Utility.byteToInt(byteData, start, start + 4);
                regCounter = Utility.byteToInt(byteData, start + 4, start + 8);
            } else if (0x2E0C == tag) {
                publicKey = Arrays.copyOfRange(byteData, start, idx);
            } else if (0x0104 == tag) {
                uvi = Utility.byteToStr(byteData, start, idx);
            }
        }
    }
}
