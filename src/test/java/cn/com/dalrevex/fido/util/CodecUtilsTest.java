/*
 * Tests CodecUtils checks on UAF messages: operation headers, request fields, policy matching
 * against an authenticator, and how a policy is routed when a third-party client is installed.
 * Inputs are written as JSON with single quotes and parsed by fastjson into the request beans.
 * Each validate call shown returns 0 when the input is accepted and 6 for every rejected case. The
 * last test replaces GlobalConfiguration's static authenticator list and flags, then restores them
 * so other tests see the loaded values.
 */
package cn.com.dalrevex.fido.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.com.dalrevex.fido.bean.model.AuthenticatorInfo;
import cn.com.dalrevex.fido.bean.uafclient.AuthenticationRequest;
import cn.com.dalrevex.fido.bean.uafclient.DeregisterRequest;
import cn.com.dalrevex.fido.bean.uafclient.OperationHeader;
import cn.com.dalrevex.fido.bean.uafclient.OperationType;
import cn.com.dalrevex.fido.bean.uafclient.RegistrationRequest;
import cn.com.dalrevex.fido.bean.uafclient.policy.Policy;
import cn.com.dalrevex.fido.common.GlobalConfiguration;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CodecUtilsTest {
    /**
     * The app ID the validator receives as the caller's own; headers are compared against it.
     */
    private static final String APP = "https://localhost/app";

    private static <T> T json(String text, Class<T> type) {
        // Single quotes become double quotes before parsing, so a value written here can never
        // hold a real apostrophe.
        return JSON.parseObject(text.replace('\'', '"'), type);
    }

    private static short header(String upv, String op, String appID, String serverData) {
        // A null appID or serverData leaves the key out of the JSON entirely, rather than writing
        // a null value.
        String text = "{'upv':" + upv + ",'op':'" + op + "'" + (appID == null ? "" : ",'appID':'" + appID + "'")
                + (serverData == null ? "" : ",'serverData':'" + serverData + "'") + "}";
        return CodecUtils.validateOperationHeader(json(text, OperationHeader.class), APP);
    }

    @Test
    public void validateOperationHeaderAcceptsVersion10KnownOpsAndTheSitesAppId() {
        String v10 = "{'major':1,'minor':0}";
        assertEquals(0, header(v10, "Reg", APP, "data"));
        // The upper-cased app ID is still accepted, so this comparison ignores case.
        assertEquals(0, header(v10, "Auth", APP.toUpperCase(), "data"));
        // A Dereg header passes without serverData, but an Auth header without it is rejected
        // below.
        assertEquals(0, header(v10, "Dereg", APP, null));
        assertEquals(6, CodecUtils.validateOperationHeader(null, APP));
        // Only version 1.0 passes; minor version 1 is refused.
        assertEquals(6, header("{'major':1,'minor':1}", "Reg", APP, "data"));
        assertEquals(6, header(v10, "Delete", APP, "data"));
        assertEquals(6, header(v10, "Reg", null, "data"));
        assertEquals(6, header(v10, "Reg", "android:apk-key-hash:other", "data"));
        // An https app ID of 518 characters is rejected even though its form is fine.
        assertEquals(6, header(v10, "Reg", "https://" + String.join("", Collections.nCopies(510, "a")), "data"));
        assertEquals(6, header(v10, "Auth", APP, null));
    }

    private static short registration(String challenge, String user, String criteria) {
        return CodecUtils.validateOperationRequest(json("{'challenge':'" + challenge + "','username':'" + user
                + "','policy':{'accepted':[[" + criteria + "]]}}", RegistrationRequest.class));
    }

    @Test
    public void validateOperationRequestChecksChallengeUserAndPolicyCriteria() {
        String byAlgorithm = "{'authenticationAlgorithms':[99],'assertionSchemes':['UAFV1TLV']}";
        assertEquals(0, registration("challenge1", "alice", byAlgorithm));
        assertEquals(0, registration("challenge1", "alice", "{'aaid':['004D#0202']}"));
        // "challenge1" (10 characters) passes, while "short" (5) and a 65-character challenge are
        // refused.
        assertEquals(6, registration("short", "alice", byAlgorithm));
        assertEquals(6, registration(String.join("", Collections.nCopies(65, "c")), "alice", byAlgorithm));
        // A 129-character username is refused.
        assertEquals(6, registration("challenge1", String.join("", Collections.nCopies(129, "u")), byAlgorithm));
        // Adding keyProtection to an AAID criterion makes the policy fail validation.
        assertEquals(6, registration("challenge1", "alice", "{'aaid':['004D#0202'],'keyProtection':1}"));
        // authenticationAlgorithms without assertionSchemes is refused, although the two together
        // pass above.
        assertEquals(6, registration("challenge1", "alice", "{'authenticationAlgorithms':[99]}"));
        assertEquals(6, CodecUtils.validateOperationRequest(null));

        // Only the key ID's length is tested here: 32 bytes pass and 31 bytes fail.
        String keyID = CodecUtils.base64EncodeBytes(new byte[32]);
        assertEquals(0, deregistration("004D#0202", keyID));
        // An AAID written with "-" instead of "#" is refused.
        assertEquals(6, deregistration("004D-0202", keyID));
        assertEquals(6, deregistration("004D#0202", CodecUtils.base64EncodeBytes(new byte[31])));
    }

    private static short deregistration(String aaid, String keyID) {
        return CodecUtils.validateOperationRequest(json("{'authenticators':[{'aaid':'" + aaid + "','keyID':'" + keyID
                + "'}]}", DeregisterRequest.class));
    }

    @Test
    public void policyMatchingFollowsAcceptedAndDisallowedCriteria() {
        // Loads the authenticator list from the app; its first entry is expected to carry AAID
        // 004D#0202.
        GlobalConfiguration.loadAuthenticatorInfo(RuntimeEnvironment.getApplication());
        AuthenticatorInfo finger = GlobalConfiguration.authenticators.get(0);
        assertSame(finger, match("{'accepted':[[{'aaid':['004D#0202']}]]}", finger, false));
        // These userVerification and attestationTypes values match the loaded entry, while 1026
        // and 15880 below do not.
        assertSame(finger, match("{'accepted':[[{'userVerification':6,'attestationTypes':[15879]}]]}", finger, false));
        assertNull(match("{'accepted':[[{'userVerification':1026}]]}", finger, false));
        assertNull(match("{'accepted':[[{'attestationTypes':[15880]}]]}", finger, false));
        // A disallowed entry wins over an accepted one for the same AAID.
        assertNull(match("{'accepted':[[{'aaid':['004D#0202']}]],'disallowed':[{'aaid':['004D#0202']}]}", finger, false));
        // The first accepted set fails on its AAID, but the second matches on vendorID, so any one
        // set is enough.
        assertSame(finger, match("{'accepted':[[{'aaid':['004D#1202']}],[{'vendorID':['004D']}]]}", finger, false));
        // on the authenticator (sign): an aaid criterion needs one of its key IDs to be there
        assertSame(finger, match("{'accepted':[[{'aaid':['004D#0202'],'keyIDs':['k1']}]]}", finger, true));
        assertNull(match("{'accepted':[[{'aaid':['004D#0202'],'keyIDs':['k2']}]]}", finger, true));
        // sign as the client does: a key ID may hold "_" itself and may come without the "_type_orig" suffixes
        List<String> collected = new ArrayList<>();
        assertSame(finger, CodecUtils.matchAuthenticatorCollecting(json("{'accepted':[[{'aaid':['004D#0202'],"
                + "'keyIDs':['k_1_01_02']}]]}", Policy.class), finger, Arrays.asList("k_1"), collected));
        // The criterion key ID "k_1_01_02" matches the known ID "k_1", and the rest after it and
        // "_", "01_02", is collected.
        assertEquals(Arrays.asList("01_02"), collected);
        assertSame(finger, CodecUtils.matchAuthenticatorCollecting(json("{'accepted':[[{'aaid':['004D#0202'],"
                + "'keyIDs':['k1']}]]}", Policy.class), finger, Arrays.asList("k1"), new ArrayList<String>()));
    }

    private static AuthenticatorInfo match(String policy, AuthenticatorInfo info, boolean onAuthenticator) {
        // Every match call supplies the single known key ID "k1".
        return CodecUtils.matchAuthenticator(json(policy, Policy.class), info, Arrays.asList("k1"), onAuthenticator);
    }

    @Test
    public void thirdPartyScanTakesCriteriaWithoutAaidOrKeyIds() {
        // Saves the global list and flags, because the try block replaces them and the finally
        // block must restore them.
        List<AuthenticatorInfo> saved = GlobalConfiguration.authenticators;
        int savedSize = GlobalConfiguration.authDefaultSize;
        boolean savedFinish = GlobalConfiguration.discoverFinish;
        AuthenticatorInfo other = new AuthenticatorInfo();
        other.aaid = "ABCD#0001";
        other.authenticatorIndex = 99;
        // The only authenticator is one the device does not hold by default, at index 99 with AAID
        // ABCD#0001.
        GlobalConfiguration.authenticators = new ArrayList<>(Arrays.asList(other));
        GlobalConfiguration.authDefaultSize = 0;
        GlobalConfiguration.discoverFinish = true;
        ResolveInfo client = new ResolveInfo();
        client.activityInfo = new ActivityInfo();
        client.activityInfo.applicationInfo = new ApplicationInfo();
        client.activityInfo.applicationInfo.packageName = "org.example.uaf";
        // Registers a resolver for the UAF client intent, so a third-party client in the package
        // org.example.uaf can be found.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent("org.fidoalliance.intent.FIDO_OPERATION").setType("application/fido.uaf_client+json"), client);
        List<Integer> sent = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message msg) { sent.add(msg.what); }
        };
        try {
            String byAlgorithm = "{'accepted':[[{'authenticationAlgorithms':[99],'assertionSchemes':['UAFV1TLV']}]],"
                    + "'disallowed':[{'vendorID':['FFFF']}]}";
            String byAaid = "{'accepted':[[{'aaid':['ABCD#0001']}]]}";
            // The policy without AAIDs or key IDs returns false, and the one naming an AAID
            // returns true.
            assertFalse(CodecUtils.applyDisallowedFilter(auth(byAlgorithm), OperationType.Reg));
            assertTrue(CodecUtils.applyDisallowedFilter(auth(byAaid), OperationType.Auth));
            CodecUtils.dispatchAuthenticatorSelection(RuntimeEnvironment.getApplication(), auth(byAlgorithm), handler, null, null);
            CodecUtils.dispatchAuthenticatorSelection(RuntimeEnvironment.getApplication(), auth(byAaid), handler, null, null);
            // Idling the main looper delivers the posted messages, so the algorithm policy yields
            // what 0 and the AAID policy what 1, in call order.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList(0, 1), sent);
        } finally {
            GlobalConfiguration.authenticators = saved;
            GlobalConfiguration.authDefaultSize = savedSize;
            GlobalConfiguration.discoverFinish = savedFinish;
        }
    }

    private static AuthenticationRequest auth(String policy) {
        // Wraps a policy in an authentication request with a fixed ten-character challenge.
        return json("{'challenge':'challenge1','policy':" + policy + "}", AuthenticationRequest.class);
    }
}
