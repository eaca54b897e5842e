/*
 * Checks that the authenticator's commands, responses and tags write tag and length as
 * little-endian 16-bit values in front of the value, and that each type reads back what it wrote.
 * Most tests fill an object, serialize it, compare parts of the hex dump against expected bytes,
 * and then deserialize or parse a fresh object and compare its fields. The last test feeds every
 * prefix of several buffers to the readers, which must not throw, and checks which fields a
 * partial buffer still fills. Helpers make a hex dump and build extensions and fully filled
 * authenticator info entries.
 */
package cn.com.dalrevex.fido.bean.authenticator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.dalrevex.fido.bean.authenticator.command.AuthenticatorResetResponse;
import cn.com.dalrevex.fido.bean.authenticator.command.AuthenticatorStatusResponse;
import cn.com.dalrevex.fido.bean.authenticator.command.DeviceInfoCommand;
import cn.com.dalrevex.fido.bean.authenticator.command.FlagsCommand;
import cn.com.dalrevex.fido.bean.authenticator.command.GetInfoResponse;
import cn.com.dalrevex.fido.bean.authenticator.command.PingCommand;
import cn.com.dalrevex.fido.bean.authenticator.command.RegisterCommand;
import cn.com.dalrevex.fido.bean.authenticator.command.RegisterResponse;
import cn.com.dalrevex.fido.bean.authenticator.command.SignCommand;
import cn.com.dalrevex.fido.bean.authenticator.command.SignResponse;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_ATTESTATION_BASIC_FULL;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_AUTHENTICATOR_INFO;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_AUTHENTICATOR_METADATA;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_EXTENSION;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_EXTENSION2;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_TC_DISPLAY_PNG_CHARACTERISTICS;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_UAFV1_AUTH_ASSERTION;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_UAFV1_KRD;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_UAFV1_REG_ASSERTION;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_UAFV1_SIGNED_DATA;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_USERNAME_AND_KEYHANDLE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The authenticator commands, responses and tags: little-endian tag, length, value; what one
 * side writes the other reads back; a cut-off buffer leaves fields unset instead of throwing.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorTlvTest {

    /**
     * Writes each byte as two upper-case hex digits followed by a space and trims the end, so each
     * byte takes three characters. substring(12) therefore skips a 4-byte outer header.
     */
    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X ", x));
        }
        return sb.toString().trim();
    }

    private static TAG_EXTENSION ext(String id, String data) {
        TAG_EXTENSION e = new TAG_EXTENSION();
        e.id = id;
        e.data = data;
        return e;
    }

    /**
     * Fills every field the entry serializes, with one PNG characteristics entry and
     * single-element lists, so the read-back can compare lists as well as scalars. Only the index,
     * AAID, user verification and algorithm vary between calls.
     */
    private static TAG_AUTHENTICATOR_INFO info(int idx, String aaid, int uv, int alg) {
        TAG_AUTHENTICATOR_INFO info = new TAG_AUTHENTICATOR_INFO();
        info.authenticatorIndex = (byte) idx;
        info.aaid = aaid;
        TAG_AUTHENTICATOR_METADATA m = new TAG_AUTHENTICATOR_METADATA();
        m.maxKeyHandles = 8;
        m.userVerification = (short) uv;
        m.keyProtection = 1;
        m.matcherProtection = 1;
        m.tcDisplay = 1;
        m.authenticationAlg = (short) alg;
        info.authenticatorMetadata = m;
        info.tcDisplayContentType = "text/plain";
        TAG_TC_DISPLAY_PNG_CHARACTERISTICS png = new TAG_TC_DISPLAY_PNG_CHARACTERISTICS();
        png.width = 320;
        png.height = 240;
        png.bitDepth = 16;
        png.colorType = 2;
        info.tcDisplayPNGCharacteristics = new ArrayList<>(Arrays.asList(png));
        info.assertionScheme = "UAFV1TLV";
        info.attestationType = new ArrayList<>(Arrays.asList((short) 0x3E07));
        info.supportedExtensionID = new ArrayList<>(Arrays.asList("encrypt"));
        return info;
    }

    @Test
    public void getInfoResponseWithTwoAuthenticatorsReadsBack() {
        GetInfoResponse out = new GetInfoResponse();
        out.flags = 1;
        // The second entry's userVerification of -32766 is 0x8002 as a short, which tests how the
        // sign is written and read back.
        out.authenticatorInfos = Arrays.asList(info(0, "004D#0202", 2, 0x63), info(1, "004D#1202", -32766, 0x65));
        byte[] bytes = out.serialize();
        String h = hex(bytes);
        // The outer length counts everything after the 4-byte header.
        assertEquals(bytes.length - 4, (bytes[2] & 0xFF) | (bytes[3] & 0xFF) << 8);
        // "01 36" is tag 0x3601, low byte first. After the header come TLV 0x2808 with length 2
        // and value 0, then TLV 0x280E with length 1 holding flags 1, then tag 0x3811.
        assertTrue(h, h.startsWith("01 36") && h.substring(12).startsWith("08 28 02 00 00 00 0E 28 01 00 01 11 38"));
        // In the first entry, index 0 comes as TLV 0x280D, then the 9 ASCII bytes of "004D#0202"
        // under 0x2E0B. The 15-byte metadata follows: two zero bytes, maxKeyHandles 08 as one
        // byte, userVerification 2 as four bytes, three two-byte values of 1 and authenticationAlg
        // 0x63.
        assertTrue(h, h.contains("0D 28 01 00 00 0B 2E 09 00 30 30 34 44 23 30 32 30 32 09 28 0F 00 00 00 08 02 00 00 00 01 00 01 00 01 00 63 00"));
        assertTrue(h, h.contains("08 02 80 FF FF"));

        GetInfoResponse in = new GetInfoResponse();
        in.deserialize(bytes);
        assertEquals(1, in.flags);
        assertEquals(2, in.authenticatorInfos.size());
        TAG_AUTHENTICATOR_INFO second = in.authenticatorInfos.get(1);
        assertEquals(1, second.authenticatorIndex);
        assertEquals("004D#1202", second.aaid);
        assertEquals(-32766, second.authenticatorMetadata.userVerification);
        assertEquals(8, second.authenticatorMetadata.maxKeyHandles);
        assertEquals(0x65, second.authenticatorMetadata.authenticationAlg);
        assertEquals("text/plain", second.tcDisplayContentType);
        assertEquals(240, second.tcDisplayPNGCharacteristics.get(0).height);
        assertEquals(16, second.tcDisplayPNGCharacteristics.get(0).bitDepth);
        assertEquals("UAFV1TLV", second.assertionScheme);
        assertEquals(Arrays.asList((short) 0x3E07), second.attestationType);
        assertEquals(Arrays.asList("encrypt"), second.supportedExtensionID);
    }

    @Test
    public void registerCommandAndResponseReadBack() {
        RegisterCommand cmd = new RegisterCommand();
        cmd.authenticatorIndex = 1;
        cmd.appID = "https://example.com/facets";
        cmd.finalChallenge = new byte[] {1, 2, 3, (byte) 0xFF};
        cmd.userName = "alice_01";
        cmd.attestationType = 0x3E07;
        cmd.khAccessToken = "token";
        cmd.extensions.add(ext("encrypt", "true"));
        cmd.extensions.add(ext("transaction", "hint"));
        byte[] bytes = cmd.serialize();
        // "02 34" is command tag 0x3402, which deserialize stores in cmd.
        assertTrue(hex(bytes).startsWith("02 34"));
        assertTrue(hex(bytes).substring(12).startsWith("0D 28 01 00 01 04 28 1A 00"));
        // The attestation type 0x3E07 is written as two bytes, 07 3E.
        assertTrue(hex(bytes).contains("07 28 02 00 07 3E"));

        RegisterCommand back = new RegisterCommand();
        back.deserialize(bytes);
        assertEquals(0x3402, back.cmd);
        assertEquals(1, back.authenticatorIndex);
        assertEquals(cmd.appID, back.appID);
        assertArrayEquals(cmd.finalChallenge, back.finalChallenge);
        assertEquals("alice_01", back.userName);
        assertEquals(0x3E07, back.attestationType);
        assertEquals("token", back.khAccessToken);
        assertEquals(2, back.extensions.size());
        assertEquals("true", back.extensions.get(0).data);
        assertEquals("transaction", back.extensions.get(1).id);
        // the command survives a second trip, as AuthenticatorService re-serializes it for the screen
        assertArrayEquals(bytes, back.serialize());

        // statusCode is never set, so the default 0 must survive the trip.
        RegisterResponse rs = new RegisterResponse();
        rs.assertion = new byte[] {1, 0x3E, 4, 0, 9, 9, 9, 9};
        rs.keyHandle = "handle";
        RegisterResponse rsBack = new RegisterResponse();
        rsBack.deserialize(rs.serialize());
        assertEquals(0, rsBack.statusCode);
        assertArrayEquals(rs.assertion, rsBack.assertion);
        assertEquals("handle", rsBack.keyHandle);
    }

    @Test
    public void signCommandAndResponseReadBackWithOneAndSeveralKeyHandles() {
        SignCommand cmd = new SignCommand();
        cmd.appID = "app";
        cmd.finalChallenge = new byte[] {7, 7};
        cmd.transactionContent = "Pay 10";
        cmd.userName = "bob";
        cmd.khAccessToken = "token";
        cmd.keyHandles.add("kh1");
        cmd.keyHandles.add("kh2");
        cmd.extensions.add(ext("encrypt", "false"));
        cmd.extensions.add(ext("transaction", "hint"));
        cmd.extensions.add(ext("p10", "true"));
        // Two key handles and three extensions check that repeated entries come back as lists in
        // their original order.
        SignCommand back = new SignCommand();
        back.deserialize(cmd.serialize());
        assertEquals(0x3403, back.cmd);
        assertEquals("app", back.appID);
        assertArrayEquals(new byte[] {7, 7}, back.finalChallenge);
        assertEquals("Pay 10", back.transactionContent);
        assertEquals("bob", back.userName);
        assertEquals("token", back.khAccessToken);
        assertEquals(Arrays.asList("kh1", "kh2"), back.keyHandles);
        assertEquals("true", back.extensions.get(2).data);

        // one key handle: the authentication assertion, with signed data in the order the client reads
        TAG_UAFV1_SIGNED_DATA sd = new TAG_UAFV1_SIGNED_DATA();
        sd.aaid = "004D#0202";
        sd.authenticatorVersion = 1;
        sd.authenticationMode = 1;
        sd.signatureAlgAndEncoding = 99;
        sd.authnrNonce = new byte[] {5, 5, 5};
        sd.finalChallenge = new byte[] {7, 7};
        sd.keyID = "0123456789abcdef0123456789abcdef".getBytes();
        sd.signCounter = 2;
        sd.uvi = "uvi";
        TAG_UAFV1_AUTH_ASSERTION auth = new TAG_UAFV1_AUTH_ASSERTION();
        auth.signedData = sd;
        auth.signature = new byte[] {9, 8};
        SignResponse one = new SignResponse();
        one.assertion = auth.serialize();
        SignResponse oneBack = new SignResponse();
        oneBack.deserialize(one.serialize());
        assertEquals(0, oneBack.statusCode);
        assertTrue(oneBack.userNameAndKeyHandle.isEmpty());
        assertArrayEquals(one.assertion, oneBack.assertion);
        List<Integer> tags = new ArrayList<>();
        byte[] a = oneBack.assertion;
        // Starting at 8 skips the 0x3E02 header and the 0x3E04 signed-data header. The loop then
        // steps through the signed data's children by their lengths and runs on into the next
        // sibling, so the list ends with the signature tag 0x2E06.
        for (int i = 8; i + 4 <= a.length; i += 4 + ((a[i + 2] & 0xFF) | (a[i + 3] & 0xFF) << 8)) {
            tags.add((a[i] & 0xFF) | (a[i + 1] & 0xFF) << 8);
        }
        assertEquals(Arrays.asList(0x2E0B, 0x2E0E, 0x2E0F, 0x2E0A, 0x2E10, 0x2E09, 0x2E0D, 0x0104, 0x2E06), tags);
        assertTrue(hex(a).startsWith("02 3E"));
        // 0x2E0E holds version 1 in two bytes, mode 1 in one byte and algorithm 99 (0x63) in two
        // bytes. The 0x2E10 transaction field has length 0, and 0x2E09 holds the 32-byte keyID.
        assertTrue(hex(a).contains("04 3E") && hex(a).contains("0E 2E 05 00 01 00 01 63 00") && hex(a).contains("10 2E 00 00 09 2E 20 00"));

        // several key handles: the user name and key handle list
        SignResponse many = new SignResponse();
        many.userNameAndKeyHandle = new ArrayList<>();
        for (String user : new String[] {"alice", "bob"}) {
            TAG_USERNAME_AND_KEYHANDLE u = new TAG_USERNAME_AND_KEYHANDLE();
            u.userName = user;
            u.keyHandle = "kh-" + user;
            many.userNameAndKeyHandle.add(u);
        }
        SignResponse manyBack = new SignResponse();
        manyBack.deserialize(many.serialize());
        assertEquals(2, manyBack.userNameAndKeyHandle.size());
        assertEquals("bob", manyBack.userNameAndKeyHandle.get(1).userName);
        assertEquals("kh-alice", manyBack.userNameAndKeyHandle.get(0).keyHandle);
        assertNull(manyBack.assertion);
    }

    @Test
    public void smallCommandsAndStatusResponsesFollowTheLayout() {
        // Ping is only the header: tag 0x3401 with length 0.
        assertEquals("01 34 00 00", hex(new PingCommand().serialize()));

        AuthenticatorStatusResponse status = new AuthenticatorStatusResponse();
        status.resultCode = 6;
        // Tag 0x3604 with length 6 wraps TLV 0x2808, which holds the two-byte result 6.
        assertEquals("04 36 06 00 08 28 02 00 06 00", hex(status.serialize()));
        AuthenticatorStatusResponse statusBack = new AuthenticatorStatusResponse();
        statusBack.deserialize(status.serialize());
        assertEquals(6, statusBack.resultCode);

        AuthenticatorResetResponse reset = new AuthenticatorResetResponse();
        reset.resultCode = 6;
        // The reset response has the same layout as the status response; only the outer tag,
        // 0x3606, differs.
        assertEquals("06 36 06 00 08 28 02 00 06 00", hex(reset.serialize()));
        AuthenticatorResetResponse resetBack = new AuthenticatorResetResponse();
        resetBack.deserialize(reset.serialize());
        assertEquals(6, resetBack.resultCode);

        FlagsCommand flags = new FlagsCommand();
        flags.flags = 1;
        // Flags 1 goes out as TLV 0x280D with length 1, the tag the register command uses for the
        // index.
        assertEquals("06 34 05 00 0D 28 01 00 01", hex(flags.serialize()));
        FlagsCommand flagsBack = new FlagsCommand();
        flagsBack.deserialize(flags.serialize());
        assertEquals(1, flagsBack.flags);

        // The service test fills label, title, subtitle and extensionId with an app ID, a keyID
        // and a token; here each field only needs to come back unchanged.
        DeviceInfoCommand dereg = new DeviceInfoCommand();
        dereg.flags = 1;
        dereg.label = "app";
        dereg.title = "keyID";
        dereg.subtitle = "token";
        dereg.extensionId = "alice";
        byte[] bytes = dereg.serialize();
        assertTrue(hex(bytes).startsWith("04 34"));
        DeviceInfoCommand back = new DeviceInfoCommand();
        back.deserialize(bytes);
        assertEquals(1, back.flags);
        assertEquals("app", back.label);
        assertEquals("keyID", back.title);
        assertEquals("token", back.subtitle);
        assertEquals("alice", back.extensionId);
    }

    @Test
    public void registrationAssertionCarriesKrdAttestationAndExtensions() {
        TAG_UAFV1_KRD krd = new TAG_UAFV1_KRD();
        krd.aaid = "004D#0202";
        krd.authenticatorVersion = 1;
        krd.authenticationMode = 1;
        krd.signatureAlgAndEncoding = 99;
        krd.publicKeyAlgAndEncoding = 355;
        krd.finalChallenge = new byte[] {1, 2};
        krd.keyID = "0123456789abcdef0123456789abcdef";
        krd.signCounter = 1;
        krd.regCounter = 3;
        krd.publicKey = new byte[] {0x30, 0x0D};
        krd.uvi = "uvi";
        TAG_ATTESTATION_BASIC_FULL full = new TAG_ATTESTATION_BASIC_FULL();
        full.signature = new byte[] {4, 4, 4};
        full.certificate = Arrays.asList("MIIBnzCC");
        TAG_EXTENSION2 cert = new TAG_EXTENSION2();
        cert.id = "cert";
        cert.data = "chain";
        TAG_UAFV1_REG_ASSERTION out = new TAG_UAFV1_REG_ASSERTION();
        out.uafv1Krd = krd;
        out.attestationBasicFull = full;
        out.extension = ext("encrypt", "csr");
        out.extension2 = cert;
        byte[] bytes = out.serialize();
        // Outer tag 0x3E01; the KRD, tag 0x3E03, is its first child right after the 4-byte header.
        assertTrue(hex(bytes).startsWith("01 3E"));
        assertTrue(hex(bytes).substring(12).startsWith("03 3E"));
        // Version 1 (two bytes), mode 1 (one byte), signature algorithm 99 as 63 00 and public key
        // algorithm 355 as 63 01, since 355 = 0x0163.
        assertTrue(hex(bytes).contains("0E 2E 07 00 01 00 01 63 00 63 01"));
        // signCounter 1 and regCounter 3, each written as four bytes.
        assertTrue(hex(bytes).contains("0D 2E 08 00 01 00 00 00 03 00 00 00"));

        TAG_UAFV1_REG_ASSERTION in = new TAG_UAFV1_REG_ASSERTION();
        in.parse(bytes);
        assertEquals("004D#0202", in.uafv1Krd.aaid);
        assertEquals(krd.keyID, in.uafv1Krd.keyID);
        assertEquals(355, in.uafv1Krd.publicKeyAlgAndEncoding);
        assertEquals(99, in.uafv1Krd.signatureAlgAndEncoding);
        assertEquals(3, in.uafv1Krd.regCounter);
        assertArrayEquals(krd.publicKey, in.uafv1Krd.publicKey);
        assertArrayEquals(krd.finalChallenge, in.uafv1Krd.finalChallenge);
        assertEquals("uvi", in.uafv1Krd.uvi);
        assertArrayEquals(full.signature, in.attestationBasicFull.signature);
        assertEquals(full.certificate, in.attestationBasicFull.certificate);
        assertEquals("csr", in.extension.data);
        assertEquals("chain", in.extension2.data);
        // The KRD inside the assertion matches a standalone krd.serialize() byte for byte, which
        // matters to anything that signs or verifies those exact bytes.
        assertArrayEquals(krd.serialize(), Arrays.copyOfRange(bytes, 4, 4 + krd.serialize().length));

        // a register that came back without an assertion (status 7) parses to nothing
        TAG_UAFV1_REG_ASSERTION none = new TAG_UAFV1_REG_ASSERTION();
        // Both null and empty input must leave the object as it was, without throwing.
        none.parse(null);
        none.parse(new byte[0]);
        assertNull(none.uafv1Krd);
    }

    @Test
    public void cutOffBuffersLeaveFieldsUnset() {
        SignCommand sign = new SignCommand();
        sign.appID = "app";
        sign.khAccessToken = "token";
        sign.keyHandles.add("kh1");
        sign.keyHandles.add("kh2");
        sign.extensions.add(ext("encrypt", "true"));
        RegisterCommand reg = new RegisterCommand();
        reg.userName = "alice";
        reg.finalChallenge = new byte[] {1};
        reg.extensions.add(ext("encrypt", "true"));
        TAG_UAFV1_REG_ASSERTION assertion = new TAG_UAFV1_REG_ASSERTION();
        assertion.uafv1Krd = new TAG_UAFV1_KRD();
        assertion.uafv1Krd.aaid = "004D#0202";
        assertion.extension = ext("encrypt", "x");
        byte[] signBytes = sign.serialize();
        byte[] regBytes = reg.serialize();
        byte[] assertionBytes = assertion.serialize();
        // Every prefix length, from empty up to one byte short, must read without throwing; an
        // exception here fails the test.
        for (int n = 0; n < signBytes.length; n++) {
            new SignCommand().deserialize(Arrays.copyOf(signBytes, n));
        }
        for (int n = 0; n < regBytes.length; n++) {
            new RegisterCommand().deserialize(Arrays.copyOf(regBytes, n));
        }
        for (int n = 0; n < assertionBytes.length; n++) {
            new TAG_UAFV1_REG_ASSERTION().parse(Arrays.copyOf(assertionBytes, n));
        }
        SignCommand cut = new SignCommand();
        // Removing the last 25 bytes takes away the trailing extension and part of the second key
        // handle's TLV. The reader keeps kh1 and drops the partial entry and everything after it.
        cut.deserialize(Arrays.copyOf(signBytes, signBytes.length - 25));
        assertEquals(Arrays.asList("kh1"), cut.keyHandles);
        assertTrue(cut.extensions.isEmpty());

        GetInfoResponse info = new GetInfoResponse();
        info.authenticatorInfos = Arrays.asList(info(0, "004D#0202", 2, 0x63), info(1, "004D#1202", 2, 0x65));
        byte[] infoBytes = info.serialize();
        GetInfoResponse infoCut = new GetInfoResponse();
        // Cutting 5 bytes damages only the second entry, so only the first is read back.
        infoCut.deserialize(Arrays.copyOf(infoBytes, infoBytes.length - 5));
        assertEquals(1, infoCut.authenticatorInfos.size());
        TAG_AUTHENTICATOR_INFO entry = new TAG_AUTHENTICATOR_INFO();
        // Offset 19 is the 4-byte outer header, 6 bytes of TLV 0x2808, 5 bytes of flags TLV 0x280E
        // and the 4-byte header of the first entry. entryBytes therefore starts at that entry's
        // content.
        byte[] entryBytes = Arrays.copyOfRange(infoBytes, 19, infoBytes.length);
        // 30 bytes hold the 5-byte index TLV and the 13-byte AAID TLV, but not the 19-byte
        // metadata TLV, so the AAID is read and the metadata stays null.
        entry.deserialize(Arrays.copyOf(entryBytes, 30));
        assertEquals("004D#0202", entry.aaid);
        assertNull(entry.authenticatorMetadata);

        SignResponse status = new SignResponse();
        status.statusCode = 2;
        byte[] statusBytes = status.serialize();
        SignResponse statusBack = new SignResponse();
        // Only the 4-byte header is left, so the status code 2 that was written is not read, and
        // statusCode keeps its default 0.
        statusBack.deserialize(Arrays.copyOf(statusBytes, 4));
        assertEquals(0, statusBack.statusCode);
        assertNull(statusBack.assertion);
        DeviceInfoCommand dereg = new DeviceInfoCommand();
        dereg.label = "app";
        DeviceInfoCommand deregBack = new DeviceInfoCommand();
        // Nine bytes do not reach the label's TLV, so label stays null.
        deregBack.deserialize(Arrays.copyOf(dereg.serialize(), 9));
        assertNull(deregBack.label);
    }
}
