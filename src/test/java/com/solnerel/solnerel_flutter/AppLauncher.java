package com.solnerel.solnerel_flutter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.Signature;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.idic.jinguo.standin.AndroidKeyStoreProvider;

import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowKeyguardManager;

/**
 * Not a test: starts the app under Robolectric as Android would and plays the Dart side and the
 * person at the device. Its name is outside surefire's includes, so the plain test command skips it.
 *   mvn -q test -Dtest=AppLauncher -Dapp.calls="liveBodyInit;pgyerUrl;fidoCheck=004D#0202"
 * Each call is a method, method=argument or method=@file (the argument read from a file).
 * -Dapp.finger=match|nomatch is what the person's finger does on a fingerprint screen (default match);
 * -Dapp.wait=seconds is how long a reply is awaited (default 20).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    /**
     * This must match the channel name the app registers on the Dart executor.
     */
    private static final String CHANNEL = "com.solnerel.cfca.MethodChannel";
    /** What a call's replies hold when the app answers that it has no such method. */
    static final String NOT_IMPLEMENTED = "(not implemented)";

    /** Activities the app started that are running, each with who waits for its result. */
    private final Map<ActivityController<? extends Activity>, ShadowActivity.IntentForResult> running = new LinkedHashMap<>();
    /**
     * For each running activity, this holds the activity that started it, or null for a start not
     * made for a result.
     */
    private final Map<ActivityController<? extends Activity>, Activity> callers = new LinkedHashMap<>();
    private ShadowFingerprintManager finger;
    /**
     * This is the fingerprint request last answered with success, so it is never touched twice.
     */
    private Object answered;
    /**
     * An identity set: the same Intent object is skipped the second time, but an equal, distinct
     * Intent is not.
     */
    private final Set<Intent> seen = Collections.newSetFromMap(new IdentityHashMap<>());

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installDevice(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("STARTED " + app.getClass().getName() + " with " + main.getClass().getName());
        long waitMillis = Long.getLong("app.wait", 20) * 1000;
        // Calls run in order; each waits for its reply or the time limit. Empty entries are
        // skipped.
        for (String entry : System.getProperty("app.calls", "").split(";")) {
            String method = entry.trim();
            if (method.isEmpty()) {
                continue;
            }
            Object argument = null;
            // Only the first '=' splits, so an argument may contain '='.
            int eq = method.indexOf('=');
            if (eq >= 0) {
                String value = method.substring(eq + 1);
                method = method.substring(0, eq);
                // "@path" reads the argument from a UTF-8 file, trimmed.
                argument = value.startsWith("@")
                        ? new String(Files.readAllBytes(Paths.get(value.substring(1))), StandardCharsets.UTF_8).trim()
                        : value;
            }
            call(main, method, argument, waitMillis);
        }
    }

    /** Sends one call as the Dart side does and plays Android until a reply comes or the time is up. */
    List<Object> call(MainActivity main, String method, Object argument, long waitMillis) throws Exception {
        List<Object> replies = new ArrayList<>();
        System.out.println("CALL " + method + (argument == null ? "" : " " + argument));
        main.getFlutterEngine().getDartExecutor().dispatch(CHANNEL, method, argument, into(replies, method));
        // The loop stops at the first reply or when the time is up. Each round runs the main
        // looper and started activities, then sleeps 20 ms so worker threads progress.
        for (long end = System.currentTimeMillis() + waitMillis; replies.isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedActivities(main.getApplication(), main);
            Thread.sleep(20);
        }
        if (replies.isEmpty()) {
            System.out.println("NO REPLY " + method + " within " + waitMillis / 1000 + " s");
        }
        return replies;
    }

    /** The Dart side's end of one call: each reply goes into replies and the log. */
    static MethodChannel.Result into(List<Object> replies, String method) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object reply) {
                replies.add(reply);
                System.out.println("REPLY " + method + ": " + reply);
            }

            @Override
            public void notImplemented() {
                // "Not implemented" counts as a reply, so the call stops waiting.
                success(NOT_IMPLEMENTED);
            }
        };
    }

    /**
     * What the platform has before the app runs: its keystore, the app's signing certificate (made
     * here, as this build is not signed), a fingerprint sensor with a finger.
     */
    void installDevice(Application app) throws Exception {
        // The provider must be installed before "AndroidKeyStore" is looked up.
        AndroidKeyStoreProvider.install();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        generator.initialize(new KeyGenParameterSpec.Builder("apk-signing", KeyProperties.PURPOSE_SIGN).build());
        generator.generateKeyPair();
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore must be loaded before entries can be read.
        keyStore.load(null);
        // The app sees the generated key's certificate as its signature.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(keyStore.getCertificate("apk-signing").getEncoded())};
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT, Manifest.permission.CAMERA);
        finger = Shadow.extract(app.getSystemService(FingerprintManager.class));
        // Hardware present, one enrolled fingerprint and a secure keyguard make fingerprint login
        // available.
        finger.setIsHardwareDetected(true);
        finger.setDefaultFingerprints(1);
        ShadowKeyguardManager keyguard = Shadow.extract(app.getSystemService(KeyguardManager.class));
        keyguard.setIsKeyguardSecure(true);
    }

    /** Starts what the app asked Android to start; a finished activity's result goes to its caller. */
    private void runStartedActivities(Application app, Activity main) throws Exception {
        // The main activity and every running one may start others for a result.
        List<Activity> callersNow = new ArrayList<>();
        callersNow.add(main);
        for (ActivityController<? extends Activity> controller : running.keySet()) {
            callersNow.add(controller.get());
        }
        List<Intent> forResults = new ArrayList<>();
        for (Activity caller : callersNow) {
            ShadowActivity.IntentForResult forResult = shadowOf(caller).getNextStartedActivityForResult();
            if (forResult != null) {
                // These are kept so the same start is not run again from the application's list.
                forResults.add(forResult.intent);
                start(forResult, caller);
            }
        }
        // the same start shows in the application's list too
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            // filterEquals compares action, data, type, class and categories but not extras.
            if (forResults.stream().noneMatch(started::filterEquals)) {
                // Request code -1 marks a start not made for a result, so no result goes back.
                start(new ShadowActivity.IntentForResult(started, -1, null), null);
            }
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(running.keySet())) {
            Activity activity = controller.get();
            if (activity.isFinishing()) {
                ShadowActivity.IntentForResult request = running.remove(controller);
                Activity caller = callers.remove(controller);
                controller.pause().stop().destroy();
                System.out.println("FINISHED " + activity.getClass().getName() + " result " + shadowOf(activity).getResultCode());
                // Only a caller that asked with a non-negative request code gets the result.
                if (caller != null && request.requestCode >= 0) {
                    shadowOf(caller).receiveResult(request.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
            } else {
                // Each round, every unfinished activity gives the sensor a chance to answer a new
                // request.
                touchSensor();
            }
        }
    }

    private void start(ShadowActivity.IntentForResult request, Activity caller) throws Exception {
        Intent intent = request.intent;
        if (!seen.add(intent)) {
            return; // the app's starts come from worker threads too: one may be listed twice
        }
        // Intents with no component are only logged, never run.
        if (intent.getComponent() == null) {
            System.out.println("SYSTEM " + intent);
            return;
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("ACTIVITY " + cls.getName());
        // Any request pending now is treated as answered, so only a request made after this
        // activity starts gets a touch.
        answered = pendingRequest();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        running.put(controller, request);
        callers.put(controller, caller);
    }

    /**
     * The person touches the sensor once a new fingerprint request listens (the shadow keeps the
     * last request, answered or not, so an older one is passed over).
     */
    private void touchSensor() throws Exception {
        Object listening = pendingRequest();
        if (listening == null || listening == answered) {
            return;
        }
        // On "nomatch", answered is left unchanged, so the same request fails again every round.
        if ("nomatch".equals(System.getProperty("app.finger"))) {
            finger.authenticationFails();
        } else {
            finger.authenticationSucceeds();
            answered = listening;
        }
    }

    private Object pendingRequest() throws Exception {
        // This reads a private field of the Robolectric shadow; the name must match that field.
        Field field = ShadowFingerprintManager.class.getDeclaredField("pendingCallback");
        field.setAccessible(true);
        return field.get(finger);
    }
}
