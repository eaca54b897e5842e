/*
 * Decodes one authenticator's info record, a run of fields each made of a two-byte tag, a two-byte
 * length and the value, into public fields. Unknown tags are skipped. Repeated PNG, attestation
 * type and extension tags accumulate in lists, while a repeated single-value tag keeps the last
 * value.
 */
package cn.com.dalrevex.fido.bean.authenticator.tag;

import cn.com.dalrevex.fido.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 验证器信息（0x3811 的值），由 GetInfoResponse 写出和读回。
 */
public class TAG_AUTHENTICATOR_INFO {
    public byte authenticatorIndex;
    public String aaid;
    public TAG_AUTHENTICATOR_METADATA authenticatorMetadata;
    public String tcDisplayContentType;
    /**
     * Gets one entry per 0x280B field of at least 13 bytes.
     */
    public List<TAG_TC_DISPLAY_PNG_CHARACTERISTICS> tcDisplayPNGCharacteristics;
    public String assertionScheme;
    public List<Short> attestationType;
    public List<String> supportedExtensionID;

    /**
     * Reads the fields GetInfoResponse.serialize writes. The lists are always set; a zero-length
     * metadata or PNG characteristics field adds nothing. A field whose length runs past the end
     * stops parsing and keeps what was read.
     */
    public final void deserialize(byte[] data) {
        tcDisplayPNGCharacteristics = new ArrayList<>();
        attestationType = new ArrayList<>();
        supportedExtensionID = new ArrayList<>();
        int idx = 0;
        // A field header takes four bytes, so 1 to 3 trailing bytes are ignored, and an empty
        // array leaves every field except the lists unset.
        while (data.length - idx >= 4) {
            int tag = Utility.byteToShort(data, idx, idx += 2);
            int length = Utility.byteToShort(data, idx, idx += 2);
            if (length > data.length - idx) {
                return;
            }
            int start = idx;
            idx += length;
            if (0x280D == tag && length > 0) {
                authenticatorIndex = data[start];
            } else if (0x2E0B == tag) {
                aaid = Utility.byteToStr(data, start, idx);
            } else if (0x2809 == tag && length >= 15) {
                TAG_AUTHENTICATOR_METADATA m = new TAG_AUTHENTICATOR_METADATA();
                m.authenticatorType = (short) Utility.byteToShort(data, start, start += 2);
                m.maxKeyHandles = data[start++];
                m.userVerification = (short) Utility.byteToInt(data, start, start += 4);
                m.keyProtection = (short) Utility.byteToShort(data, start, start += 2);
                m.matcherProtection = (short) Utility.byteToShort(data, start, start += 2);
                m.tcDisplay = (short) Utility.byteToShort(data, start, start += 2);
                m.authenticationAlg = (short) Utility.byteToShort(data, start, start + 2);
                authenticatorMetadata = m;
            } else if (0x280C == tag) {
                tcDisplayContentType = Utility.byteToStr(data, start, idx);
            } else if (0x280B == tag && length >= 13) {
                TAG_TC_DISPLAY_PNG_CHARACTERISTICS png = new TAG_TC_DISPLAY_PNG_CHARACTERISTICS();
                png.parse(Arrays.copyOfRange(data, start, idx));
                tcDisplayPNGCharacteristics.add(png);
            } else if (0x280A == tag) {
                assertionScheme = Utility.byteToStr(data, start, idx);
            } else if (0x2807 == tag) {
                // Each 0x2807 field adds one attestation type, taken from the first two bytes of
                // its value.
                attestationType.add((short) Utility.byteToShort(data, start, start + 2));
            } else if (0x2812 == tag) {
                supportedExtensionID.add(Utility.byteToStr(data, start, idx));
            }
        }
    }
}
