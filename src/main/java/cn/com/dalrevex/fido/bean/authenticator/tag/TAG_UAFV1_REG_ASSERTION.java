/*
 * Encodes and decodes a registration assertion (command 0x3E01). serialize builds it from
 * whichever child blocks are set, through TlvOutput. parse walks the child tags of received bytes
 * and hands each value to the matching tag class's own parse. The two methods share only the
 * public fields: parse fills them and serialize reads them.
 */
package cn.com.dalrevex.fido.bean.authenticator.tag;

import cn.com.dalrevex.fido.util.Utility;

import java.util.Arrays;

/**
 * 注册指令的注册响应数据格式（0x3E01）：KRD、证明（basic full 或 surrogate）及扩展。
 */
public class TAG_UAFV1_REG_ASSERTION {

    /**
     * 15873 is 0x3E01; serialize writes it as the outer tag, while parse skips that header without
     * checking it.
     */
    public short cmd = 15873;
    public TAG_UAFV1_KRD uafv1Krd;
    public TAG_ATTESTATION_BASIC_FULL attestationBasicFull;
    public TAG_ATTESTATION_BASIC_SURROGATE attestationBasicSurrogate;
    public TAG_EXTENSION extension;
    public TAG_EXTENSION2 extension2;

    /**
     * Writes the 0x3E01 header, the KRD, the attestation blocks, then the extensions, each only
     * when present. Certificates are written as the bytes of their text, as
     * TAG_ATTESTATION_BASIC_FULL.parse reads them.
     */
    public byte[] serialize() {
        TlvOutput out = new TlvOutput();
        if (uafv1Krd != null) {
            out.raw(uafv1Krd.serialize());
        }
        if (attestationBasicFull != null) {
            TlvOutput full = new TlvOutput();
            if (attestationBasicFull.signature != null) {
                // Tag 11782 (0x2E06) holds the signature and 11781 (0x2E05) one entry per
                // certificate; a null or empty certificate string is dropped.
                full.put(11782, attestationBasicFull.signature);
            }
            if (attestationBasicFull.certificate != null) {
                for (String cert : attestationBasicFull.certificate) {
                    full.put(11781, cert);
                }
            }
            // Example: a 70-byte signature and 500 bytes of certificate text give a body of 74 +
            // 504 = 578 bytes, wrapped to 582.
            out.raw(full.toTlv(15879));
        }
        if (attestationBasicSurrogate != null) {
            TlvOutput surrogate = new TlvOutput();
            if (attestationBasicSurrogate.signature != null) {
                surrogate.put(11782, attestationBasicSurrogate.signature);
            }
            // With no signature this still writes an empty 0x3E08 block of length 0.
            out.raw(surrogate.toTlv(15880));
        }
        if (extension != null) {
            out.raw(extension.serialize());
        }
        if (extension2 != null) {
            out.raw(new TlvOutput().put(11795, extension2.id).put(11796, extension2.data).toTlv(extension2.cmd));
        }
        return out.toTlv(cmd);
    }

    /**
     * Reads a whole assertion, header included. Null or empty input leaves every field null, and
     * a block whose length runs past the end stops parsing.
     */
    public final void parse(byte[] byteData) {
        if (byteData == null) {
            return;
        }
        // Offset 4 skips the outer tag and length; the outer length itself is never compared with
        // the array size.
        int idx = 4;
        while (byteData.length - idx >= 4) {
            // idx is read before idx += 2 runs, so each call covers the two bytes at the old
            // offset and leaves idx just past them.
            int tag = Utility.byteToShort(byteData, idx, idx += 2);
            int length = Utility.byteToShort(byteData, idx, idx += 2);
            if (length > byteData.length - idx) {
                return;
            }
            // Tags not matched below are consumed and skipped; a repeated tag replaces the object
            // built from its earlier occurrence.
            byte[] value = Arrays.copyOfRange(byteData, idx, idx += length);
            if (15875 == tag) {
                uafv1Krd = new TAG_UAFV1_KRD();
                uafv1Krd.parse(value);
            } else if (15879 == tag) {
                attestationBasicFull = new TAG_ATTESTATION_BASIC_FULL();
                attestationBasicFull.parse(value);
            } else if (15880 == tag) {
                attestationBasicSurrogate = new TAG_ATTESTATION_BASIC_SURROGATE();
                attestationBasicSurrogate.parse(value);
            } else if (15889 == tag) {
                extension = new TAG_EXTENSION();
                extension.parse(value);
            } else if (15890 == tag) {
                extension2 = new TAG_EXTENSION2();
                extension2.parse(value);
            }
        }
    }
}
