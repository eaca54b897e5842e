/*
 * Headless fragment that hands a FIDO UAF request to an external client activity through an
 * implicit intent and turns the client's answer into messages for the caller's handlers. The
 * operation constructor stores the request; the first onCreateView starts the client for the
 * chosen kind (discover, check policy, UAF operation or completion status), and onActivityResult
 * reads the returned extras by request code. Discover results are appended to
 * GlobalConfiguration.authenticators and signalled through discoverFinish. Check-policy results go
 * to the error handler as a code. Operation results are rebuilt into a UAFMessage and sent to the
 * response handler, or sent as an error code to the error handler.
 */
package cn.com.dalrevex.fido;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.com.dalrevex.fido.bean.Transaction;
import cn.com.dalrevex.fido.bean.model.AuthenticatorInfo;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_EXTENSION;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_UAFV1_AUTH_ASSERTION;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_UAFV1_REG_ASSERTION;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_UAFV1_SIGNED_DATA;
import cn.com.dalrevex.fido.bean.uafclient.AuthenticationRequest;
import cn.com.dalrevex.fido.bean.uafclient.AuthenticationResponse;
import cn.com.dalrevex.fido.bean.uafclient.Authenticator;
import cn.com.dalrevex.fido.bean.uafclient.AuthenticatorRegistrationAssertion;
import cn.com.dalrevex.fido.bean.uafclient.AuthenticatorSignAssertion;
import cn.com.dalrevex.fido.bean.uafclient.OperationType;
import cn.com.dalrevex.fido.bean.uafclient.RegistrationRequest;
import cn.com.dalrevex.fido.bean.uafclient.RegistrationResponse;
import cn.com.dalrevex.fido.bean.uafclient.UAFMessage;
import cn.com.dalrevex.fido.bean.uafclient.UafClientConfig;
import cn.com.dalrevex.fido.common.GlobalConfiguration;
import cn.com.dalrevex.fido.util.CodecUtils;
import cn.com.dalrevex.fido.util.CryptoTools;
import cn.com.dalrevex.fido.util.KeyUtils;
import cn.com.dalrevex.fido.util.LogHelper;
import cn.com.dalrevex.fido.util.Utility;
import cn.com.dalrevex.fido.util.asn1.x500.DistinguishedName;
import cn.com.dalrevex.fido.util.csr.CertificateBuilder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.ArrayList;

public final class UafOperationFragment extends Fragment {

    private UAFMessage message;
    /**
     * Each request also sets the MIME type application/fido.uaf_client+json, so a client activity
     * has to match both this action and that type.
     */
    private String intentAction = "org.fidoalliance.intent.FIDO_OPERATION";
    /**
     * Selects how a request-code-2 result is rebuilt in onActivityResult: Reg, Auth or Dereg.
     */
    private OperationType operation;
    private Handler responseHandler;
    private Handler errorHandler;
    /**
     * Static, so onCreateView in every instance switches on the value set by the most recently
     * constructed operation fragment.
     */
    private static int operationType;
    /**
     * True only between the operation constructor and the first onCreateView, so a later view
     * creation does not launch the client a second time.
     */
    private boolean hasOperation = false;
    private LogHelper logger;

    /**
     * No-argument form used when the system recreates the fragment: no request and no handlers are
     * set, and hasOperation stays false, so nothing is launched.
     */
    public UafOperationFragment() {
        this.hasOperation = false;
    }

    /**
     * Stores everything the launch and the result handling need; the request is serialized to JSON
     * only when the client is launched.
     */
    public UafOperationFragment(int operationType, OperationType operation, UAFMessage message, Handler responseHandler, Handler errorHandler) {
        this.hasOperation = true;
        this.operationType = operationType;
        this.message = message;
        this.responseHandler = responseHandler;
        this.errorHandler = errorHandler;
        this.operation = operation;
        logger = LogHelper.getInstance();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Launching from onCreateView starts the client once the fragment has been added;
        // hasOperation is cleared after the switch, whichever branch ran.
        if (hasOperation) {
            switch (operationType) {
                // Discover uses request code 0 and sends no message; if the activity cannot be
                // started, onActivityResult never runs for it, so discoverFinish is set in the
                // catch instead.
                case UafClientConfig.DISCOVER:

                    logger.logError("~~~~~~~~~~~~TEE", "进入Discover");
                    try {
                        Intent intent = new Intent(intentAction);
                        intent.setType("application/fido.uaf_client+json");
                        Bundle bundle = new Bundle();
                        bundle.putString("UAFIntentType", "DISCOVER");
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 0);
                    } catch (Exception e) {
                        GlobalConfiguration.discoverFinish = true;
                        logger.logError("~~~~~~~~~~~~TEE", "捕获异常");
                    }
                    break;

                // Check policy uses request code 1 and sends the whole UAFMessage serialized by
                // fastjson as "message".
                case UafClientConfig.CHECK_POLICY:
                    logger.logError("~~~~~~~~~~~~TEE", "进入checkPolicy");
                    try {
                        String messageJson = JSONObject.toJSONString(message);
                        Intent intent = new Intent(intentAction);
                        intent.setType("application/fido.uaf_client+json");
                        Bundle bundle = new Bundle();
                        bundle.putString("UAFIntentType", "CHECK_POLICY");
                        bundle.putString("message", messageJson);
                        intent.putExtras(bundle);

                        startActivityForResult(intent, 1);
                    } catch (Exception e) {
                        logger.logError("~~~~~~~~~~~~TEE", "捕获异常");
                        // no client started: answered as a request that came back without a result
                        onActivityResult(1, Activity.RESULT_CANCELED, null);
                    }
                    break;

                // UAF operation uses request code 2. Before launching, ErrorNotifyTask is posted
                // to the UI thread, which sends code 30 to the FIDOUISDK error callback.
                case UafClientConfig.UAF_OPERATION: {
                    logger.logDebug("~~~~~~~~~~~~TEE", "进入uAFOperatin");
                    getActivity().runOnUiThread(new ErrorNotifyTask(this));
                    String messageJson = JSONObject.toJSONString(message);
                    Intent intent = new Intent(intentAction);
                    intent.setType("application/fido.uaf_client+json");
                    Bundle bundle = new Bundle();
                    bundle.putString("UAFIntentType", "UAF_OPERATION");
                    bundle.putString("message", messageJson);
                    bundle.putString("channelBindings", "{}");
                    intent.putExtras(bundle);

                    // Only the launch is inside this try, so a failure while serializing the
                    // message propagates out of onCreateView.
                    try {
                        startActivityForResult(intent, 2);
                    } catch (Exception e) {
                        logger.logError("~~~~~~~~~~~~TEE", "捕获异常");
                        // A failed launch is answered like a cancelled result with no extras,
                        // which the request-code-2 branch reports to the error handler as 255.
                        onActivityResult(2, Activity.RESULT_CANCELED, null);
                    }
                    break;
                }

                // Completion status expects no answer: it uses plain startActivity, and the
                // fragment removes itself right after the launch.
                case UafClientConfig.UAF_OPERATION_COMPLETION_STATUS:
                    logger.logDebug("~~~~~~~~~~~~TEE", "进入OperationStatus");
                    try {
                        String messageJson = JSONObject.toJSONString(message);
                        Intent intent = new Intent(intentAction);
                        intent.setType("application/fido.uaf_client+json");
                        Bundle bundle = new Bundle();
                        bundle.putString("UAFIntentType", "UAF_OPERATION_COMPLETION_STATUS");
                        bundle.putString("message", messageJson);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        getActivity().getFragmentManager().beginTransaction().remove(this).commit();
                    } catch (Exception e) {
                        logger.logError("~~~~~~~~~~~~TEE", "捕获异常");
                    }
                    break;
            }
            hasOperation = false;
        }
        // The fragment supplies no view of its own; a plain Fragment's onCreateView returns null.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Also called directly with a null Intent after a failed launch, so bundle stays null for
        // those calls.
        logger.logError("~~~~~~~~~~~~TEE", "进入onActivityResult requestCode = " + requestCode);
        Bundle bundle = null;
        if (data != null) {
            bundle = data.getExtras();
        }

        // Discovered authenticators accumulate: the list is created only when null and then
        // appended to, so repeated discoveries add entries rather than replacing them.
        if (requestCode == 0) {
            //如果成功
            if (resultCode == Activity.RESULT_OK && bundle != null && bundle.getShort("errorCode") == 0) {
                String discoveryData = bundle.getString("discoveryData");
                JSONObject object = JSONObject.parseObject(discoveryData);
                // discoveryData is parsed as JSON; the authenticator list is read from "hy" first,
                // and from "availableAuthenticators" only when "hy" is missing.
                JSONArray array = object.getJSONArray("hy");
                if (array == null) {
                    array = object.getJSONArray("availableAuthenticators");
                }

                if (array != null) {
                    for (int ii = 0; ii < array.size(); ii++) {
                        // Each array element is turned back into JSON text and parsed into
                        // Authenticator, so only fields that Authenticator declares carry over.
                        Authenticator authenticator = JSONObject.parseObject(array.get(ii).toString(), Authenticator.class);
                        AuthenticatorInfo authInfo = new AuthenticatorInfo();
                        logger.logError("DISCOVER", "AAID : " + authenticator.aaid);

                        // Each discovered authenticator gets the fixed index 99, hasSettings false
                        // and isRoamingAuthenticator false; every other field is copied from the
                        // client's description.
                        authInfo.authenticatorIndex = 99;
                        authInfo.hasSettings = false;
                        authInfo.aaid = authenticator.aaid;
                        authInfo.assertionScheme = authenticator.assertionScheme;
                        authInfo.authenticationAlgorithm = authenticator.authenticationAlgorithm;
                        authInfo.attestationTypes = authenticator.attestationTypes;
                        authInfo.userVerification = authenticator.userVerification;
                        authInfo.keyProtection = authenticator.keyProtection;
                        authInfo.matcherProtection = authenticator.matcherProtection;
                        authInfo.attachmentHint = authenticator.attachmentHint;
                        authInfo.isSecondFactorOnly = authenticator.isSecondFactorOnly;
                        authInfo.isRoamingAuthenticator = false;
                        authInfo.supportedExtensionIDs = authenticator.supportedExtensionIDs;
                        authInfo.tcDisplayContentType = authenticator.tcDisplayContentType;
                        authInfo.tcDisplayPNGCharacteristics = authenticator.tcDisplayPNGCharacteristics;
                        authInfo.title = authenticator.title;
                        authInfo.description = authenticator.description;
                        authInfo.icon = authenticator.icon;
                        if (GlobalConfiguration.authenticators == null) {
                            GlobalConfiguration.authenticators = new ArrayList<AuthenticatorInfo>();
                        }

                        logger.logError("~~~~~~~~~~~~TEE", "TEE 返回结果");
                        GlobalConfiguration.authenticators.add(authInfo);
                    }
                }
            }
            // Set for every request-code-0 result, whether it was OK, cancelled or carried a
            // non-zero errorCode.
            GlobalConfiguration.discoverFinish = true;
        }

        // A fragment recreated by the system has no handlers: there is nobody to answer.
        if (requestCode == 1 && errorHandler != null) {
            // 5 is reported when the client did not return OK with extras; otherwise the client's
            // own errorCode is forwarded, and Bundle.getShort returns 0 if that key is missing.
            short errorCode = 5;
            if (resultCode == Activity.RESULT_OK && bundle != null) {
                errorCode = bundle.getShort("errorCode");
            }
            Message msg = new Message();
            Bundle errorBundle = new Bundle();
            // The code travels as a short under "ERROR", the same shape ErrorNotifyTask and
            // UafRequestTask send.
            errorBundle.putShort("ERROR", errorCode);
            msg.setData(errorBundle);
            errorHandler.sendMessage(msg);
            logger.logError("~~~~~~~~~~~~TEE", "TEE 返回结果 resultCode：" + "errorCode" + errorCode);
        }


        if (requestCode == 2 && responseHandler != null) {
            // errorCode stays 255 unless the client returns OK with extras; it becomes 0 either
            // when the client reports 0 or when the "errorCode" key is absent, because getShort
            // defaults to 0.
            short errorCode = 255;
            if (resultCode == Activity.RESULT_OK && bundle != null) {
                errorCode = bundle.getShort("errorCode");
                if (errorCode == 0) {
                    // The client's message is expected to hold a "uafProtocolMessage" array. A
                    // parse failure is only logged, and if msg is empty or unparsable, jsonArray
                    // stays null.
                    String msg = bundle.getString("message");
                    logger.logError("~~~~~~~~~~~~TEE", "TEE 返回结果 msg：" + msg);
                    UAFMessage uafMessage = new UAFMessage();
                    JSONArray jsonArray = null;
                    try {
                        if (CodecUtils.isNotEmpty(msg)) {
                            JSONObject jsonObj = JSONObject.parseObject(msg);
                            jsonArray = jsonObj.getJSONArray("uafProtocolMessage");
                        }
                    } catch (Exception e) {
                        Log.e("#######################", Log.getStackTraceString(e));
                    }
                    switch (operation) {
                        case Reg:
                            try {
                                if (jsonArray.size() == 1) {
                                    Log.e("#######################", "TEE Reg");
                                    RegistrationResponse response = jsonArray
                                            .getJSONObject(0).toJavaObject(RegistrationResponse.class);
                                    TAG_UAFV1_REG_ASSERTION assertion = new TAG_UAFV1_REG_ASSERTION();
                                    // Only the first assertion is decoded and parsed; its key
                                    // registration data supplies the aaid and keyID used below.
                                    assertion.parse(CodecUtils.base64Decode(response
                                            .getAssertions().get(0).getAssertion()));
                                    // The request is read again from the stored outgoing message
                                    // to get the username. The text that
                                    // CodecUtils.substringAfterLast takes from it at "_" selects
                                    // the flow, and "01" forwards the client's array unchanged.
                                    RegistrationRequest request = JSONArray
                                            .parseArray(message.uafProtocolMessage)
                                            .getJSONObject(0).toJavaObject(RegistrationRequest.class);
                                    String authType = CodecUtils.substringAfterLast(request.getUsername(), "_");
                                    Log.e("#######################", "TEE Reg authType " + authType);
                                    if(authType.equals("01")){
                                        uafMessage.uafProtocolMessage = jsonArray.toJSONString();
                                        Log.e("#######################", "TEE Reg UAFmessage.uafProtocolMessage =  " + uafMessage.uafProtocolMessage);
                                    }else {
                                        // The other flow builds a request over the key pair
                                        // KeyUtils returns for the registered keyID. The subject
                                        // CN joins the username and the aaid, and O includes the
                                        // current time in milliseconds, so two registrations give
                                        // different subjects.
                                        String aca = request.getUsername() + assertion.uafv1Krd.aaid;
                                        KeyPair keyPair = KeyUtils.getKeyPair(assertion.uafv1Krd.keyID, getContext());
                                        DistinguishedName distinguishedName = new DistinguishedName("CN=" + aca + ",O=cfca" + System.currentTimeMillis() + ",OU=cfca,C=CN");
                                        CertificateBuilder certificateBuilder = new CertificateBuilder("SHA256withRSA", distinguishedName, keyPair.getPublic(), keyPair.getPrivate());
                                        byte[] pkcs10 = certificateBuilder.getEncoded();
                                        // The bytes from CertificateBuilder are encoded as
                                        // URL-safe base64 with no line breaks and set on the
                                        // response, which is then serialized alone as a
                                        // one-element JSON array.
                                        byte[] pkcs10_base64 = Base64.encode(pkcs10, Base64.NO_WRAP | Base64.URL_SAFE);
                                        response.setPKCS10(new String(pkcs10_base64));
                                        uafMessage.uafProtocolMessage = "[" + JSONObject.toJSONString(response) + "]";
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                logger.logError("~~~~~~~~~~~~TEE", "TEE 返回结果 e：" + Log.getStackTraceString(e));
                                errorCode = 255;
                            }
                            break;
                        case Auth:
                            try {
                                if (jsonArray.size() == 1) {
                                    AuthenticationResponse response = jsonArray
                                            .getJSONObject(0).toJavaObject(AuthenticationResponse.class);
                                    // The stored request is read again here only to check it for
                                    // transactions.
                                    AuthenticationRequest request = JSONArray
                                            .parseArray(message.uafProtocolMessage)
                                            .getJSONObject(0).toJavaObject(AuthenticationRequest.class);
                                    TAG_UAFV1_AUTH_ASSERTION assertion = new TAG_UAFV1_AUTH_ASSERTION();
                                    byte[] authAssertionByte = CodecUtils.base64Decode(response
                                            .getAssertions().get(0).getAssertion());
                                    // a tag is consumed only when it matches the expected one
                                    int pos = 0;
                                    // Arguments are evaluated left to right, so byteToShort gets
                                    // the old pos and the old pos plus 2, and pos itself ends two
                                    // bytes further on: from pos 0 the command comes from bytes 0
                                    // and 1, and pos becomes 2.
                                    assertion.cmd = (short) Utility.byteToShort(authAssertionByte, pos, pos += 2);
                                    // The overall length is read only to move pos to 4; it is not
                                    // used to bound the parsing that follows.
                                    int assertionLen = Utility.byteToShort(authAssertionByte, pos, pos += 2);
                                    // Peeks at offset 4 without moving pos; if this tag does not
                                    // match, the signature tag is checked at that same offset.
                                    int signedDataTag = Utility.byteToShort(authAssertionByte, pos, pos + 2);
                                    if (15876 == signedDataTag) {
                                        pos += 2;
                                        // The signed-data block is copied out and pos skips past
                                        // it. For example, with a length of 60 read from bytes 6
                                        // and 7, bytes 8 to 67 are copied and pos becomes 68,
                                        // where the signature tag is expected.
                                        int signedDataLen = Utility.byteToShort(authAssertionByte, pos, pos += 2);
                                        byte[] signedData = new byte[signedDataLen];
                                        System.arraycopy(authAssertionByte, pos, signedData, 0, signedDataLen);
                                        pos += signedDataLen;
                                        // A second cursor walks the copied block with fields in a
                                        // fixed order. Each field is read only if its tag sits at
                                        // the current position; an absent field leaves its member
                                        // unset, and the next check looks at the same offset.
                                        int pos2 = 0;
                                        assertion.signedData = new TAG_UAFV1_SIGNED_DATA();
                                        if (11787 == Utility.byteToShort(signedData, pos2, pos2 + 2)) {
                                            pos2 += 2;
                                            int aaidLen = Utility.byteToShort(signedData, pos2, pos2 += 2);
                                            if (aaidLen > 0) {
                                                // The aaid bytes are turned into text by
                                                // Utility.byteToStr over exactly aaidLen bytes.
                                                assertion.signedData.aaid = Utility.byteToStr(signedData, pos2, pos2 += aaidLen);
                                            }
                                        }
                                        if (11790 == Utility.byteToShort(signedData, pos2, pos2 + 2)) {
                                            pos2 += 2;
                                            int assInfoLen = Utility.byteToShort(signedData, pos2, pos2 += 2);
                                            if (assInfoLen > 0) {
                                                // A positive declared length always reads five
                                                // bytes, whatever its value: a 2-byte version, a
                                                // 1-byte mode and a 2-byte algorithm.
                                                assertion.signedData.authenticatorVersion = (short) Utility.byteToShort(signedData, pos2, pos2 += 2);
                                                assertion.signedData.authenticationMode = signedData[pos2++];
                                                assertion.signedData.signatureAlgAndEncoding
                                                        = (short) Utility.byteToShort(signedData, pos2, pos2 += 2);
                                            }
                                        }
                                        if (11791 == Utility.byteToShort(signedData, pos2, pos2 + 2)) {
                                            pos2 += 2;
                                            int authenNonceLen = Utility.byteToShort(signedData, pos2, pos2 += 2);
                                            if (authenNonceLen > 0) {
                                                // The authenticator nonce is copied only when its
                                                // declared length is positive; a zero length
                                                // consumes just the tag and length.
                                                assertion.signedData.authnrNonce = new byte[authenNonceLen];
                                                System.arraycopy(signedData, pos2, assertion.signedData.authnrNonce , 0, authenNonceLen);
                                                pos2 += authenNonceLen;
                                            }
                                        }
                                        if (11786 == Utility.byteToShort(signedData, pos2, pos2 + 2)) {
                                            pos2 += 2;
                                            int finalChallengeLen = Utility.byteToShort(signedData, pos2, pos2 += 2);
                                            if (finalChallengeLen > 0) {
                                                // The final challenge is copied into its own array
                                                // with the declared length.
                                                assertion.signedData.finalChallenge = new byte[finalChallengeLen];
                                                System.arraycopy(signedData, pos2, assertion.signedData.finalChallenge, 0, finalChallengeLen);
                                                pos2 += finalChallengeLen;
                                            }
                                        }
                                        if (11792 == Utility.byteToShort(signedData, pos2, pos2 + 2)) {
                                            pos2 += 2;
                                            int tcLen = Utility.byteToShort(signedData, pos2, pos2 += 2);
                                            if (tcLen > 0) {
                                                // The transaction-content hash is stored as raw
                                                // bytes, the same way as the nonce and the
                                                // challenge.
                                                assertion.signedData.tcHash = new byte[tcLen];
                                                System.arraycopy(signedData, pos2, assertion.signedData.tcHash, 0, tcLen);
                                                pos2 += tcLen;
                                            }
                                        }
                                        if (11785 == Utility.byteToShort(signedData, pos2, pos2 + 2)) {
                                            pos2 += 2;
                                            int keyIdLen = Utility.byteToShort(signedData, pos2, pos2 += 2);
                                            if (keyIdLen > 0) {
                                                // This keyID is the one the transaction branch below
                                                // turns into a string to load the signing key.
                                                assertion.signedData.keyID = new byte[keyIdLen];
                                                System.arraycopy(signedData, pos2, assertion.signedData.keyID, 0, keyIdLen);
                                                pos2 += keyIdLen;
                                            }
                                        }
                                        if (11789 == Utility.byteToShort(signedData, pos2, pos2 + 2)) {
                                            pos2 += 2;
                                            int AUTH_COUNTERSLen = Utility.byteToShort(signedData, pos2, pos2 += 2);
                                            if (AUTH_COUNTERSLen > 0) {
                                                // As many counter bytes as the declared length are
                                                // passed to byteToInt, and the result becomes
                                                // signCounter.
                                                assertion.signedData.signCounter = Utility.byteToInt(signedData, pos2, pos2 += AUTH_COUNTERSLen);
                                            }
                                        }
                                        if (260 == Utility.byteToShort(signedData, pos2, pos2 + 2)) {
                                            pos2 += 2;
                                            int uviLen = Utility.byteToShort(signedData, pos2, pos2 += 2);
                                            if (uviLen > 0) {
                                                // The uvi is stored as text via byteToStr, as with
                                                // the aaid.
                                                assertion.signedData.uvi = Utility.byteToStr(signedData, pos2, pos2 += uviLen);
                                            }
                                        }
                                    }
                                    // The outer cursor is just past the signed data, or still at
                                    // offset 4 if no signed-data tag matched.
                                    if (11782 == Utility.byteToShort(authAssertionByte, pos, pos + 2)) {
                                        pos += 2;
                                        int signatureLen = Utility.byteToShort(authAssertionByte, pos, pos += 2);
                                        assertion.signature = new byte[signatureLen];
                                        System.arraycopy(authAssertionByte, pos, assertion.signature, 0, signatureLen);
                                        pos += signatureLen;
                                    }
                                    // Any extension block after the signature is copied out and
                                    // parsed by TAG_EXTENSION.parse.
                                    if (15889 == Utility.byteToShort(authAssertionByte, pos, pos + 2)) {
                                        pos += 2;
                                        int extensionLen = Utility.byteToShort(authAssertionByte, pos, pos += 2);
                                        byte[] extension = new byte[extensionLen];
                                        System.arraycopy(authAssertionByte, pos, extension, 0, extensionLen);
                                        assertion.extension = new TAG_EXTENSION();
                                        assertion.extension.parse(extension);
                                    }
                                    // With no transaction in the request, the client's array is
                                    // forwarded unchanged. Otherwise the first transaction's
                                    // content is signed with the private key loaded by the keyID
                                    // string, and the result is set on the response as URL-safe
                                    // base64.
                                    if(request.getTransaction()==null||request.getTransaction().size()==0){
                                        uafMessage.uafProtocolMessage = jsonArray.toJSONString();
                                    }else {
                                        byte[] keyid = assertion.signedData.keyID;
                                        PrivateKey key = KeyUtils.loadPrivateKey(new String(keyid));
                                        // String.getBytes() uses the platform default charset,
                                        // which is UTF-8 on Android.
                                        byte[] tc = request.getTransaction().get(0).getContent().getBytes();
                                        byte[] signature = null;
                                        if (Build.VERSION.SDK_INT >= 18)
                                            signature = CryptoTools.signData(key, "SHA256withRSA", tc);
                                        byte[] signature_base64 = Base64.encode(signature, Base64.NO_WRAP | Base64.URL_SAFE);
                                        response.setSignature(new String(signature_base64));
                                        uafMessage.uafProtocolMessage = "[" + JSONObject.toJSONString(response) + "]";
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                errorCode = 255;
                            }
                            break;
                        case Dereg:
                            // Deregistration uses nothing from the client's message; a fixed text
                            // string is set as the protocol message.
                            uafMessage.uafProtocolMessage = "解绑成功";
                            break;
                    }
                    if (errorCode == 0) {
                        // Success goes to the response handler with what 0 and the rebuilt
                        // UAFMessage as obj.
                        responseHandler.obtainMessage(errorCode, uafMessage).sendToTarget();
                    }
                    logger.logError("~~~~~~~~~~~~TEE", "TEE 返回结果 ");
                }
            }
            // Reached for any non-zero code, including a client that returned OK with its own
            // non-zero errorCode, or 255 set by a failed rebuild.
            if (errorCode != 0) {
                // after an OK result errorCode is already the client's, or 255 if its response could not be used
                if (resultCode != Activity.RESULT_OK && bundle != null && bundle.containsKey("errorCode")) {
                    errorCode = bundle.getShort("errorCode");
                }
                Message msg = new Message();
                Bundle errorBundle = new Bundle();
                errorBundle.putShort("ERROR", errorCode);
                msg.setData(errorBundle);
                errorHandler.sendMessage(msg);
            }

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
