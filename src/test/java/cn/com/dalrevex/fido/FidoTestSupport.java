/*
 * Gives the service tests a Robolectric device that has fingerprint hardware, one enrolled finger,
 * a secure keyguard and the fingerprint permission, and records the code of each error message the
 * UI SDK posts. runWithScreen runs a blocking job on a worker thread and passes the activity it
 * starts to startScreen. startScreen builds that activity, waits for the first error notice or for
 * the screen to finish, and then applies a finger action to the shadow manager. The notices list
 * is shared by the error handler and startScreen, which clears it for each screen. Static helpers
 * build register and sign commands with a fixed app ID and access token, cut top-level TLVs out of
 * responses, read public keys from the keystore and verify signatures.
 */
package cn.com.dalrevex.fido;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.com.dalrevex.fido.bean.authenticator.command.RegisterCommand;
import cn.com.dalrevex.fido.bean.authenticator.command.SignCommand;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_EXTENSION;
import cn.com.dalrevex.fido.ui.FIDOUISDK;

import com.idic.jinguo.standin.AndroidKeyStoreProvider;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowKeyguardManager;

import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** A device with an enrolled finger, the keystore stand-in, and a way to drive the fingerprint screens. */
public abstract class FidoTestSupport {
    protected Application app;
    protected ShadowFingerprintManager finger;
    /**
     * Holds the short found under "ERROR" in each message the SDK error handler receives; the
     * handler runs on the main looper, so entries show up as that looper is idled.
     */
    protected final List<Short> notices = new ArrayList<>();
    /**
     * The activity startScreen built most recently; tests reach its views and private fields
     * through it.
     */
    protected Activity screen;

    @Before
    public void setUpDevice() {
        // The provider must be installed before any test or service code looks up the
        // "AndroidKeyStore" keystore.
        AndroidKeyStoreProvider.install();
        app = RuntimeEnvironment.getApplication();
        // The fingerprint permission is granted by default; registerFailuresReturnTheirStatus
        // revokes it to get status 22.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        finger = Shadow.extract(app.getSystemService(FingerprintManager.class));
        // Hardware present and one enrolled finger; tests lower these values to reach the
        // no-hardware and no-finger statuses.
        finger.setIsHardwareDetected(true);
        finger.setDefaultFingerprints(1);
        ShadowKeyguardManager keyguard = Shadow.extract(app.getSystemService(KeyguardManager.class));
        keyguard.setIsKeyguardSecure(true);
        // The handler is bound to the main looper, so notices arrive only while that looper is
        // idled, as startScreen does while it waits.
        FIDOUISDK.setErrorCallback(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                notices.add(msg.getData().getShort("ERROR"));
            }
        });
    }

    /**
     * Runs the job on a worker thread, as a client must; when it opens a screen, starts it, waits until
     * it listens (the 23 notice) unless it closed at once, applies the finger action and idles until
     * the job returns.
     */
    protected <T> T runWithScreen(Callable<T> job, Consumer<ShadowFingerprintManager> action) throws Exception {
        // These atomic references carry the job's result or exception from the worker thread to
        // the test thread, which reads them only after the worker has ended.
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            try {
                result.set(job.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        worker.start();
        Intent intent;
        // Polls every 10 ms for an activity start. A worker that has already ended never opened a
        // screen, so the test fails and reports the job's exception, if there was one, as the
        // cause.
        while ((intent = shadowOf(app).getNextStartedActivity()) == null) {
            if (!worker.isAlive()) {
                throw new AssertionError("no screen opened", failure.get());
            }
            Thread.sleep(10);
        }
        startScreen(intent, action);
        // Each pass idles the main looper so the screen's callbacks and the SDK's messages run,
        // then joins the worker for up to 20 ms. The worker blocks until the screen answers, so
        // without this idling it would never return. The whole wait is capped at 20 seconds.
        for (long end = System.currentTimeMillis() + 20000; worker.isAlive(); worker.join(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the job did not return");
            }
        }
        // Rethrows the job's exception on the test thread, so the test fails with the real cause
        // instead of getting a null result.
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /** Starts the screen the intent names and, once it listens, applies the finger action. */
    protected void startScreen(Intent intent, Consumer<ShadowFingerprintManager> action) throws Exception {
        // Clearing first stops a notice from an earlier screen from being taken as this screen's
        // sign that it is listening.
        notices.clear();
        // Builds the class the intent's component names and passes the intent itself, so its
        // extras reach the activity; setup() takes the activity through creation to resumed.
        screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        // Waits up to 10 seconds, idling the looper, until the first notice arrives or the screen
        // has already finished.
        for (long end = System.currentTimeMillis() + 10000; notices.isEmpty() && !screen.isFinishing(); Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the screen did not start listening");
            }
        }
        // A screen that finished at once, for example with no enrolled finger, has no listener
        // left, so the action is skipped.
        if (!screen.isFinishing()) {
            action.accept(finger);
        }
        // Runs whatever the finger action queued, such as the screen's reaction to a match.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Uses the same app ID and access token as signCommand, so the sign and deregister tests find
     * keys made here. The challenge includes the user name. The csr value becomes the data of the
     * "encrypt" extension; tests pass "true" where they expect a CSR back.
     */
    protected static RegisterCommand registerCommand(int index, String user, String csr) {
        RegisterCommand cmd = new RegisterCommand();
        cmd.authenticatorIndex = (byte) index;
        cmd.appID = "https://localhost/app";
        cmd.finalChallenge = ("challenge of " + user).getBytes();
        cmd.userName = user;
        cmd.attestationType = 0x3E07;
        cmd.khAccessToken = "token";
        cmd.extensions.add(extension("encrypt", csr));
        return cmd;
    }

    /**
     * keyHandles may be empty; the service test's sign() adds the stored handles after this call.
     * The "p10" and "transaction" extensions are always "false".
     */
    protected static SignCommand signCommand(int index, String transaction, String... keyHandles) {
        SignCommand cmd = new SignCommand();
        cmd.authenticatorIndex = (byte) index;
        cmd.appID = "https://localhost/app";
        cmd.finalChallenge = "sign challenge".getBytes();
        cmd.transactionContent = transaction;
        cmd.khAccessToken = "token";
        cmd.keyHandles.addAll(Arrays.asList(keyHandles));
        cmd.extensions.add(extension("p10", "false"));
        cmd.extensions.add(extension("transaction", "false"));
        return cmd;
    }

    protected static TAG_EXTENSION extension(String id, String data) {
        TAG_EXTENSION ext = new TAG_EXTENSION();
        ext.id = id;
        ext.data = data;
        return ext;
    }

    /** The whole TLV (little-endian tag and length) with this tag at the top level of b, or null. */
    protected static byte[] tlv(byte[] b, int tag) {
        for (int i = 0; i + 4 <= b.length; ) {
            int len = (b[i + 2] & 0xFF) | (b[i + 3] & 0xFF) << 8;
            if (((b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8) == tag) {
                return Arrays.copyOfRange(b, i, i + 4 + len);
            }
            i += 4 + len;
        }
        return null;
    }

    /**
     * Drops the 4-byte tag and length header of a TLV that tlv() returned.
     */
    protected static byte[] value(byte[] tlv) {
        return Arrays.copyOfRange(tlv, 4, tlv.length);
    }

    /**
     * The service tests name aliases as the user name followed by the AAID, for example
     * "alice004D#0202".
     */
    protected static PublicKey storedPublicKey(String alias) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        return store.getCertificate(alias).getPublicKey();
    }

    /**
     * Checks the signature over exactly the bytes given. Callers pass whole TLVs, header included,
     * where the authenticator signs them that way.
     */
    protected static boolean verifies(String algorithm, PublicKey key, byte[] data, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance(algorithm);
        verifier.initVerify(key);
        verifier.update(data);
        return verifier.verify(signature);
    }
}
