/*
 * Acts as a process-wide UAF client. The first getInstance builds the single instance and starts a
 * background thread that prepares the key store, the serial number and the authenticator list in
 * GlobalConfiguration. discover and processUAFOperation each work on a fresh thread that first
 * waits for that loading. operate parses the first request of the incoming JSON array and checks
 * its header against this app's facet id, and for http app IDs against a fetched trusted-facets
 * list; it then either deregisters keys or picks an authenticator by policy and sends it a
 * register or sign command through UafClient. Picking an authenticator or a user starts a
 * selection Activity, and the worker thread polls the volatile sampleAuth fields until an answer
 * or a timeout; the trusted-facets check polls trustApps the same way. Index-99 authenticators are
 * never called directly: their requests go to UafOperationFragment, and the operation returns 99.
 */
package cn.com.dalrevex.fido;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import cn.com.dalrevex.fido.bean.Extension;
import cn.com.dalrevex.fido.bean.Version;
import cn.com.dalrevex.fido.bean.authenticator.command.DeviceInfoCommand;
import cn.com.dalrevex.fido.bean.authenticator.command.RegisterCommand;
import cn.com.dalrevex.fido.bean.authenticator.command.RegisterResponse;
import cn.com.dalrevex.fido.bean.authenticator.command.SignCommand;
import cn.com.dalrevex.fido.bean.authenticator.command.SignResponse;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_EXTENSION;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_USERNAME_AND_KEYHANDLE;
import cn.com.dalrevex.fido.bean.model.AuthenticatorInfo;
import cn.com.dalrevex.fido.bean.model.CommandCode;
import cn.com.dalrevex.fido.bean.uafclient.AuthenticationRequest;
import cn.com.dalrevex.fido.bean.uafclient.AuthenticationResponse;
import cn.com.dalrevex.fido.bean.uafclient.Authenticator;
import cn.com.dalrevex.fido.bean.uafclient.AuthenticatorRegistrationAssertion;
import cn.com.dalrevex.fido.bean.uafclient.AuthenticatorSignAssertion;
import cn.com.dalrevex.fido.bean.uafclient.DeregisterAuthenticator;
import cn.com.dalrevex.fido.bean.uafclient.DeregisterRequest;
import cn.com.dalrevex.fido.bean.uafclient.DiscoveryData;
import cn.com.dalrevex.fido.bean.uafclient.OperationHeader;
import cn.com.dalrevex.fido.bean.uafclient.OperationRequest;
import cn.com.dalrevex.fido.bean.uafclient.OperationType;
import cn.com.dalrevex.fido.bean.uafclient.RegistrationRequest;
import cn.com.dalrevex.fido.bean.uafclient.RegistrationResponse;
import cn.com.dalrevex.fido.bean.uafclient.TrustApps;
import cn.com.dalrevex.fido.bean.uafclient.UAFMessage;
import cn.com.dalrevex.fido.bean.uafclient.UafClientConfig;
import cn.com.dalrevex.fido.bean.uafclient.policy.MatchCriteria;
import cn.com.dalrevex.fido.bean.uafclient.policy.Policy;
import cn.com.dalrevex.fido.common.GlobalConfiguration;
import cn.com.dalrevex.fido.service.UafClient;
import cn.com.dalrevex.fido.storage.FidoStorage;
import cn.com.dalrevex.fido.ui.FIDOUISDK;
import cn.com.dalrevex.fido.ui.selection.AuthenticatorSelectionActivity;
import cn.com.dalrevex.fido.ui.selection.UserSelectionActivity;
import cn.com.dalrevex.fido.util.CodecUtils;
import cn.com.dalrevex.fido.util.CryptoTools;
import cn.com.dalrevex.fido.util.KeyUtils;
import cn.com.dalrevex.fido.util.LogHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * The UAF client SDK's entry: loads the authenticators in the background, answers discover and runs
 * registration, authentication and deregistration through UafClient or a third-party UAF client.
 * The context must be an Activity (selection screens and the third-party fragment need it).
 */
public final class FidoSDK {
    /**
     * Created once and kept for the process; getInstance swaps its context on every call.
     */
    private static FidoSDK instance;

    private Context context;
    private Handler messageHandler;
    /**
     * Result of the last selection screen. askUser sets the index to -1 and the flag to false
     * before starting the Activity, then reads the index once the flag turns true; both are
     * volatile because another thread writes them.
     */
    volatile int sampleAuthIndex;
    volatile boolean sampleAuthFinished;
    /**
     * Input to TrustAppsParseThread: the app ID whose trusted-facets list is fetched.
     * isTrustedFacet sets it before starting the thread.
     */
    String trustAppsSource;
    /**
     * Output of TrustAppsParseThread. It is null until a list is parsed and stays null when none
     * is obtained, which isTrustedFacet treats as not trusted.
     */
    volatile TrustApps trustApps;
    LogHelper logger;
    /**
     * Set by markTrustAppsFinished; isTrustedFacet clears it before each fetch and polls it
     * afterwards.
     */
    private volatile boolean trustAppsFinished;

    private FidoSDK(Context context) {
        this.context = context;
        this.logger = LogHelper.getInstance();
        // FidoMessageHandler takes the looper of the calling (main) thread.
        this.messageHandler = new FidoMessageHandler(this);
        final Context ctx = context;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread. operate and discover do not wait on this thread; they
                // wait on GlobalConfiguration.discoverFinish, for at most 10 seconds.
                GlobalConfiguration.installUniversalKeyStore();
                GlobalConfiguration.loadSerialNumber(ctx);
                // the Trustonic module is not in this build: with no probe the task loads the local authenticators
                new TrustonicSupportCheckTask(null, null, ctx).run();
            }
        }).start();
    }

    /**
     * Only the first call builds the SDK and starts loading. Later calls just replace the context,
     * so startActivity and the third-party fragment use the Context passed most recently.
     */
    public static synchronized FidoSDK getInstance(Context context) {
        if (instance == null) {
            instance = new FidoSDK(context);
        }
        instance.context = context;
        return instance;
    }

    /**
     * Lists the loaded authenticators as DiscoveryData. A null or empty type keeps all of them;
     * otherwise only authenticators whose aaid equals type ignoring case are kept, e.g. type
     * "abcd#0001" matches aaid "ABCD#0001". The result arrives on okHandler as message what 0 with
     * the data as obj. Any exception instead sends errorHandler a message whose bundle holds the
     * short ERROR 255.
     */
    public void discover(final String type, final Handler okHandler, final Handler errorHandler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Goes on after 10 seconds even if loading has not finished; a still-null
                    // authenticator list then yields an empty availableAuthenticators.
                    waitUntilDiscovered();
                    DiscoveryData data = new DiscoveryData();
                    data.supportedUAFVersions = new ArrayList<Version>();
                    data.supportedUAFVersions.add(KeyUtils.getLatestVersion());
                    data.clientVendor = "dalrevex";
                    data.clientVersion = KeyUtils.getLatestVersion();
                    data.availableAuthenticators = new ArrayList<Authenticator>();
                    if (GlobalConfiguration.authenticators != null) {
                        for (AuthenticatorInfo ai : GlobalConfiguration.authenticators) {
                            if (type == null || type.length() == 0 || type.equalsIgnoreCase(ai.aaid)) {
                                data.availableAuthenticators.add(toAuthenticator(ai));
                            }
                        }
                    }
                    okHandler.obtainMessage(0, data).sendToTarget();
                } catch (Exception e) {
                    LogHelper.logError("FidoSDK", Log.getStackTraceString(e));
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putShort("ERROR", (short) 255);
                    msg.setData(bundle);
                    errorHandler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Returns at once; the operation runs on a new thread because it sleeps while polling for user
     * choices and facet lists.
     */
    public void processUAFOperation(UAFMessage message, Handler okHandler, Handler errorHandler) {
        new Thread(new UafRequestTask(this, errorHandler, message, okHandler)).start();
    }

    /** The trusted-facets list has been read (TrustAppsParseThread). */
    static void markTrustAppsFinished(FidoSDK sdk) {
        sdk.trustAppsFinished = true;
    }

    /** Runs one UAF operation on the calling worker thread: 0 with out set, 99 when a third-party client answers, else the error. */
    static short runOperation(FidoSDK sdk, UAFMessage in, UAFMessage out, Handler okHandler, Handler errorHandler) {
        try {
            return sdk.operate(in, out, okHandler, errorHandler);
        } catch (Exception e) {
            LogHelper.logError("FidoSDK", Log.getStackTraceString(e));
            return 255;
        }
    }

    /**
     * Returns 0 after filling out, 99 after handing off to a third-party client, or a non-zero
     * error. The checks run in this order: authenticators loaded, request parsable, header valid,
     * request valid, facet trusted.
     */
    private short operate(UAFMessage in, UAFMessage out, Handler okHandler, Handler errorHandler) throws Exception {
        waitUntilDiscovered();
        // The list is still null after the 10-second wait; this answers 5, the same code as no
        // matching authenticator.
        if (GlobalConfiguration.authenticators == null) {
            return 5;
        }
        String reqJson;
        OperationRequest base;
        try {
            // uafProtocolMessage must be a JSON array, and only its first request is handled. A
            // parse error and a null result both give 6.
            reqJson = JSON.parseArray(in.uafProtocolMessage).getString(0);
            base = CodecUtils.parseOperationRequest(reqJson);
        } catch (Exception e) {
            return 6;
        }
        if (base == null) {
            return 6;
        }
        // The facet id comes from this app's signing certificate, not from the request, so the
        // header check compares the request against the app actually running.
        String facetId = getFacetId();
        short status = CodecUtils.validateOperationHeader(base.getHeader(), facetId);
        if (status != 0) {
            return status;
        }
        OperationHeader header = base.getHeader();
        OperationType op = OperationType.valueOf(header.getOp());
        // The request is parsed again as its concrete type so that policy, challenge and the
        // op-specific fields can be read. Any op other than Reg or Auth is parsed as a
        // deregistration.
        OperationRequest request = JSON.parseObject(reqJson, op == OperationType.Reg ? RegistrationRequest.class
                : op == OperationType.Auth ? AuthenticationRequest.class : DeregisterRequest.class);
        status = CodecUtils.validateOperationRequest(request);
        if (status != 0) {
            return status;
        }
        // A blank header appID falls back to the facet id. Only appIDs beginning with http are
        // checked against the fetched trusted-facets list; a miss or a timed-out fetch returns 7.
        String appID = CodecUtils.isNotBlank(header.getAppID()) ? header.getAppID() : facetId;
        if (appID.startsWith("http") && !isTrustedFacet(appID, facetId)) {
            return 7;
        }
        // Deregistration goes through the listed authenticators in order. An unknown aaid is
        // skipped, and a local one is sent a Deregister command whose result is not checked. The
        // first index-99 one hands the whole message to the third-party client, even after earlier
        // entries were deregistered locally. Once the loop ends, the fixed text is returned with
        // 0.
        if (op == OperationType.Dereg) {
            for (DeregisterAuthenticator da : ((DeregisterRequest) request).getAuthenticators()) {
                AuthenticatorInfo ai = GlobalConfiguration.findAuthenticatorByAaid(da.getAaid());
                if (ai != null && ai.authenticatorIndex == 99) {
                    return delegate(op, in, okHandler, errorHandler);
                }
                if (ai != null) {
                    DeviceInfoCommand cmd = new DeviceInfoCommand();
                    // The deregistration travels in a DeviceInfoCommand: flags holds the
                    // authenticator index, label the appID, title the keyID and subtitle the
                    // device serial number.
                    cmd.flags = (byte) ai.authenticatorIndex;
                    cmd.label = appID;
                    cmd.title = da.getKeyID();
                    cmd.subtitle = GlobalConfiguration.SERI_NUM;
                    // the local authenticator answers 6 on success too (AuthenticatorService)
                    callAuthenticator(CommandCode.Deregister, cmd);
                }
            }
            out.uafProtocolMessage = "解绑成功";
            return 0;
        }

        Policy policy = request.getPolicy();
        // The boolean returned here decides whether index-99 authenticators may be candidates at
        // all.
        boolean thirdParty = CodecUtils.applyDisallowedFilter(request, op);
        List<AuthenticatorInfo> candidates = new ArrayList<AuthenticatorInfo>();
        for (AuthenticatorInfo ai : GlobalConfiguration.authenticators) {
            try {
                // An index-99 authenticator qualifies only when its aaid is listed in an accepted
                // criterion. A local one is matched against the policy together with the key IDs
                // stored for it under this appID. Registration uses matchAuthenticator;
                // authentication uses the collecting variant with a list that is then dropped. An
                // exception while matching one authenticator is logged, and only that
                // authenticator is left out.
                if (ai.authenticatorIndex == 99) {
                    if (thirdParty && isAccepted(policy, ai.aaid)) {
                        candidates.add(ai);
                    }
                } else if (op == OperationType.Reg
                        ? CodecUtils.matchAuthenticator(policy, ai, keyIds(ai, appID), false) != null
                        : CodecUtils.matchAuthenticatorCollecting(policy, ai, keyIds(ai, appID), new ArrayList<String>()) != null) {
                    candidates.add(ai);
                }
            } catch (Exception e) {
                LogHelper.logError("FidoSDK", "policy: " + e);
            }
        }
        if (candidates.isEmpty()) {
            return 5;
        }
        AuthenticatorInfo chosen = candidates.get(0);
        // One candidate is taken without asking; with several, the user picks one. A -1 from back
        // or timeout, or any index outside the list, gives 3.
        if (candidates.size() > 1) {
            Intent intent = new Intent(context, AuthenticatorSelectionActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("authenticators", new ArrayList<AuthenticatorInfo>(candidates));
            intent.putExtras(bundle);
            int index = askUser(intent);
            if (index < 0 || index >= candidates.size()) {
                return 3;
            }
            chosen = candidates.get(index);
        }
        // The hand-off happens only after selection, so the user can still pick a local
        // authenticator instead.
        if (chosen.authenticatorIndex == 99) {
            return delegate(op, in, okHandler, errorHandler);
        }

        // These are the final challenge parameters; an ordered JSONObject keeps the keys appID,
        // challenge, facetID, channelBinding in this order. The Base64 text goes back in the
        // response as fcParams, and its SHA-256 digest is passed to the authenticator as
        // finalChallenge.
        JSONObject fc = new JSONObject(true);
        fc.put("appID", appID);
        fc.put("challenge", request.getChallenge());
        fc.put("facetID", facetId);
        fc.put("channelBinding", new JSONObject());
        String fcParams = CodecUtils.base64Encode(fc.toJSONString());
        byte[] finalChallenge = CryptoTools.digestString(fcParams, "SHA256");
        // Header extensions reach the authenticator with id and data only; fail_if_unknown is not
        // carried.
        List<TAG_EXTENSION> extensions = new ArrayList<TAG_EXTENSION>();
        if (header.getExts() != null) {
            for (Extension e : header.getExts()) {
                TAG_EXTENSION t = new TAG_EXTENSION();
                t.id = e.getId();
                t.data = e.getData();
                extensions.add(t);
            }
        }

        if (op == OperationType.Reg) {
            RegisterCommand cmd = new RegisterCommand();
            cmd.authenticatorIndex = (byte) chosen.authenticatorIndex;
            cmd.appID = appID;
            cmd.finalChallenge = finalChallenge;
            cmd.userName = ((RegistrationRequest) request).getUsername();
            cmd.attestationType = (short) 0x3E07;
            // The device serial number serves as the key-handle access token for both register and
            // sign.
            cmd.khAccessToken = GlobalConfiguration.SERI_NUM;
            cmd.extensions = extensions;
            // Any non-zero authenticator status ends the operation with that status, except that
            // the authenticator's 5 is turned into 3.
            CodecUtils result = callAuthenticator(CommandCode.Register, cmd);
            if (result.statusCode != 0) {
                return failure(result);
            }
            RegisterResponse resp = (RegisterResponse) result.payload;
            AuthenticatorRegistrationAssertion assertion = new AuthenticatorRegistrationAssertion();
            assertion.setAssertionScheme("UAFV1TLV");
            assertion.setAssertion(CodecUtils.base64EncodeBytes(resp.assertion));
            RegistrationResponse response = new RegistrationResponse();
            response.setHeader(header);
            response.setFcParams(fcParams);
            response.setAssertions(new ArrayList<AuthenticatorRegistrationAssertion>());
            response.getAssertions().add(assertion);
            // The response is wrapped as a one-element JSON array, the same shape as the incoming
            // message.
            out.uafProtocolMessage = "[" + JSON.toJSONString(response) + "]";
            return 0;
        }

        SignCommand cmd = new SignCommand();
        cmd.authenticatorIndex = (byte) chosen.authenticatorIndex;
        cmd.appID = appID;
        cmd.finalChallenge = finalChallenge;
        cmd.khAccessToken = GlobalConfiguration.SERI_NUM;
        List<String> wanted = new ArrayList<String>();
        // These are the key IDs the policy names for this aaid. One containing an underscore is
        // passed twice through substringBeforeLast with "_" before it is compared with the stored
        // keyID.
        for (String keyId : CodecUtils.getKeyIdsForAaid(policy, chosen.aaid)) {
            wanted.add(keyId.contains("_") ? CodecUtils.substringBeforeLast(CodecUtils.substringBeforeLast(keyId, "_"), "_") : keyId);
        }
        // The key handles stored for this authenticator and appID are sent. If the policy names no
        // key IDs, all of them go; otherwise only those whose keyID was named.
        for (JSONObject entry : new FidoStorage(context).findKeyHandles(chosen.authenticatorIndex, appID)) {
            if (wanted.isEmpty() || wanted.contains(entry.getString("keyID"))) {
                cmd.keyHandles.add(entry.getString("keyHandle"));
            }
        }
        // Only the first transaction's content is sent; its contentType and PNG characteristics
        // are not.
        if (((AuthenticationRequest) request).getTransaction() != null && ((AuthenticationRequest) request).getTransaction().size() > 0) {
            cmd.transactionContent = ((AuthenticationRequest) request).getTransaction().get(0).getContent();
        }
        cmd.extensions = extensions;
        CodecUtils result = callAuthenticator(CommandCode.Authenticate, cmd);
        SignResponse resp = (SignResponse) result.payload;
        // When the first sign call succeeds and reports more than one user for the handles, the
        // user picks a name. The command is then sent again with that name and only that user's
        // key handle, and the second call's result replaces the first.
        if (result.statusCode == 0 && resp.userNameAndKeyHandle != null && resp.userNameAndKeyHandle.size() > 1) {
            ArrayList<String> names = new ArrayList<String>();
            for (TAG_USERNAME_AND_KEYHANDLE u : resp.userNameAndKeyHandle) {
                names.add(u.userName);
            }
            Intent intent = new Intent(context, UserSelectionActivity.class);
            intent.putStringArrayListExtra("userList", names);
            int index = askUser(intent);
            if (index < 0 || index >= names.size()) {
                return 3;
            }
            cmd.userName = names.get(index);
            cmd.keyHandles = new ArrayList<String>();
            cmd.keyHandles.add(resp.userNameAndKeyHandle.get(index).keyHandle);
            result = callAuthenticator(CommandCode.Authenticate, cmd);
            resp = (SignResponse) result.payload;
        }
        if (result.statusCode != 0) {
            return failure(result);
        }
        AuthenticatorSignAssertion assertion = new AuthenticatorSignAssertion();
        assertion.setAssertionScheme("UAFV1TLV");
        assertion.setAssertion(CodecUtils.base64EncodeBytes(resp.assertion));
        AuthenticationResponse response = new AuthenticationResponse();
        response.setHeader(header);
        response.setFcParams(fcParams);
        response.setAssertions(new ArrayList<AuthenticatorSignAssertion>());
        response.getAssertions().add(assertion);
        out.uafProtocolMessage = "[" + JSON.toJSONString(response) + "]";
        return 0;
    }

    /**
     * Collects the keyID of every stored key handle for this authenticator index and appID. The
     * list is empty when nothing is stored, and the policy matchers receive it as is.
     */
    private List<String> keyIds(AuthenticatorInfo ai, String appID) {
        List<String> ids = new ArrayList<String>();
        for (JSONObject entry : new FidoStorage(context).findKeyHandles(ai.authenticatorIndex, appID)) {
            ids.add(entry.getString("keyID"));
        }
        return ids;
    }

    /**
     * Wraps the command and its code into a request and runs it synchronously through a new
     * UafClient; callers read statusCode and payload from the returned object.
     */
    private CodecUtils callAuthenticator(CommandCode code, Object command) {
        CodecUtils request = new CodecUtils();
        request.authenticatorSet = code;
        request.payload = command;
        return new UafClient(context).process(request);
    }

    /** The authenticator's status as the client's error; its USER_CANCELLED (5) is the client's (3). */
    private static short failure(CodecUtils result) {
        return (short) (result.statusCode == 5 ? 3 : result.statusCode);
    }

    /**
     * Posts the untouched incoming message to UafOperationFragment on the UI thread and returns 99
     * at once. The third-party client's answer reaches okHandler or errorHandler from there, not
     * through out.
     */
    private short delegate(OperationType op, UAFMessage in, Handler okHandler, Handler errorHandler) {
        CodecUtils.notifyOnUiThread(context, new UafOperationFragment(UafClientConfig.UAF_OPERATION, op, in, okHandler, errorHandler));
        return 99;
    }

    /** Starts a selection screen and waits for the index it reports through FidoMessageHandler; -1 on back. */
    private int askUser(Intent intent) throws InterruptedException {
        FIDOUISDK.setHandler(messageHandler);
        // Reset before the Activity starts, so that an answer left over from an earlier screen is
        // not read.
        sampleAuthIndex = -1;
        sampleAuthFinished = false;
        context.startActivity(intent);
        // Polls every 100 ms for at most 1200 rounds, about 120 seconds; on timeout it returns the
        // -1 set above. Because it sleeps, it must not run on the main thread.
        for (int i = 0; i < 1200 && !sampleAuthFinished; i++) {
            Thread.sleep(100);
        }
        return sampleAuthIndex;
    }

    /**
     * Fetches the trusted-facets list for appID on TrustAppsParseThread and waits for
     * markTrustAppsFinished, at most 300 × 100 ms = 30 seconds. Returns true only when some
     * trustedFacets entry's ids contain facetId exactly; a timeout, a null list or no match gives
     * false.
     */
    private boolean isTrustedFacet(String appID, String facetId) throws InterruptedException {
        trustAppsSource = appID;
        trustApps = null;
        trustAppsFinished = false;
        new TrustAppsParseThread(this).start();
        for (int i = 0; i < 300 && !trustAppsFinished; i++) {
            Thread.sleep(100);
        }
        TrustApps list = trustApps;
        if (list != null && list.trustedFacets != null) {
            for (TrustApps.TrustedFacets facets : list.trustedFacets) {
                if (facets.ids != null && facets.ids.contains(facetId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when any criterion in any accepted set lists the aaid among its aaids.
     */
    private static boolean isAccepted(Policy policy, String aaid) {
        for (List<MatchCriteria> criterias : policy.getAccepted()) {
            for (MatchCriteria criteria : criterias) {
                if (criteria.getAaid() != null && criteria.getAaid().contains(aaid)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Waits at most 100 × 100 ms = 10 seconds and returns without error on timeout, leaving
     * callers to cope with whatever GlobalConfiguration holds.
     */
    private static void waitUntilDiscovered() throws InterruptedException {
        for (int i = 0; i < 100 && !GlobalConfiguration.discoverFinish; i++) {
            Thread.sleep(100);
        }
    }

    /** The FIDO facet id of this app: android:apk-key-hash: and the SHA-1 of its signing certificate. */
    private String getFacetId() throws Exception {
        // Uses only the first signing certificate. The SHA-1 digest is 20 bytes, so Base64 without
        // wrap or padding gives 27 characters after the prefix.
        byte[] cert = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
        return "android:apk-key-hash:" + Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(cert),
                Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Copies the fields discovery exposes; supportedUAFVersions is always a new one-element list
     * holding the latest version.
     */
    private static Authenticator toAuthenticator(AuthenticatorInfo ai) {
        Authenticator a = new Authenticator();
        a.title = ai.title;
        a.aaid = ai.aaid;
        a.description = ai.description;
        a.assertionScheme = ai.assertionScheme;
        a.tcDisplayContentType = ai.tcDisplayContentType;
        a.icon = ai.icon;
        a.supportedUAFVersions = new ArrayList<Version>();
        a.supportedUAFVersions.add(KeyUtils.getLatestVersion());
        a.authenticationAlgorithm = ai.authenticationAlgorithm;
        a.attestationTypes = ai.attestationTypes;
        a.userVerification = ai.userVerification;
        a.keyProtection = ai.keyProtection;
        a.matcherProtection = ai.matcherProtection;
        a.tcDisplay = ai.tcDisplay;
        a.attachmentHint = ai.attachmentHint;
        a.isSecondFactorOnly = ai.isSecondFactorOnly;
        a.tcDisplayPNGCharacteristics = ai.tcDisplayPNGCharacteristics;
        a.supportedExtensionIDs = ai.supportedExtensionIDs;
        return a;
    }
}
