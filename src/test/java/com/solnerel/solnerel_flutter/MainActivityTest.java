/*
 * Robolectric tests that drive MainActivity's Flutter method channel. Each test dispatches
 * messages straight into the engine's Dart executor, collects the replies into lists, and then
 * checks both the replies and what each call left behind: activities started for a result, FIDO
 * SDK state, intents, patch files, privacy switches and cleared user data. Every test method gets
 * a freshly set-up activity. Process-wide state (the FIDO SDK singleton and GlobalConfiguration,
 * the patch-dir system property, the Flutter loader's AOT library name) is reset by fidoHost or
 * tearDown. Work that finishes on other threads is awaited by polling with short sleeps.
 */
package com.solnerel.solnerel_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.util.Base64;

import cn.com.dalrevex.fido.FidoSDK;
import cn.com.dalrevex.fido.common.GlobalConfiguration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalvavex.sdk.live.widget.LiveActivity;
import com.yl.lib.sentry.hook.PrivacySentry;

import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.FlutterInjector;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String CHANNEL = "com.solnerel.cfca.MethodChannel";

    /**
     * Kept so a test can recreate the activity and check how a pending call is treated afterwards.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Default sink for call(); JUnit makes a new instance per test method, so it starts empty each
     * test and its order is the order replies arrived.
     */
    private final List<Object> replies = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() runs the activity through create, start and resume, so the Flutter engine used
        // by call() already exists.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        // Undoes installSophixLandsPatchesThatTheNextStartUses: without it, later tests would
        // start with the patch directory set and the loader still pointing at the landed patch
        // file.
        System.clearProperty("sophix.patch.dir");
        setAotLibrary("libapp.so");
    }

    private void call(String method, Object arguments) {
        call(method, arguments, replies);
    }

    private void call(String method, Object arguments, List<Object> into) {
        // The assertion requires that some handler accepted the message on CHANNEL; the reply
        // callback from AppLauncher.into is what fills the list the tests read. Idling the main
        // looper afterwards runs queued work before call() returns, so synchronous replies are
        // already in the list.
        assertTrue(activity.getFlutterEngine().getDartExecutor().dispatch(CHANNEL, method, arguments, AppLauncher.into(into, method)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveBodyRepliesEmptyWhenTheLicenceIsRefusedAndBase64OnCodeOne() {
        call("liveBody", null);
        // The call is expected to start LiveActivity for a result with request code 0.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LiveActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(0, started.requestCode);
        // LiveActivity is created from the very intent MainActivity sent; here it finishes by
        // itself, and its result code and intent are fed back to MainActivity.
        LiveActivity live = Robolectric.buildActivity(LiveActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(live.isFinishing());
        shadowOf(activity).receiveResult(started.intent, shadowOf(live).getResultCode(), shadowOf(live).getResultIntent());
        assertEquals(Arrays.asList(""), replies);

        call("liveBody", null);
        started = shadowOf(activity).getNextStartedActivityForResult();
        // Result code 1 with a "data" byte array is answered with the bytes in Base64 without line
        // breaks, e.g. {1, 2, 3} gives "AQID"; it is index 1 because the first call already put ""
        // at index 0.
        shadowOf(activity).receiveResult(started.intent, 1, new Intent().putExtra("data", new byte[] {1, 2, 3}));
        assertEquals(Base64.encodeToString(new byte[] {1, 2, 3}, Base64.NO_WRAP), replies.get(1));
    }

    @Test
    public void pendingRepliesGoToTheirOwnCallsAndARecreatedScreenHasNone() throws Exception {
        // Three calls overlap: liveBody waits on an activity result, fidoCheck answers later, and
        // liveBodyInit answers at once into replies. Each list must get exactly its own call's
        // answer.
        fidoHost();
        List<Object> live = new ArrayList<>();
        List<Object> fido = new ArrayList<>();
        call("liveBody", null, live);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        call("fidoCheck", "004D#0202", fido);
        call("liveBodyInit", null);
        // Result code 0 with no intent must answer only the pending liveBody call, with "".
        shadowOf(activity).receiveResult(started.intent, 0, null);
        // Polls for up to 400 × 50 ms = 20 s, idling the main looper each round so a reply queued
        // there is delivered.
        for (int i = 0; i < 400 && fido.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(Arrays.asList(""), replies);
        assertEquals(Arrays.asList(""), live);
        assertEquals(1, fido.size());
        assertEquals(1, ((Map<?, ?>) fido.get(0)).get("state"));

        // The screen is recreated while the live-body activity is open: its result has no call to answer.
        call("liveBody", null, live);
        // recreate() gives a new MainActivity instance, while a liveBody call from the old one is
        // still open.
        MainActivity recreated = controller.recreate().get();
        shadowOf(recreated).callOnActivityResult(0, 1, new Intent().putExtra("data", new byte[] {1}));
        // Still one reply: the new instance drops the result instead of answering the call made on
        // the old one.
        assertEquals(1, live.size());
    }

    /** The device and a fresh FIDO SDK: the SDK and its configuration are process-wide. */
    private AppLauncher fidoHost() throws Exception {
        // FidoSDK keeps a static "instance"; clearing it through reflection forces the next use to
        // build a new SDK, and discovery state is reset so a test can see it finish again.
        Field instance = FidoSDK.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        GlobalConfiguration.discoverFinish = false;
        GlobalConfiguration.authenticators = null;
        AppLauncher host = new AppLauncher();
        host.installDevice(RuntimeEnvironment.getApplication());
        return host;
    }

    @Test
    public void fidoInitStartsTheSdkAndReplies() throws Exception {
        fidoHost();
        call("fidoInit", null);
        // Polls for up to 200 × 50 ms = 10 s, because discovery sets discoverFinish later than the
        // call itself returns.
        for (int i = 0; i < 200 && !GlobalConfiguration.discoverFinish; i++) {
            Thread.sleep(50);
        }
        assertTrue(GlobalConfiguration.discoverFinish);
        assertFalse(GlobalConfiguration.authenticators.isEmpty());
        assertEquals(Arrays.asList((Object) null), replies);
    }

    @Test
    public void fidoCheckTellsWhetherAnAuthenticatorFits() throws Exception {
        AppLauncher host = fidoHost();
        // The first reply of a fidoCheck call. The aaid accepted here gives state 1 and code 0; an
        // unmatched one gives state 0 and code 5.
        Map<?, ?> fits = (Map<?, ?>) host.call(activity, "fidoCheck", "004D#0202", 20000).get(0);
        assertEquals("004D#0202", fits.get("type"));
        assertEquals(1, fits.get("state"));
        assertEquals(0, fits.get("code"));
        Map<?, ?> none = (Map<?, ?>) host.call(activity, "fidoCheck", "FFFF#0000", 20000).get(0);
        assertEquals(0, none.get("state"));
        assertEquals(5, none.get("code"));
    }

    @Test
    public void fidoConnectRegistersAfterTheFingerAndRefusesMalformedMessages() throws Exception {
        AppLauncher host = fidoHost();
        // A FIDO UAF registration request: an array with one message whose policy accepts only
        // aaid 004D#0202.
        String request = "[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"Reg\",\"appID\":\"\",\"serverData\":\"sd\","
                + "\"exts\":[{\"id\":\"cert\",\"data\":\"false\"}]},"
                + "\"challenge\":\"Y2hhbGxlbmdl\",\"username\":\"alice\","
                + "\"policy\":{\"accepted\":[[{\"aaid\":[\"004D#0202\"]}]]}}]";
        Map<?, ?> reply = (Map<?, ?>) host.call(activity, "fidoConnect", request, 30000).get(0);
        assertEquals(1, reply.get("state"));
        JSONObject response = JSON.parseArray((String) reply.get("fidoData")).getJSONObject(0);
        assertEquals("Reg", response.getJSONObject("header").getString("op"));
        // fcParams is Base64url-encoded, and once decoded it must contain the challenge sent in
        // the request.
        assertTrue(new String(Base64.decode(response.getString("fcParams"), Base64.URL_SAFE)).contains("Y2hhbGxlbmdl"));
        assertFalse(response.getJSONArray("assertions").isEmpty());

        Map<?, ?> malformed = (Map<?, ?>) host.call(activity, "fidoConnect", "not a message", 20000).get(0);
        assertEquals(0, malformed.get("state"));
        // The code is compared as a Short: assertEquals on objects would fail against an Integer
        // 6, so the boxed type of this reply matters.
        assertEquals((short) 6, malformed.get("code"));
    }

    @Test
    public void liveBodyInitAndPgyerUrlReplyAndAnUnknownMethodIsNotImplemented() {
        call("liveBodyInit", null);
        call("pgyerUrl", null);
        call("unknown", null);
        // The unknown method gets the AppLauncher.NOT_IMPLEMENTED marker in reply order, after the
        // two real answers.
        assertEquals(Arrays.asList("", "https://www.pgyer.com/apiv2/app/check", AppLauncher.NOT_IMPLEMENTED), replies);
    }

    @Test
    public void installApkOpensThePackageInstallerOnAContentUri() throws Exception {
        // A one-byte file in the app's files directory is enough, since only the intent built for
        // it is checked.
        File apk = new File(activity.getFilesDir(), "update.apk");
        Files.write(apk.toPath(), new byte[] {1});
        call("installApk", apk.getAbsolutePath());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.idic.jinguo.fileProvider", view.getData().getAuthority());
        // The installer may read the content URI only because the read-permission flag is set on
        // the intent.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(Arrays.asList((Object) null), replies);
    }

    @Test
    public void installSophixLandsPatchesThatTheNextStartUses() throws Exception {
        // Before any patch exists, the engine starts with the default AOT library name.
        assertTrue(Arrays.asList(activity.getFlutterEngine().getShellArgs()).contains("--aot-shared-library-name=libapp.so"));
        // Patches are read from numbered subfolders of the directory named by the sophix.patch.dir
        // property, each holding a libapp.so.
        File source = Files.createTempDirectory("patches").toFile();
        new File(source, "1").mkdirs();
        Files.write(new File(source, "1/libapp.so").toPath(), new byte[] {7});
        System.setProperty("sophix.patch.dir", source.getAbsolutePath());

        call("installSophix", null);
        assertEquals(Arrays.asList((Object) null), replies);
        File landed = new File(activity.getFilesDir(), "sophix/1/libapp.so");
        // Copying happens off the test thread, so the test waits for the file under
        // files/sophix/1.
        waitFor(landed);
        new File(source, "2").mkdirs();
        Files.write(new File(source, "2/libapp.so").toPath(), new byte[] {8});
        // Moving the main looper's clock forward 15 minutes runs the scheduled work that lands
        // patch 2.
        shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.MINUTES);
        File second = new File(activity.getFilesDir(), "sophix/2/libapp.so");
        waitFor(second);
        // Makes patch 2 strictly newer by modification time, since both copies can carry the same
        // timestamp; the next start is expected to pick the newest.
        assertTrue(second.setLastModified(landed.lastModified() + 1000));

        // The next start: the application's onCreate hands the newest patch to the loader.
        RuntimeEnvironment.getApplication().onCreate();
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Arrays.asList(next.getFlutterEngine().getShellArgs())
                .contains("--aot-shared-library-name=" + second.getAbsolutePath()));
    }

    /**
     * Waits for up to 100 × 50 ms = 5 s, then fails with the file's path in the message.
     */
    private static void waitFor(File file) throws InterruptedException {
        for (int i = 0; i < 100 && !file.isFile(); i++) {
            Thread.sleep(50);
        }
        assertTrue(file + " landed", file.isFile());
    }

    /**
     * The FlutterLoader from FlutterInjector is process-wide; its private
     * flutterApplicationInfo.aotSharedLibraryName is rewritten through reflection because it
     * otherwise keeps the value an earlier start chose.
     */
    private static void setAotLibrary(String name) throws Exception {
        FlutterLoader loader = FlutterInjector.instance().flutterLoader();
        Field info = FlutterLoader.class.getDeclaredField("flutterApplicationInfo");
        info.setAccessible(true);
        Object value = info.get(loader);
        Field aot = value.getClass().getDeclaredField("aotSharedLibraryName");
        aot.setAccessible(true);
        aot.set(value, name);
    }

    @Test
    public void initTransformEndsVisitorModeAndAllowsClipboardReads() {
        // With visitor mode switched on, the proxy withholds the light sensor even though one is
        // registered. After initTransform the mode is off, clipboard reads are enabled and the
        // sensor is returned.
        PrivacySentry.Privacy.getBuilder().configVisitorModel(true);
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        assertNull(PrivacyProxyResolver.Proxy.getDefaultSensor(sensors, Sensor.TYPE_LIGHT));
        call("initTransform", null);
        assertFalse(PrivacySentry.Privacy.getBuilder().isVisitorModel());
        assertTrue(PrivacySentry.Privacy.getBuilder().isEnableReadClipBoard());
        assertNotNull(PrivacyProxyResolver.Proxy.getDefaultSensor(sensors, Sensor.TYPE_LIGHT));
        assertEquals(Arrays.asList((Object) null), replies);
    }

    @Test
    public void clearDataClearsTheAppsData() {
        call("clearData", null);
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // The ActivityManager shadow records that clearApplicationUserData was called.
        assertTrue(shadowOf(manager).isApplicationUserDataCleared());
        assertEquals(Arrays.asList((Object) null), replies);
    }
}
