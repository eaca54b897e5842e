/*
 * Drives the authenticator service on the device that FidoTestSupport sets up: discovery,
 * register, sign, deregister, reset and the statuses of failed or screenless requests. Most
 * requests go through UafClient.process with a CodecUtils that carries a CommandCode and a command
 * object. Requests that need a finger run under runWithScreen, which opens the fingerprint screen
 * and applies a finger action. Other tests call AuthenticatorService.processCommand directly with
 * serialized bytes and a command number, and deserialize its answer. Results are checked by
 * cutting TLVs out of assertions, verifying signatures with the key stored under user name plus
 * AAID, and reading key handles back from FidoStorage.
 */
package cn.com.dalrevex.fido.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.fingerprint.FingerprintManager;
import android.util.Base64;

import cn.com.dalrevex.fido.FidoTestSupport;
import cn.com.dalrevex.fido.bean.authenticator.DeviceInfo;
import cn.com.dalrevex.fido.bean.authenticator.command.AuthenticatorResetResponse;
import cn.com.dalrevex.fido.bean.authenticator.command.DeviceInfoCommand;
import cn.com.dalrevex.fido.bean.authenticator.command.FlagsCommand;
import cn.com.dalrevex.fido.bean.authenticator.command.RegisterCommand;
import cn.com.dalrevex.fido.bean.authenticator.command.RegisterResponse;
import cn.com.dalrevex.fido.bean.authenticator.command.SignCommand;
import cn.com.dalrevex.fido.bean.authenticator.command.SignResponse;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_UAFV1_REG_ASSERTION;
import cn.com.dalrevex.fido.bean.model.AuthenticatorInfo;
import cn.com.dalrevex.fido.bean.model.CommandCode;
import cn.com.dalrevex.fido.common.GlobalConfiguration;
import cn.com.dalrevex.fido.storage.FidoStorage;
import cn.com.dalrevex.fido.util.CodecUtils;
import cn.com.dalrevex.fido.util.CryptoTools;
import cn.com.dalrevex.fido.util.KeyUtils;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.security.KeyStore;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatorServiceTest extends FidoTestSupport {
    /**
     * A successful finger match, the action most requests here apply.
     */
    private static final Consumer<ShadowFingerprintManager> MATCH = ShadowFingerprintManager::authenticationSucceeds;

    /**
     * A null action calls the client on the current thread, for requests that open no screen.
     * Otherwise the call runs on runWithScreen's worker while this thread drives the screen.
     */
    private CodecUtils process(CommandCode code, Object payload, Consumer<ShadowFingerprintManager> action) throws Exception {
        CodecUtils request = new CodecUtils();
        request.authenticatorSet = code;
        request.payload = payload;
        UafClient client = new UafClient(app);
        return action == null ? client.process(request) : runWithScreen(() -> client.process(request), action);
    }

    /**
     * Fails unless the status is 0; returns the response so tests can inspect the assertion and
     * key handle.
     */
    private RegisterResponse register(int index, String user, String csr) throws Exception {
        CodecUtils result = process(CommandCode.Register, registerCommand(index, user, csr), MATCH);
        assertEquals(0, (short) result.statusCode);
        return (RegisterResponse) result.payload;
    }

    /** A sign command with the key handles kept for the authenticator, as the client passes them. */
    private SignCommand sign(int index, String transaction) {
        SignCommand cmd = signCommand(index, transaction);
        // Looks up handles by authenticator index and signCommand's app ID, the same pair
        // registerCommand used.
        for (JSONObject entry : new FidoStorage(app).findKeyHandles(index, cmd.appID)) {
            cmd.keyHandles.add(entry.getString("keyHandle"));
        }
        return cmd;
    }

    @Test
    public void getInfoListsTheLocalAuthenticators() {
        // Fills GlobalConfiguration.authenticators; entries 0 and 1 are expected to carry indexes
        // 0 and 1.
        GlobalConfiguration.loadAuthenticatorInfo(app);

        AuthenticatorInfo finger = GlobalConfiguration.authenticators.get(0);
        AuthenticatorInfo sealFinger = GlobalConfiguration.authenticators.get(1);
        assertEquals(2, GlobalConfiguration.authenticators.size());
        assertEquals("004D#0202", finger.aaid);
        assertEquals(0, finger.authenticatorIndex);
        assertEquals(2, finger.userVerification);
        assertEquals("004D#1202", sealFinger.aaid);
        assertEquals(1, sealFinger.authenticatorIndex);
        assertEquals(0x8002, sealFinger.userVerification);
        assertEquals(Arrays.asList((short) 0x3E07), sealFinger.attestationTypes);
        assertTrue(GlobalConfiguration.discoverFinish);
    }

    @Test
    public void registerGeneratesTheKeyAndReturnsAnAttestedAssertionWithCsr() throws Exception {
        RegisterResponse response = register(0, "alice", "true");

        // The key is stored under the user name followed by the AAID of authenticator 0.
        PublicKey key = storedPublicKey("alice004D#0202");
        // The attestation signature lies under 0x3E07 and then 0x2E06. It covers the whole KRD
        // TLV, header included, and verifies with the user's own stored key.
        byte[] reg = value(tlv(response.assertion, 0x3E01));
        byte[] krd = tlv(reg, 0x3E03);
        byte[] attestationSignature = value(tlv(value(tlv(reg, 0x3E07)), 0x2E06));
        assertTrue(verifies("SHA256withRSA", key, krd, attestationSignature));
        // The KRD's public key field, 0x2E0C, holds exactly the encoded form of the stored key.
        assertArrayEquals(key.getEncoded(), value(tlv(value(krd), 0x2E0C)));
        TAG_UAFV1_REG_ASSERTION assertion = new TAG_UAFV1_REG_ASSERTION();
        assertion.parse(response.assertion);
        assertEquals("004D#0202", assertion.uafv1Krd.aaid);
        // keyID is the first 32 characters of CryptoTools.sha256Hex applied to the key handle
        // string.
        assertEquals(CryptoTools.sha256Hex(response.keyHandle).substring(0, 32), assertion.uafv1Krd.keyID);
        DeviceInfo handle = KeyUtils.parseKeyHandle(response.keyHandle);
        // The parsed handle's firmwareVersion holds the user name, and its deviceName holds the
        // token derived from the access token and app ID.
        assertEquals("alice", handle.firmwareVersion);
        assertEquals(KeyUtils.deriveAccessToken("token", "https://localhost/app"), handle.deviceName);

        // the PKCS#10 request: SEQUENCE { info, algorithm, BIT STRING signature over info }
        assertEquals("encrypt", assertion.extension.id);
        byte[] csr = Base64.decode(assertion.extension.data, Base64.DEFAULT);
        // der(csr, 0)[1] is where the outer SEQUENCE's content starts, which is the info element.
        // The algorithm element starts where info ends, and the signature element starts where the
        // algorithm ends.
        int[] info = der(csr, der(csr, 0)[1]);
        int[] algorithm = der(csr, info[2]);
        int[] bits = der(csr, algorithm[2]);
        // 0x03 is the DER tag of a BIT STRING.
        assertEquals(0x03, csr[bits[0]]);
        // The signed part is the info element with its header. The signature starts at bits[1] + 1
        // because the BIT STRING's first content byte is its unused-bits count, not part of the
        // signature.
        assertTrue(verifies("SHA256withRSA", key, Arrays.copyOfRange(csr, info[0], info[2]),
                Arrays.copyOfRange(csr, bits[1] + 1, bits[2])));
        // ISO-8859-1 maps each byte to one character, so String.contains tests whether the encoded
        // key's bytes appear as one run inside the CSR.
        assertTrue(new String(csr, "ISO-8859-1").contains(new String(key.getEncoded(), "ISO-8859-1")));
    }

    /** {start, value start, end} of the DER element at off */
    private static int[] der(byte[] b, int off) {
        // A length byte below 0x80 is the length itself. Above 0x80, its low 7 bits count the
        // length bytes that follow. For example, 82 01 2C gives n = 2, len = 0x012C = 300 and a
        // 4-byte head.
        int len = b[off + 1] & 0xFF;
        int head = 2;
        if (len > 0x80) {
            int n = len & 0x7F;
            len = 0;
            for (int i = 0; i < n; i++) {
                len = len << 8 | (b[off + 2 + i] & 0xFF);
            }
            head += n;
        }
        return new int[]{off, off + head, off + head + len};
    }

    @Test
    public void signWithTheOneMatchingKeySignsTheDataWithTheNextCounter() throws Exception {
        register(0, "bob", "false");

        CodecUtils result = process(CommandCode.Authenticate, sign(0, null), MATCH);

        assertEquals(0, (short) result.statusCode);
        byte[] auth = value(tlv(((SignResponse) result.payload).assertion, 0x3E02));
        byte[] signedData = tlv(auth, 0x3E04);
        // The counter under 0x2E0D is four bytes, low byte first; the first sign after
        // registration reads 2.
        byte[] counter = value(tlv(value(signedData), 0x2E0D));
        assertEquals(2, counter[0] | counter[1] << 8 | counter[2] << 16 | counter[3] << 24);
        // The signature under 0x2E06 covers the whole signed-data TLV, header included.
        assertTrue(verifies("SHA256withRSA", storedPublicKey("bob004D#0202"), signedData, value(tlv(auth, 0x2E06))));
    }

    @Test
    public void signWithSeveralMatchingKeysListsUsersAndNoneIsStatus2() throws Exception {
        // With no key registered for the app, the answer is status 2.
        CodecUtils none = process(CommandCode.Authenticate, sign(0, null), MATCH);
        assertEquals(2, (short) none.statusCode);

        register(0, "carol", "false");
        register(0, "dave", "false");
        // Two matching keys give status 0 and no assertion, only the users and their handles. The
        // names are compared as a set.
        CodecUtils result = process(CommandCode.Authenticate, sign(0, null), MATCH);

        SignResponse response = (SignResponse) result.payload;
        assertEquals(0, (short) result.statusCode);
        assertEquals(null, response.assertion);
        assertEquals(new HashSet<>(Arrays.asList("carol", "dave")), new HashSet<>(Arrays.asList(
                response.userNameAndKeyHandle.get(0).userName, response.userNameAndKeyHandle.get(1).userName)));
        assertEquals("carol", KeyUtils.parseKeyHandle(response.userNameAndKeyHandle.get(0).keyHandle).firmwareVersion);
    }

    @Test
    public void signWithTransactionContentSignsTheSignedData() throws Exception {
        // Index 1 is the authenticator with AAID 004D#1202, so the key alias is erin004D#1202.
        register(1, "erin", "false");

        CodecUtils result = process(CommandCode.Authenticate, sign(1, "pay 10 CNY to shop"), MATCH);

        byte[] auth = value(tlv(((SignResponse) result.payload).assertion, 0x3E02));
        byte[] signedData = tlv(auth, 0x3E04);
        // Field 0x2E10 holds the SHA-256 digest of the transaction text.
        assertArrayEquals(CryptoTools.digestString("pay 10 CNY to shop", "SHA256"), value(tlv(value(signedData), 0x2E10)));
        assertTrue(verifies("SHA256withRSA", storedPublicKey("erin004D#1202"), signedData, value(tlv(auth, 0x2E06))));
    }

    @Test
    public void deregisterRemovesTheKeyAndResetAnswersByFlags() throws Exception {
        RegisterResponse registered = register(0, "frank", "false");
        // The deregister command needs the keyID that registration stored next to the key handle.
        String keyID = new FidoStorage(app).findKeyHandles(0, "https://localhost/app").get(0).getString("keyID");
        DeviceInfoCommand dereg = new DeviceInfoCommand();
        // Flags 0, then the app ID, the keyID and the token, in the fields DeviceInfoCommand
        // carries.
        dereg.flags = 0;
        dereg.label = "https://localhost/app";
        dereg.title = keyID;
        dereg.subtitle = "token";

        CodecUtils result = process(CommandCode.Deregister, dereg, null);

        // A successful deregister here answers 6; it must also delete both the keystore entry and
        // the stored handle.
        assertEquals(6, (short) result.statusCode);
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        assertFalse(store.containsAlias("frank004D#0202"));
        assertTrue(new FidoStorage(app).findKeyHandles(0, "https://localhost/app").isEmpty());
        assertNotNull(registered.keyHandle);
        for (int flags = 0; flags < 2; flags++) {
            FlagsCommand reset = new FlagsCommand();
            reset.flags = (byte) flags;
            AuthenticatorResetResponse answer = new AuthenticatorResetResponse();
            // 0x3406 is the command number whose flags pick the answer: flags 0 returns 6 and
            // flags 1 returns 0.
            answer.deserialize(new AuthenticatorService(app).processCommand(reset.serialize(), 0x3406));
            assertEquals(flags == 0 ? 6 : 0, answer.resultCode);
        }
    }

    @Test
    public void registerFailuresReturnTheirStatus() throws Exception {
        // Cancel gives 5, three failed matches give 19, and a lockout error sent through the
        // screen's own callback gives 8. The device settings below are never restored, so they add
        // up: g5 also has no finger, and g6 also has neither finger nor hardware.
        assertEquals(5, registerStatus("g1", f -> screen.findViewById(screen.getResources()
                .getIdentifier("btn_cancel", "id", screen.getPackageName())).performClick()));
        assertEquals(19, registerStatus("g2", f -> {
            f.authenticationFails();
            f.authenticationFails();
            f.authenticationFails();
        }));
        assertEquals(8, registerStatus("g3", f -> callback().onAuthenticationError(
                FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "locked")));
        finger.setDefaultFingerprints(0);
        assertEquals(25, registerStatus("g4", MATCH));
        finger.setIsHardwareDetected(false);
        assertEquals(23, registerStatus("g5", MATCH));
        shadowOf(app).denyPermissions(Manifest.permission.USE_FINGERPRINT);
        assertEquals(22, registerStatus("g6", MATCH));
    }

    @Test
    public void aWaitEndsOnlyWithItsOwnAnswer() throws Exception {
        // index 2 has no screen, nor has 5 while the PIN module is absent: the generic error, at once
        for (int index : new int[]{2, 5}) {
            assertEquals(1, statusWithoutScreen(CommandCode.Register, registerCommand(index, "henry", "false")));
            assertEquals(1, statusWithoutScreen(CommandCode.Authenticate, signCommand(index, null)));
        }
        // the flag an external authenticator's failure leaves set ends no later wait
        AuthenticatorService.operationDone = true;
        // After the flag is set by hand, a normal registration must still wait for its own
        // screen's answer and succeed.
        register(0, "ivy", "false");
    }

    private short statusWithoutScreen(CommandCode code, Object command) throws Exception {
        // Runs on its own thread with a 5-second limit, so a wait that never ends fails the test
        // by timeout instead of hanging it; no screen is driven.
        FutureTask<CodecUtils> job = new FutureTask<>(() -> process(code, command, null));
        new Thread(job).start();
        return job.get(5, TimeUnit.SECONDS).statusCode;
    }

    private short registerStatus(String user, Consumer<ShadowFingerprintManager> action) throws Exception {
        RegisterCommand cmd = registerCommand(0, user, "false");
        RegisterResponse response = new RegisterResponse();
        // Uses the byte path with command number 0x3402, which matches the register command's tag,
        // and reads statusCode from the deserialized answer.
        response.deserialize(runWithScreen(() -> new AuthenticatorService(app).processCommand(cmd.serialize(), 0x3402), action));
        return response.statusCode;
    }

    /**
     * Reads the screen's private authCallback field by reflection, so a test can send errors the
     * shadow manager has no method for; a missing field fails the test.
     */
    private FingerprintManager.AuthenticationCallback callback() {
        try {
            java.lang.reflect.Field field = screen.getClass().getDeclaredField("authCallback");
            field.setAccessible(true);
            return (FingerprintManager.AuthenticationCallback) field.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
