/*
 * Drives FidoSDK end to end under Robolectric. Each test sends a UAF protocol message built as
 * JSON text, then pump() runs the main looper, opens each started screen and answers it from a
 * queue until the ok or err handler leaves a reply. setUp clears the SDK singleton and the
 * discovery globals so every test starts with a fresh instance. It also gives the app a fixed
 * signing certificate and fingerprint hardware, and computes the facet ID the SDK should derive
 * from that certificate. Both handlers write to one shared list: err replies are Short codes, and
 * pump leaves 23 and 30 in the list as notices while it waits for a final reply.
 */
package cn.com.dalrevex.fido;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_UAFV1_REG_ASSERTION;
import cn.com.dalrevex.fido.bean.model.AuthenticatorInfo;
import cn.com.dalrevex.fido.bean.uafclient.DiscoveryData;
import cn.com.dalrevex.fido.bean.uafclient.OperationType;
import cn.com.dalrevex.fido.bean.uafclient.UAFMessage;
import cn.com.dalrevex.fido.bean.uafclient.UafClientConfig;
import cn.com.dalrevex.fido.common.GlobalConfiguration;
import cn.com.dalrevex.fido.storage.FidoStorage;
import cn.com.dalrevex.fido.ui.FIDOUISDK;
import cn.com.dalrevex.fido.ui.selection.AuthenticatorSelectionActivity;
import cn.com.dalrevex.fido.ui.selection.UserSelectionActivity;
import cn.com.dalrevex.fido.util.CodecUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.idic.jinguo.standin.AndroidKeyStoreProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/** The UAF client jobs through FidoSDK as MainActivity calls it; screens are answered by pump(). */
@RunWith(RobolectricTestRunner.class)
public class FidoSDKTest {
    /**
     * Sent in every request; the registration test checks that it comes back unchanged inside
     * fcParams.
     */
    private static final String CHALLENGE = "Y2hhbGxlbmdlLTEyMw";
    /**
     * A policy that accepts one authenticator by aaid, written with single quotes that request()
     * turns into double quotes.
     */
    private static final String FINGER = "[[{'aaid':['004D#0202']}]]";
    private final List<Object> replies = new ArrayList<>();
    /**
     * Stores msg.obj, which is a UAFMessage for operations and DiscoveryData for discover.
     */
    private final Handler ok = new Handler(Looper.getMainLooper()) {
        @Override public void handleMessage(Message msg) { replies.add(msg.obj); }
    };
    /**
     * Stores the ERROR short from the message's bundle, so tests compare codes as (short) values.
     */
    private final Handler err = new Handler(Looper.getMainLooper()) {
        @Override public void handleMessage(Message msg) { replies.add(msg.getData().getShort("ERROR")); }
    };
    private Application app;
    private Activity activity;
    private String facetId;
    /**
     * The userList extra of the last selection screen pump opened, read by the user-choice test.
     */
    private List<String> shownUsers;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        // Nulls the private static instance so that getInstance builds a new SDK per test and runs
        // discovery again.
        Field instance = FidoSDK.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Clears the values discovery fills in, so the init test can wait for discoverFinish to
        // turn true.
        GlobalConfiguration.discoverFinish = false;
        GlobalConfiguration.authenticators = null;
        app = RuntimeEnvironment.getApplication();
        // One enrolled fingerprint, detected hardware and a secure lock screen make the
        // fingerprint authenticator usable.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        fingerprints().setIsHardwareDetected(true);
        fingerprints().setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        byte[] cert = {1, 2, 3, 4};
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(cert)};
        // The facet ID is the unpadded, unwrapped Base64 of the SHA-1 of the certificate bytes; a
        // 20-byte digest gives 27 characters.
        facetId = "android:apk-key-hash:" + Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(cert),
                Base64.NO_WRAP | Base64.NO_PADDING);
        // A host activity used by getInstance and as the target of started-for-result intents.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static String request(String op, String appID, String accepted, String more) {
        // more is appended inside the object after policy, so callers start it with a comma. Every
        // apostrophe becomes a double quote, so values can't contain one. request("Auth", "",
        // FINGER, "") yields
        // [{"header":{...,"op":"Auth","appID":"",...},"challenge":...,"policy":{"accepted":[[{"aaid":["004D#0202"]}]]}}].
        return ("[{'header':{'upv':{'major':1,'minor':0},'op':'" + op + "','appID':'" + appID + "','serverData':'sd',"
                + "'exts':[{'id':'cert','data':'false'},{'id':'hint','data':'transaction'}]},'challenge':'" + CHALLENGE
                + "','policy':{'accepted':" + accepted + "}" + more + "}]").replace('\'', '"');
    }

    private static String reg(String accepted, String user) {
        // A registration with an empty appID and the username placed after the policy.
        return request("Reg", "", accepted, ",'username':'" + user + "'");
    }

    /** Sends the message as MainActivity does and answers screens: "ok"/"fail"/"cancel" touch the finger, a number picks a row (-1 back). */
    private Object run(String json, Object... answers) throws Exception {
        UAFMessage message = new UAFMessage();
        message.uafProtocolMessage = json;
        FidoSDK.getInstance(activity).processUAFOperation(message, ok, err);
        return pump(answers);
    }

    private Object pump(Object... answers) throws Exception {
        // Answers are consumed in the order screens appear: an Integer for each selection screen
        // and a String for each fingerprint touch. A missing or mistyped answer fails the test
        // with an exception.
        Deque<Object> todo = new ArrayDeque<>(Arrays.asList(answers));
        Activity finger = null;
        long listening = 0;
        // Up to 3000 rounds of about 10 ms each, so roughly 30 seconds before giving up.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object r : replies) {
                // Anything other than the notice codes 23 and 30 counts as the final reply; the
                // notices stay in the list for later checks.
                if (!(r instanceof Short) || ((Short) r != 23 && (Short) r != 30)) {
                    // Returning straight after the removal means the loop never reaches the next
                    // step of the modified list's iterator.
                    replies.remove(r);
                    return r;
                }
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                // The screen is built from the started intent, so it gets the extras the SDK put
                // there.
                Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                if (screen instanceof AuthenticatorSelectionActivity || screen instanceof UserSelectionActivity) {
                    shownUsers = next.getStringArrayListExtra("userList");
                    int pick = (Integer) todo.poll();
                    if (pick < 0) {
                        screen.onBackPressed();
                    } else {
                        ((AdapterView.OnItemClickListener) screen).onItemClick(null, null, pick, pick);
                    }
                } else {
                    finger = screen;
                    // Counts the 23s already present, so a 23 left over from an earlier run
                    // doesn't trigger a touch before this screen listens.
                    listening = replies.stream().filter(r -> r.equals((short) 23)).count();
                }
            } else if (finger != null && replies.stream().filter(r -> r.equals((short) 23)).count() > listening) {
                // the screen listens (it reports 23 once it does): touch the sensor
                String touch = (String) todo.poll();
                if (touch.equals("cancel")) {
                    finger.findViewById(finger.getResources().getIdentifier("btn_cancel", "id", app.getPackageName())).performClick();
                } else if (touch.equals("fail")) {
                    // continue keeps finger set and skips the sleep, and the count is still above
                    // the baseline, so the next answer (for example, "ok") is applied in the very
                    // next round.
                    fingerprints().authenticationFails();
                    continue;
                } else {
                    fingerprints().authenticationSucceeds();
                }
                // Cleared so the screen is touched only once after a success or a cancel.
                finger = null;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply");
    }

    private ShadowFingerprintManager fingerprints() {
        return Shadow.extract(app.getSystemService(FingerprintManager.class));
    }

    private JSONObject response(Object reply) {
        // An error code fails here with the code in the message; otherwise the first element of
        // the reply array is parsed.
        assertTrue(String.valueOf(reply), reply instanceof UAFMessage);
        return JSON.parseArray(((UAFMessage) reply).uafProtocolMessage).getJSONObject(0);
    }

    private static byte[] assertion(JSONObject response) {
        // Decodes the first assertion as URL-safe Base64.
        return Base64.decode(response.getJSONArray("assertions").getJSONObject(0).getString("assertion"), Base64.URL_SAFE);
    }

    private static boolean contains(byte[] data, byte[] part) {
        // ISO-8859-1 maps each byte to exactly one char, so a substring search finds the byte
        // sequence.
        return new String(data, StandardCharsets.ISO_8859_1).contains(new String(part, StandardCharsets.ISO_8859_1));
    }

    private List<JSONObject> keys() {
        // The key handles stored for this app's facet ID; the 0 is passed through as it stands.
        return new FidoStorage(app).findKeyHandles(0, facetId);
    }

    private DiscoveryData discover(String type) throws Exception {
        // An empty type asks for every authenticator.
        FidoSDK.getInstance(activity).discover(type, ok, err);
        return (DiscoveryData) pump();
    }

    @Test
    public void initLoadsTheLocalAuthenticatorsInTheBackground() throws Exception {
        FidoSDK sdk = FidoSDK.getInstance(activity);
        assertSame(sdk, FidoSDK.getInstance(activity));
        // Waits up to about 5 seconds for the background discovery that getInstance starts.
        for (int i = 0; i < 500 && !GlobalConfiguration.discoverFinish; i++) {
            Thread.sleep(10);
        }
        assertTrue(GlobalConfiguration.discoverFinish);
        assertEquals(2, GlobalConfiguration.authenticators.size());
        assertEquals("004D#0202", GlobalConfiguration.authenticators.get(0).aaid);
        // The serial number is expected to be 64 characters long.
        assertEquals(64, GlobalConfiguration.SERI_NUM.length());
    }

    @Test
    public void discoverListsTheAuthenticatorsOfTheType() throws Exception {
        // An empty type lists both local authenticators, a known aaid lists one, and an unknown
        // aaid lists none.
        assertEquals(2, discover("").availableAuthenticators.size());
        DiscoveryData one = discover("004D#1202");
        assertEquals(1, one.availableAuthenticators.size());
        assertEquals("004D#1202", one.availableAuthenticators.get(0).aaid);
        assertEquals(0, discover("FFFF#0001").availableAuthenticators.size());
    }

    @Test
    public void registerAnswersWithTheAuthenticatorsAssertion() throws Exception {
        // The "ok" answers the fingerprint screen.
        JSONObject response = response(run(reg(FINGER, "alice"), "ok"));
        assertEquals("Reg", response.getJSONObject("header").getString("op"));
        String fcParams = response.getString("fcParams");
        // fcParams is URL-safe Base64 of a JSON object.
        JSONObject fc = JSON.parseObject(new String(Base64.decode(fcParams, Base64.URL_SAFE)));
        // With an empty appID in the request, the appID in fcParams equals the facet ID.
        assertEquals(facetId, fc.getString("appID"));
        assertEquals(CHALLENGE, fc.getString("challenge"));
        assertEquals(facetId, fc.getString("facetID"));
        TAG_UAFV1_REG_ASSERTION assertion = new TAG_UAFV1_REG_ASSERTION();
        assertion.parse(assertion(response));
        assertEquals("004D#0202", assertion.uafv1Krd.aaid);
        // The final challenge is the SHA-256 of the fcParams text exactly as sent, not of its
        // decoded bytes.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(fcParams.getBytes()), assertion.uafv1Krd.finalChallenge);
        assertEquals(1, keys().size());
    }

    @Test
    public void authenticateSignsForTheRegisteredKeyAndTheTransaction() throws Exception {
        response(run(reg(FINGER, "alice"), "ok"));
        String keyID = keys().get(0).getString("keyID");
        String accepted = "[[{'aaid':['004D#0202'],'keyIDs':['" + keyID + "_01_01']}]]";
        JSONObject response = response(run(request("Auth", "", accepted, ""), "ok"));
        assertEquals("Auth", response.getJSONObject("header").getString("op"));
        byte[] assertion = assertion(response);
        // The tag is read little-endian from the first two bytes: 0x02 followed by 0x3E gives
        // 0x3E02.
        assertEquals(0x3E02, (assertion[0] & 0xFF) | (assertion[1] & 0xFF) << 8);
        // The raw bytes of the stored key ID appear somewhere inside the assertion.
        assertTrue(contains(assertion, Base64.decode(keyID, Base64.URL_SAFE)));

        String content = "cGF5IDEwMCB0byBib2I";
        response = response(run(request("Auth", "", accepted,
                ",'transaction':[{'contentType':'text/plain','content':'" + content + "'}]"), "ok"));
        // The transaction is hashed over its Base64 text as given, not over the decoded content.
        assertTrue(contains(assertion(response), MessageDigest.getInstance("SHA-256").digest(content.getBytes())));
    }

    @Test
    public void deregisterRemovesTheKey() throws Exception {
        response(run(reg(FINGER, "alice"), "ok"));
        String keyID = keys().get(0).getString("keyID");
        Object reply = run(request("Dereg", "", FINGER, ",'authenticators':[{'aaid':'004D#0202','keyID':'" + keyID + "'}]"));
        // Deregistration answers with this fixed text instead of a protocol message.
        assertEquals("解绑成功", ((UAFMessage) reply).uafProtocolMessage);
        assertEquals(0, keys().size());
    }

    @Test
    public void theChosenAuthenticatorAndUserAreUsed() throws Exception {
        String both = "[[{'aaid':['004D#0202']}],[{'aaid':['004D#1202']}]]";
        // Two accepted authenticators bring up the selection screen; backing out with -1 gives
        // code 3.
        assertEquals((short) 3, run(reg(both, "alice"), -1));
        TAG_UAFV1_REG_ASSERTION chosen = new TAG_UAFV1_REG_ASSERTION();
        // Row 1 picks the second authenticator listed in the policy.
        chosen.parse(assertion(response(run(reg(both, "alice"), 1, "ok"))));
        assertEquals("004D#1202", chosen.uafv1Krd.aaid);

        response(run(reg(FINGER, "alice"), "ok"));
        response(run(reg(FINGER, "bob"), "ok"));
        // The answers run in the order the screens appear: a fingerprint touch, then row 1 on the
        // user list, then a second touch.
        byte[] assertion = assertion(response(run(request("Auth", "", FINGER, ""), "ok", 1, "ok")));
        for (JSONObject key : keys()) {
            // Only the key whose user was shown second may appear in the assertion; every other
            // key must be absent.
            boolean picked = key.getString("userName").equals(shownUsers.get(1));
            assertEquals(picked, contains(assertion, Base64.decode(key.getString("keyID"), Base64.URL_SAFE)));
        }
    }

    @Test
    public void errorsReachTheErrorHandler() throws Exception {
        // Text that isn't a UAF message gives 6, an unknown aaid gives 5 and a cancelled
        // fingerprint screen gives 3.
        assertEquals((short) 6, run("not a message"));
        assertEquals((short) 5, run(reg("[[{'aaid':['FFFF#0001']}]]", "alice")));
        assertEquals((short) 3, run(reg(FINGER, "alice"), "cancel"));
        // A failed touch followed by a good one still registers, and the fingerprint screen's 23
        // notice is left in replies.
        response(run(reg(FINGER, "alice"), "fail", "ok"));
        assertTrue(replies.contains((short) 23));

        // Port 0 takes any free port. list is a one-element array so the handler can serve a
        // different body for each request.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        final String[] list = {"{'trustedFacets':[{'version':{'major':1,'minor':0},'ids':['android:apk-key-hash:other']}]}"};
        server.createContext("/facets", exchange -> {
            byte[] body = list[0].replace('\'', '"').getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String appID = "http://localhost:" + server.getAddress().getPort() + "/facets";
            // A trusted-facet list that lacks this app's facet ID gives 7.
            assertEquals((short) 7, run(request("Reg", appID, FINGER, ",'username':'alice'")));
            // an escaped list that names this app passes the facet check and goes on to the policy
            list[0] = "{'trustedFacets':[{'version':{'major':1,'minor':0},'ids':['https:\\/\\/example.com','" + facetId + "']}]}";
            assertEquals((short) 5, run(request("Reg", appID, "[[{'aaid':['FFFF#0001']}]]", ",'username':'alice'")));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aThirdPartyClientAnswersThroughTheFragment() throws Exception {
        ResolveInfo client = new ResolveInfo();
        client.activityInfo = new ActivityInfo();
        client.activityInfo.packageName = "org.example.uaf";
        client.activityInfo.name = "org.example.uaf.Client";
        client.activityInfo.applicationInfo = new ApplicationInfo();
        client.activityInfo.applicationInfo.packageName = "org.example.uaf";
        // Makes an activity resolvable for the FIDO operation intent, so the SDK finds and uses a
        // third-party client.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("org.fidoalliance.intent.FIDO_OPERATION")
                .setType("application/fido.uaf_client+json"), client);
        FidoSDK.getInstance(activity);
        // getInstance immediately starts a DISCOVER request for a result.
        ShadowActivity.IntentForResult discover = awaitForResult();
        assertEquals("DISCOVER", discover.intent.getStringExtra("UAFIntentType"));
        // The client's answer: RESULT_OK, errorCode 0 and a discovery list holding one external
        // authenticator.
        shadowOf(activity).receiveResult(discover.intent, Activity.RESULT_OK, new Intent().putExtra("errorCode", (short) 0)
                .putExtra("discoveryData", "{\"availableAuthenticators\":[{\"aaid\":\"ABCD#0001\",\"title\":\"ext\"}]}"));
        assertEquals("ABCD#0001", discover("ABCD#0001").availableAuthenticators.get(0).aaid);

        UAFMessage message = new UAFMessage();
        message.uafProtocolMessage = reg("[[{'aaid':['ABCD#0001']}]]", "alice_01");
        FidoSDK.getInstance(activity).processUAFOperation(message, ok, err);
        ShadowActivity.IntentForResult operation = awaitForResult();
        assertEquals("UAF_OPERATION", operation.intent.getStringExtra("UAFIntentType"));
        // The operation goes to the client with the username inside the message extra.
        assertTrue(operation.intent.getStringExtra("message").contains("alice_01"));
        String answer = "[{\"header\":{\"op\":\"Reg\"},\"fcParams\":\"fc\",\"assertions\":[{\"assertionScheme\":\"UAFV1TLV\","
                + "\"assertion\":\"" + Base64.encodeToString(new TAG_UAFV1_REG_ASSERTION().serialize(), Base64.URL_SAFE | Base64.NO_WRAP) + "\"}]}]";
        JSONObject result = new JSONObject();
        result.put("uafProtocolMessage", answer);
        shadowOf(activity).receiveResult(operation.intent, Activity.RESULT_OK, new Intent().putExtra("errorCode", (short) 0)
                .putExtra("message", result.toJSONString()));
        assertEquals("fc", response(pump()).getString("fcParams"));
        // The 30 notice is reported along the way.
        assertTrue(replies.contains((short) 30));
    }

    @Test
    public void theFragmentReportsWhatWentWrongWithTheThirdPartyClient() throws Exception {
        // an answer that holds no response is an error, not a success without a message
        Intent empty = new Intent().putExtra("errorCode", (short) 0).putExtra("message", "");
        // An answer for request code 2 whose message is empty gives 255, for both Reg and Auth.
        for (OperationType op : new OperationType[]{OperationType.Reg, OperationType.Auth}) {
            new UafOperationFragment(UafClientConfig.UAF_OPERATION, op, new UAFMessage(), ok, err)
                    .onActivityResult(2, Activity.RESULT_OK, empty);
            assertEquals((short) 255, pump());
        }
        // no client to start: the error each request gives when no answer comes back
        shadowOf(app).checkActivities(true);
        FIDOUISDK.setErrorCallback(err);
        // A policy check that can't start gives 5, and an operation that can't start gives 255.
        CodecUtils.notifyOnUiThread(activity, new UafOperationFragment(UafClientConfig.CHECK_POLICY, null, new UAFMessage(), ok, err));
        assertEquals((short) 5, pump());
        CodecUtils.notifyOnUiThread(activity, new UafOperationFragment(UafClientConfig.UAF_OPERATION, OperationType.Reg, new UAFMessage(), ok, err));
        assertEquals((short) 255, pump());
        // recreated by the system while the client ran: no handler to answer, so the answer is dropped
        new UafOperationFragment().onActivityResult(1, Activity.RESULT_OK, empty);
        new UafOperationFragment().onActivityResult(2, Activity.RESULT_OK, empty);
    }

    @Test
    public void theSelectionScreenShowsAPictureThatIsNoBase64DataUri() {
        AuthenticatorInfo plain = new AuthenticatorInfo();
        plain.title = "plain";
        // A data URI without ";base64", which the row must still render.
        plain.icon = "data:image/png,AAAA";
        ArrayList<AuthenticatorInfo> list = new ArrayList<>(Arrays.asList(plain));
        Activity screen = Robolectric.buildActivity(AuthenticatorSelectionActivity.class,
                new Intent(app, AuthenticatorSelectionActivity.class).putExtra("authenticators", list)).setup().get();
        ListView rows = screen.findViewById(screen.getResources().getIdentifier("list_view", "id", app.getPackageName()));
        assertNotNull(rows.getAdapter().getView(0, null, rows));
    }

    private ShadowActivity.IntentForResult awaitForResult() throws Exception {
        // Waits up to about 10 seconds, running the main looper, until the host activity starts
        // something for a result.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null) {
                return next;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no third-party request");
    }
}
