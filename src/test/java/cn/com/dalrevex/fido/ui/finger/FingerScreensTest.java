/*
 * Robolectric tests that drive each of the six fingerprint screens through a registration, then a
 * signature with the key it returned. Each run installs a main-looper handler on FIDOUISDK that
 * copies every message into results, then starts the screen with the command bytes and the
 * operation type as extras. A ShadowFingerprintManager action decides how the finger scan ends.
 * The sign step checks the assertion's signature against the public key stored under the user name
 * plus the AAID. The looped tests cover a missing extension, a pause and resume, a failed match,
 * and transaction content on the Sig screens.
 */
package cn.com.dalrevex.fido.ui.finger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.test.platform.app.InstrumentationRegistry;

import cn.com.dalrevex.fido.FidoTestSupport;
import cn.com.dalrevex.fido.bean.authenticator.command.RegisterCommand;
import cn.com.dalrevex.fido.bean.authenticator.command.RegisterResponse;
import cn.com.dalrevex.fido.bean.authenticator.command.SignCommand;
import cn.com.dalrevex.fido.bean.authenticator.command.SignResponse;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_UAFV1_REG_ASSERTION;
import cn.com.dalrevex.fido.ui.FIDOUISDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class FingerScreensTest extends FidoTestSupport {
    /**
     * Shared by every run in a test: runWith clears it first, and the handler appends to it, so it
     * only ever holds the current screen's messages.
     */
    private final List<Message> results = new ArrayList<>();

    private Message run(Class<? extends Activity> screenClass, byte[] command, String type) throws Exception {
        // A successful scan is the only finger action here; more or fewer than one message from
        // the screen fails the run.
        runWith(screenClass, command, type, ShadowFingerprintManager::authenticationSucceeds);
        assertEquals(1, results.size());
        return results.get(0);
    }

    private void registerAndSign(Class<? extends Activity> screenClass, int index, String aaid) throws Exception {
        // The simple class name is used as the user, so each screen registers its own key, for
        // example "FingerActivity" stored as "FingerActivity004D#0001".
        String user = screenClass.getSimpleName();
        Message reg = run(screenClass, registerCommand(index, user, "true").serialize(), "Reg");
        assertEquals(16, reg.what);
        RegisterResponse registered = (RegisterResponse) reg.getData().getSerializable("registerResponse");
        assertEquals(0, registered.statusCode);
        TAG_UAFV1_REG_ASSERTION assertion = new TAG_UAFV1_REG_ASSERTION();
        // Decodes the raw registration assertion bytes so the AAID, extension and attestation
        // signature can be checked one by one.
        assertion.parse(registered.assertion);
        assertEquals(aaid, assertion.uafv1Krd.aaid);
        assertEquals("encrypt", assertion.extension.id);
        assertNotNull(assertion.attestationBasicFull.signature);

        // Signs with the key handle just returned, so the signature must come from the key made by
        // the registration above.
        Message sign = run(screenClass, signCommand(index, null, registered.keyHandle).serialize(), "Auth");
        assertEquals(16, sign.what);
        SignResponse signed = (SignResponse) sign.getData().getSerializable("signResponse");
        assertEquals(0, signed.statusCode);
        // The 0x3E04 element is passed to verifies as tlv returns it, with no value() around it,
        // as the signed data, while value() of 0x2E06 is passed as the signature.
        byte[] auth = value(tlv(signed.assertion, 0x3E02));
        assertTrue(verifies("SHA256withRSA", storedPublicKey(user + aaid), tlv(auth, 0x3E04), value(tlv(auth, 0x2E06))));
    }

    @Test
    public void fingerActivityRegistersAndSigns() throws Exception {
        // Index 0 belongs to the Finger screens and 1 to the Sig screens, the same split that
        // index() derives.
        registerAndSign(FingerActivity.class, 0, "004D#0001");
    }

    @Test
    public void fingerNActivityRegistersAndSigns() throws Exception {
        registerAndSign(FingerNActivity.class, 0, "004D#0201");
    }

    @Test
    public void fingerOActivityRegistersAndSigns() throws Exception {
        registerAndSign(FingerOActivity.class, 0, "004D#0202");
    }

    @Test
    public void sigFingerActivityRegistersAndSigns() throws Exception {
        registerAndSign(SigFingerActivity.class, 1, "004D#1001");
    }

    @Test
    public void sigFingerNActivityRegistersAndSigns() throws Exception {
        registerAndSign(SigFingerNActivity.class, 1, "004D#1201");
    }

    @Test
    public void sigFingerOActivityRegistersAndSigns() throws Exception {
        registerAndSign(SigFingerOActivity.class, 1, "004D#1202");
    }

    // The six screens: a failed attestation answers with an error, listening goes on after a pause.
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(FingerActivity.class,
            FingerNActivity.class, FingerOActivity.class, SigFingerActivity.class, SigFingerNActivity.class,
            SigFingerOActivity.class);

    /**
     * Chooses by class-name prefix: SigFingerNActivity gives 1 and FingerOActivity gives 0.
     */
    private static int index(Class<? extends Activity> screenClass) {
        return screenClass.getSimpleName().startsWith("Sig") ? 1 : 0;
    }

    /** Starts the screen with another finger action; returns what it sent so far. */
    private List<Message> runWith(Class<? extends Activity> screenClass, byte[] command, String type,
            Consumer<ShadowFingerprintManager> action) throws Exception {
        // Clearing here keeps messages from the previous screen in a loop out of this run's
        // result.
        results.clear();
        // The handler is set through a static call, so each run installs a fresh one before its
        // screen starts.
        FIDOUISDK.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies the message, because the looper recycles the original once
                // handleMessage returns.
                results.add(Message.obtain(msg));
            }
        });
        // The returned list is results itself, so messages sent after this call still show up in
        // it, as the failed-match test relies on.
        startScreen(new Intent(app, screenClass).putExtra("fidoCmd", command).putExtra("type", type), action);
        return results;
    }

    @Test
    public void screensReportAFailedAttestationAsAnError() throws Exception {
        for (Class<? extends Activity> screenClass : SCREENS) {
            RegisterCommand cmd = registerCommand(index(screenClass), screenClass.getSimpleName(), "true");
            // With the extensions removed, each screen must answer with status 1 and no assertion
            // instead of a signed registration.
            cmd.extensions.clear();
            Message reg = run(screenClass, cmd.serialize(), "Reg");
            RegisterResponse response = (RegisterResponse) reg.getData().getSerializable("registerResponse");
            // The screen name is the assertion message, so a failure inside the loop shows which
            // screen broke.
            assertEquals(screenClass.getSimpleName(), 1, response.statusCode);
            assertNull(response.assertion);
        }
    }

    @Test
    public void screensListenAgainAfterPauseAndResume() throws Exception {
        for (Class<? extends Activity> screenClass : SCREENS) {
            byte[] cmd = registerCommand(index(screenClass), "paused" + screenClass.getSimpleName(), "true").serialize();
            // The pause and resume happen before the successful scan, so a status of 0 shows the
            // screen started listening again.
            Message reg = runWith(screenClass, cmd, "Reg", f -> {
                InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
                InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
                f.authenticationSucceeds();
            }).get(0);
            RegisterResponse response = (RegisterResponse) reg.getData().getSerializable("registerResponse");
            assertEquals(screenClass.getSimpleName(), 0, response.statusCode);
            TAG_UAFV1_REG_ASSERTION assertion = new TAG_UAFV1_REG_ASSERTION();
            assertion.parse(response.assertion);
            assertNotNull(assertion.attestationBasicFull.signature);
        }
    }

    @Test
    public void fingerScreensKeepListeningAfterAFailedMatchWithOneExtension() throws Exception {
        // The first three entries are the non-Sig screens.
        for (Class<? extends Activity> screenClass : SCREENS.subList(0, 3)) {
            SignCommand cmd = signCommand(0, null);
            // Dropping the second extension leaves exactly one.
            cmd.extensions.remove(1);
            // A failed match must send nothing yet, leaving the screen still waiting.
            assertTrue(runWith(screenClass, cmd.serialize(), "Auth", ShadowFingerprintManager::authenticationFails).isEmpty());
            // A second scan on the same screen then succeeds; the looper is idled so its message
            // reaches the handler.
            finger.authenticationSucceeds();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(16, results.get(0).what);
            // After the failed match followed by a success, the expected sign status is 2.
            assertEquals(2, ((SignResponse) results.get(0).getData().getSerializable("signResponse")).statusCode);
        }
    }

    @Test
    public void sigFingerScreensSignTheSignedDataWithTransactionContent() throws Exception {
        // In the same order as SCREENS entries 3 to 5.
        String[] aaids = {"004D#1001", "004D#1201", "004D#1202"};
        for (int i = 0; i < 3; i++) {
            Class<? extends Activity> screenClass = SCREENS.get(3 + i);
            String user = "tc" + screenClass.getSimpleName();
            // The "tc" prefix keeps these users apart from the ones registerAndSign makes on the
            // same screens.
            Message reg = run(screenClass, registerCommand(1, user, "false").serialize(), "Reg");
            String keyHandle = ((RegisterResponse) reg.getData().getSerializable("registerResponse")).keyHandle;
            // The transaction text is passed here where registerAndSign passes null.
            Message sign = run(screenClass, signCommand(1, "pay 10 CNY to shop", keyHandle).serialize(), "Auth");
            SignResponse signed = (SignResponse) sign.getData().getSerializable("signResponse");
            assertEquals(0, signed.statusCode);
            byte[] auth = value(tlv(signed.assertion, 0x3E02));
            assertTrue(user, verifies("SHA256withRSA", storedPublicKey(user + aaids[i]), tlv(auth, 0x3E04),
                    value(tlv(auth, 0x2E06))));
        }
    }
}
