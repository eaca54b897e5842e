/*
 * Runs one fingerprint-gated FIDO UAF authenticator step, either a registration or a sign, for the
 * command bytes and type passed in the launch intent. onCreate checks that fingerprint use is
 * possible, then starts a FingerNAuthThread, or posts a numeric code to the SDK handler and
 * closes. createCryptoObject parses the pending command and wraps a SHA256withRSA Signature,
 * initialised with the matching private key, for the prompt. authenticate hands it to
 * FingerprintManager. doRegister and doSign build the serialized assertions with that Signature
 * and keep a per-key signature counter in AuthRecordStore. The cancel signal, the listening flag
 * and userCancelled are shared by pause, resume and back handling, so an interrupted prompt
 * restarts unless the user cancelled.
 */
package cn.com.dalrevex.fido.ui.finger;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.dalrevex.fido.bean.SecCheckResult;
import cn.com.dalrevex.fido.bean.authenticator.DeviceInfo;
import cn.com.dalrevex.fido.bean.authenticator.command.RegisterCommand;
import cn.com.dalrevex.fido.bean.authenticator.command.RegisterResponse;
import cn.com.dalrevex.fido.bean.authenticator.command.SignCommand;
import cn.com.dalrevex.fido.bean.authenticator.command.SignResponse;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_ATTESTATION_BASIC_FULL;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_ATTESTATION_BASIC_SURROGATE;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_EXTENSION;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_EXTENSION2;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_UAFV1_AUTH_ASSERTION;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_UAFV1_KRD;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_UAFV1_REG_ASSERTION;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_UAFV1_SIGNED_DATA;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_USERNAME_AND_KEYHANDLE;
import cn.com.dalrevex.fido.bean.record.CounterRecord;
import cn.com.dalrevex.fido.bean.uafclient.OperationType;
import cn.com.dalrevex.fido.common.PngDisplaySettings;
import cn.com.dalrevex.fido.storage.AuthRecordStore;
import cn.com.dalrevex.fido.ui.FIDOUISDK;
import cn.com.dalrevex.fido.util.CodecUtils;
import cn.com.dalrevex.fido.util.CryptoTools;
import cn.com.dalrevex.fido.util.KeyUtils;
import cn.com.dalrevex.fido.util.LogHelper;
import cn.com.dalrevex.fido.util.Utility;
import cn.com.dalrevex.fido.util.asn1.x500.DistinguishedName;
import cn.com.dalrevex.fido.util.csr.CertificateBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Fingerprint authentication screen for FIDO UAF registration and signing.
 */
public class FingerNActivity extends
        Activity {
    /**
     * Holds the counter records that doRegister and doSign look up, update or insert for each key.
     */
    private AuthRecordStore recordStore;
    /**
     * Cleared after the first reported match failure by showAuthError or disableErrorDisplay, so
     * later failures are not reported again.
     */
    boolean canShowError = true;
    /**
     * Once set, onResume no longer restarts the prompt and showAuthError stays silent.
     */
    boolean userCancelled = false;
    String authType = null;//认证类型
    byte[] fidoCmd = null;
    List<DeviceInfo> matchedKeyRecords = new ArrayList<>(); //匹配的keyHandle数组
    SignCommand signCommand = new SignCommand();
    RegisterCommand registerCommand = new RegisterCommand();
    int attemptCount = 0;
    LogHelper logHelper;
    // views
    RelativeLayout exitLayout;
    private TextView authTitleView, titleTopView;
    TextView scanTextView, changeModeView;
    View verticalLine;
    /**
     * Shared SDK handler that receives the numeric result codes sent from onCreate and
     * onBackPressed.
     */
    Handler handler;
    FingerprintManager fingerprintManager;
    // security tools
    private KeyguardManager keyguardManager;
    // fingerprint parameters
    private CancellationSignal cancelSignal = new CancellationSignal();
    private FingerprintManager.CryptoObject cryptoObject;
    /**
     * Set only by authenticate, so onResume restarts a prompt only if one was started before the
     * pause.
     */
    private boolean listening = false;
    /**
     * Callback object given the activity, passed to every FingerprintManager.authenticate call.
     */
    private FingerprintManager.AuthenticationCallback authCallback = new FingerNAuthCallback(this);

    /**
     * Flags the activity as cancelled by the user and always returns true.
     */
    static boolean markUserCancelled(FingerNActivity activity) {
        activity.userCancelled = true;
        return true;
    }

    /**
     * Stops further error reports from showAuthError and always returns false.
     */
    static boolean disableErrorDisplay(FingerNActivity activity) {
        activity.canShowError = false;
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The store needs the application context, so it must exist before any register or sign
        // work begins.
        recordStore = new AuthRecordStore(getApplicationContext());
        // Layout and view ids are resolved by name at run time through getIdentifier rather than
        // through generated R constants.
        setContentView(this.getResources().getIdentifier("activity_finger", "layout", this.getPackageName()));

        // The type is compared to OperationType Reg and Auth names in createCryptoObject, and
        // fidoCmd holds the TLV command it parses.
        authType = getIntent().getStringExtra("type");
        fidoCmd = getIntent().getByteArrayExtra("fidoCmd");

        logHelper = LogHelper.getInstance();
        authTitleView = findViewById(this.getResources().getIdentifier("authTitle", "id", this.getPackageName()));
        scanTextView = findViewById(this.getResources().getIdentifier("user_scan_text", "id", this.getPackageName()));
        titleTopView = findViewById(this.getResources().getIdentifier("authTitle_top", "id", this.getPackageName()));
        exitLayout = findViewById(this.getResources().getIdentifier("exit_layout", "id", this.getPackageName()));
        verticalLine = findViewById(this.getResources().getIdentifier("vertical_line", "id", this.getPackageName()));
        changeModeView = findViewById(this.getResources().getIdentifier("change_login_mode", "id", this.getPackageName()));
        changeModeView.setOnClickListener(new FingerNSwitchAuthListener(this));
        View cancelButton = findViewById(this.getResources().getIdentifier("btn_cancel", "id", this.getPackageName()));
        cancelButton.setOnClickListener(new FingerNCancelListener(this));
        // Taken after the views are wired so that both the success and the failure paths below can
        // post to it.
        handler = FIDOUISDK.getHandler();

        fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // Zero means every check passed, and any other value is the code of the first failed
        // check.
        int errorCode = checkFingerprintAvailable();

        //指纹认证步骤
        if (errorCode == 0) {
            //认证
            userCancelled = false;
            // On success the prompt work runs in FingerNAuthThread, off the main thread.
            Thread t = new FingerNAuthThread(this);
            t.start();
        } else {
            // On failure the check's code goes to the SDK handler and the screen closes without
            // showing a prompt.
            handler.sendEmptyMessage(errorCode);
            finish();
        }
    }


    /**
     * Checks run in a fixed order and the first failure wins: API level, then permission, then
     * hardware, then secure lock screen, then enrolled fingerprints. For example, a device with
     * hardware but no screen lock returns 29 even if no fingerprint is enrolled.
     */
    private int checkFingerprintAvailable() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return 26;
        }
        // checkSelfPermission only exists from API 23, which the previous check already
        // guarantees.
        if (checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return 27;
        }
        try {
            if (fingerprintManager == null) {// 判断设备是否支持指纹
                return 28;
            }
            // The hardware query is made by reflection, so any exception from lookup or invocation
            // is treated like missing hardware and returns 28.
            Boolean isHardwareDetected = (Boolean) FingerprintManager.class.getDeclaredMethod("isHardwareDetected").invoke(fingerprintManager);
            if (!isHardwareDetected) {
                return 28;
            }
        } catch (Exception e) {
            return 28;
        }
        // Android only allows fingerprint use when a secure lock screen is set.
        if (!keyguardManager.isKeyguardSecure()) {// 判断是否设置了安全锁屏
            return 29;
        }
        try {
            if (fingerprintManager == null) {// 判断设备是否支持指纹
                return 28;
            }
            // 获取是否已有识别的指纹
            Boolean hasFingerprints = (Boolean) FingerprintManager.class.getDeclaredMethod("hasEnrolledFingerprints").invoke(fingerprintManager);
            // A failed reflective call for enrolled fingerprints is reported the same way as
            // having none, with code 30.
            if (!hasFingerprints) {
                return 30;
            }
        } catch (Exception e) {
            return 30;
        }

        // All checks passed, so the caller may start authentication.
        return 0;
    }

    // authenticate with android native fingerprint process
    public final void authenticate(FingerprintManager.CryptoObject cryptoObj) {
        // The crypto object is kept and listening set so onResume can repeat this call with the
        // same object after a pause.
        this.cryptoObject = cryptoObj;
        listening = true;
        // Uses the current cancel signal, which is null after cancelAuthentication until onResume
        // makes a new one; flags are 0 and no handler is given.
        fingerprintManager.authenticate(cryptoObj, this.cancelSignal, 0, this.authCallback, null);
    }

    /**
     * Fills matchedKeyRecords with every key handle from the sign command that parses and whose
     * deviceName equals the command's khAccessToken. For example, three handles where one fails to
     * parse and one matches give a list of one.
     */
    private void parseSignCommand(byte[] tlvBytes) {
        signCommand.deserialize(tlvBytes);
        // The list is replaced, not appended to, so records from an earlier parse never leak into
        // this command.
        matchedKeyRecords = new ArrayList<>();
        List<String> keyHandles = signCommand.keyHandles;
        for (String keyHandle : keyHandles) {
            DeviceInfo deviceInfo = KeyUtils.parseKeyHandle(keyHandle);

            if (deviceInfo != null) {
                // Handles for which KeyUtils.parseKeyHandle returns null are skipped silently.
                boolean match = deviceInfo.deviceName.equals(signCommand.khAccessToken);
                if (match) {
                    matchedKeyRecords.add(deviceInfo);
                }
            }
        }
    }

    /**
     * Builds a UAF registration response for registerCommand, which createCryptoObject must
     * already have deserialized. Returns null if the key pair or the secCheck result is missing.
     * Returns a response with status 7 for an attestation type outside PngDisplaySettings.codes,
     * and status 1 when attestation signing throws.
     */
    final RegisterResponse doRegister(FingerprintManager.CryptoObject cryptoObj, String fingerData) {
        LogHelper.logDebug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~~~setp into doRegProcess ");
        RegisterResponse regResp = new RegisterResponse();
        // The attestation type must be one of the listed codes before any key or counter work is
        // done.
        if (PngDisplaySettings.codes.indexOf(registerCommand.attestationType) == -1) {
            // unsupported attestation type
            regResp.statusCode = 7;
        } else {
            // The key is looked up under the user name followed by the fixed AAID "004D#0201", the
            // same string createCryptoObject used when generating it.
            KeyPair keyPair = KeyUtils.getKeyPair(355, registerCommand.userName + "004D#0201");
            if (keyPair == null) {
                return null;
            }

            byte[] rawPublicKey = KeyUtils.encodePublicKey(keyPair);
            String key = CryptoTools.encodeKey(keyPair.getPrivate());
            DeviceInfo deviceInfo = new DeviceInfo();
            // The key handle carries the access token, the encoded private key and the user name,
            // which parseKeyHandle later reads back in parseSignCommand.
            deviceInfo.deviceName = registerCommand.khAccessToken;
            deviceInfo.serialNumber = key;
            deviceInfo.firmwareVersion = registerCommand.userName;
            String keyHandle = KeyUtils.buildKeyHandle(deviceInfo);
            // The key ID is the first 32 characters of the SHA-256 hex of the key handle, the same
            // derivation doSign uses to find this counter record.
            String keyID = CryptoTools.sha256Hex(keyHandle).substring(0, 32);
            TAG_UAFV1_KRD newKRD = new TAG_UAFV1_KRD();
            newKRD.aaid = "004D#0201";
            newKRD.authenticatorVersion = 1;
            newKRD.authenticationMode = 1;
            newKRD.signatureAlgAndEncoding = 0x63;
            newKRD.publicKeyAlgAndEncoding = 355;
            newKRD.finalChallenge = registerCommand.finalChallenge;
            newKRD.keyID = keyID;
            // Counter records are keyed by AAID, key ID and user name.
            CounterRecord counterRecord = recordStore.findRecord("004D#0201", keyID, registerCommand.userName);

            //更新计数器
            int signCount = 1;
            // The counter starts at 1, or moves one past a stored value. For example, a stored
            // counter of 4 becomes 5 and is saved, while a missing record is inserted and 1 is
            // sent.
            if (counterRecord != null) {
                signCount += counterRecord.getCounter();
                counterRecord.setCounter(signCount);
                recordStore.updateRecord(counterRecord);
            } else {
                CounterRecord saveRecord = new CounterRecord("004D#0201", keyID, registerCommand.userName);
                recordStore.insertRecord(saveRecord);
            }
            // The registration counter is always sent as 0, while the sign counter follows the
            // stored record.
            newKRD.signCounter = signCount;
            newKRD.regCounter = 0;
            newKRD.publicKey = rawPublicKey;
            // The user verification index is derived from the key ID and the fingerprint data
            // given by the caller.
            String uvi = KeyUtils.computeUvi(keyID, fingerData);
            newKRD.uvi = uvi;
            byte[] krdBytes = newKRD.serialize();
            TAG_UAFV1_REG_ASSERTION regAssertion = new TAG_UAFV1_REG_ASSERTION();
            // The serialized KRD is the data the attestation signature covers in both attestation
            // branches below.
            byte[] signBytes = krdBytes;
            // Basic-full attestation: the Signature and the KRD go to CryptoTools.secCheck
            // together with a local file path and a fixed check value, and the returned signature
            // becomes the attestation signature.
            if (registerCommand.attestationType == 0x3E07) {
                byte[] secCheckSign = null;
                TAG_EXTENSION tag_extension = null;
                TAG_EXTENSION2 tag_extension2 = null;
                try {
                    Signature signature = cryptoObj.getSignature();
                    final String checkData = "I0SC8XmUeQLuAijjco52P4VVF1ie4vycdhn4SHufo2fawAeXwBokCiwQawHv1LYX_om";
                    String filePath = getFilesDir().getPath() + "/fidoTable";

                    // Reads extensions.get(0) without a size check, so an empty or null extension
                    // list throws. The catch below answers that with status 1.
                    boolean isDownLoadCert = "true".equals(registerCommand.extensions.get(0).data);
                    if (isDownLoadCert) {
                        LogHelper.logDebug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~下载证书");
                        // The subject name embeds the current time in milliseconds, so each
                        // request gets a distinct organisation field.
                        DistinguishedName distinguishedName = new DistinguishedName("CN=" + deviceInfo.firmwareVersion + ",O=cfca" + System.currentTimeMillis() + ",OU=cfca,C=CN");
                        CertificateBuilder p10Builder = new CertificateBuilder("SHA256withRSA", distinguishedName, keyPair.getPublic());
                        // Here secCheck is also given the certificate request info, and its result
                        // data is later set as the request's signature.
                        SecCheckResult secCheckResult = CryptoTools.secCheck(this, filePath, signature,
                                registerCommand.userName + "004D#0201", Base64.decode(checkData.getBytes("ISO-8859-1"), Base64.NO_WRAP | Base64.URL_SAFE), p10Builder.getRequestInfo(), signBytes);
                        // A null secCheck result makes the whole method return null instead of a
                        // status-coded response.
                        if (secCheckResult == null) {
                            return null;
                        }
                        // The attestation signature comes from secCheck, not from a direct
                        // Signature.sign call.
                        secCheckSign = secCheckResult.signature;
                        p10Builder.setSignature(secCheckResult.data);
                        tag_extension = new TAG_EXTENSION();
                        tag_extension.id = "encrypt";
                        // Base64.DEFAULT inserts line breaks into the encoded request, unlike the
                        // NO_WRAP encoding used for the chain entries.
                        tag_extension.data = new String(Base64.encode(p10Builder.getEncoded(), Base64.DEFAULT));
                        // The "cert" extension carries the key's certificate chain as a JSON array
                        // of Base64 DER strings.
                        Certificate[] certificateChain = CryptoTools.getCertificateChain(registerCommand.userName + "004D#0201");
                        JSONArray jsonArray = new JSONArray();
                        for (Certificate certificate : certificateChain) {
                            jsonArray.add(Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP));
                        }
                        tag_extension2 = new TAG_EXTENSION2();
                        tag_extension2.id = "cert";
                        tag_extension2.data = JSON.toJSONString(jsonArray);
                    } else {
                        SecCheckResult secCheckResult = CryptoTools.secCheck(this, filePath, signature, registerCommand.userName + "004D#0201", Base64.decode(checkData.getBytes("ISO-8859-1"), Base64.NO_WRAP | Base64.URL_SAFE), null, signBytes);
                        if (secCheckResult == null) {
                            return null;
                        }
                        secCheckSign = secCheckResult.signature;
                        Certificate[] certificateChain = CryptoTools.getCertificateChain(registerCommand.userName + "004D#0201");
                        JSONArray jsonArray = new JSONArray();
                        for (Certificate certificate : certificateChain) {
                            jsonArray.add(Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP));
                        }
                        tag_extension2 = new TAG_EXTENSION2();
                        tag_extension2.id = "cert";
                        tag_extension2.data = JSON.toJSONString(jsonArray);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while signing or building extensions, including a missing first
                    // extension, yields a status 1 response rather than an exception.
                    regResp.statusCode = 1;
                    return regResp;
                }
                TAG_ATTESTATION_BASIC_FULL attestationBasicFull = new TAG_ATTESTATION_BASIC_FULL();
                attestationBasicFull.signature = secCheckSign;
                List<String> stringList = new ArrayList<>();
                // The attestation certificate list holds one fixed Base64 certificate, whatever
                // key was generated.
                stringList.add("MIIBnzCCAUOgAwIBAgIIcNHnNRGfkbEwDAYIKoEcz1UBg3UFADAfMQswCQYDVQQGEwJDTjEQMA4GA1UEAwwHRklET19DQTAeFw0yMzAzMTUwNzEwMDNaFw0yODAzMTUwNzEwMDNaMCYxCzAJBgNVBAYTAkNOMRcwFQYDVQQDDA5hbmRyb2lkZmluZ2VyMTBZMBMGByqGSM49AgEGCCqBHM9VAYItA0IABPfEfH0cha1sxqNGgAL1F2BWHM/GPqdcV0TrlozjBpuT/+DAeY3TYovDnCF5MQgUhToP1E8LgZHu+FrWWP9wjkujYDBeMB0GA1UdDgQWBBS77oU4w2OTifzs9djBl8BEH+2pUjAMBgNVHRMBAf8EAjAAMB8GA1UdIwQYMBaAFEUz7yxE/7Q2erKqxiiM57+44CR3MA4GA1UdDwEB/wQEAwIHADAMBggqgRzPVQGDdQUAA0gAMEUCIBJfrfnQsNe/ZechNdso3B7evRAClP+jOMDgEjZqOgRaAiEAtOILrju020JZWLxQlil2hCjyNCBp6773nLJBu+C79NY=");
                attestationBasicFull.certificate = stringList;
                regAssertion.attestationBasicFull = attestationBasicFull;
                regAssertion.extension = tag_extension;
                regAssertion.extension2 = tag_extension2;
            }
            // Surrogate attestation: the KRD is signed directly with the Signature from the
            // fingerprint crypto object.
            if (registerCommand.attestationType == 0x3E08) {
                TAG_EXTENSION tag_extension = null;
                TAG_EXTENSION2 tag_extension2 = null;
                byte[] tempSign = null;
                try {
                    Signature signature = cryptoObj.getSignature();
                    boolean isP10 = "true".equals(registerCommand.extensions.get(0).data);
                    if (isP10) {
                        DistinguishedName distinguishedName = new DistinguishedName("CN=" + deviceInfo.firmwareVersion + ",O=cfca" + System.currentTimeMillis() + ",OU=cfca,C=CN");
                        // The request builder is given the same Signature, and it is built and
                        // encoded before the KRD is fed to that Signature.
                        CertificateBuilder p10Builder = new CertificateBuilder("SHA256withRSA", distinguishedName, keyPair.getPublic(), signature);
                        tag_extension = new TAG_EXTENSION();
                        tag_extension.id = "encrypt";
                        tag_extension.data = new String(Base64.encode(p10Builder.getEncoded(), Base64.DEFAULT));
                        regAssertion.extension = tag_extension;
                        Certificate[] certificateChain = CryptoTools.getCertificateChain(registerCommand.userName + "004D#0201");
                        JSONArray jsonArray = new JSONArray();
                        for (Certificate certificate : certificateChain) {
                            jsonArray.add(Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP));
                        }
                        tag_extension2 = new TAG_EXTENSION2();
                        tag_extension2.id = "cert";
                        tag_extension2.data = JSON.toJSONString(jsonArray);
                        // The KRD signature is taken last, after any request encoding has used the
                        // Signature.
                        signature.update(signBytes);
                        tempSign = signature.sign();
                    } else {
                        Certificate[] certificateChain = CryptoTools.getCertificateChain(registerCommand.userName + "004D#0201");
                        JSONArray jsonArray = new JSONArray();
                        for (Certificate certificate : certificateChain) {
                            jsonArray.add(Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP));
                        }
                        tag_extension2 = new TAG_EXTENSION2();
                        tag_extension2.id = "cert";
                        tag_extension2.data = JSON.toJSONString(jsonArray);
                        signature.update(signBytes);
                        tempSign = signature.sign();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    regResp.statusCode = 1;
                    return regResp;
                }
                TAG_ATTESTATION_BASIC_SURROGATE attestationSurrogate = new TAG_ATTESTATION_BASIC_SURROGATE();
                attestationSurrogate.signature = tempSign;
                regAssertion.attestationBasicSurrogate = attestationSurrogate;
                regAssertion.extension = tag_extension;
                regAssertion.extension2 = tag_extension2;
            }

            // A type that is in the supported codes but matches neither branch yields an assertion
            // holding only the KRD.
            regAssertion.uafv1Krd = newKRD;
            regResp.statusCode = 0;
            regResp.assertion = regAssertion.serialize();
            regResp.keyHandle = keyHandle;
        }
        return regResp;
    }

    /**
     * Builds a UAF sign response from signCommand and matchedKeyRecords, both filled by
     * parseSignCommand in createCryptoObject. No match gives status 2, several matches give a list
     * of user names and key handles to choose from, and exactly one gives a signed assertion.
     */
    final SignResponse doSign(FingerprintManager.CryptoObject cryptoObj, String fingerData) {
        LogHelper.logDebug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~setp into doSignProcess ");
        SignResponse signResponse = new SignResponse();
        String transactionContent = signCommand.transactionContent;
        List<TAG_EXTENSION> extensions = signCommand.extensions;
        // Status 2 is returned when no key handle in the command matched the access token.
        if (matchedKeyRecords.size() == 0) {
            signResponse.statusCode = 2;
            return signResponse;
        } else if (matchedKeyRecords.size() > 1) {
            // With several matches no assertion is built, and each candidate's key handle is
            // rebuilt from its parsed record.
            List<TAG_USERNAME_AND_KEYHANDLE> tag_username_and_keyhandles = new ArrayList<>();
            for (DeviceInfo deviceInfo : matchedKeyRecords) {
                String userName = deviceInfo.firmwareVersion;
                String keyHandle = KeyUtils.buildKeyHandle(deviceInfo);
                TAG_USERNAME_AND_KEYHANDLE usernameAndKeyHandle = new TAG_USERNAME_AND_KEYHANDLE();
                usernameAndKeyHandle.keyHandle = keyHandle;
                usernameAndKeyHandle.userName = userName;
                tag_username_and_keyhandles.add(usernameAndKeyHandle);
            }
            signResponse.userNameAndKeyHandle = tag_username_and_keyhandles;
        } else if (matchedKeyRecords.size() == 1) {
            // Only this branch signs, and it matches createCryptoObject, which loads a key only
            // for exactly one match.
            DeviceInfo deviceInfo = matchedKeyRecords.get(0);
            String keyHandle = KeyUtils.buildKeyHandle(deviceInfo);
            TAG_UAFV1_SIGNED_DATA signedData = new TAG_UAFV1_SIGNED_DATA();
            signedData.authenticationMode = 0x01;
            // Transaction content switches the mode to 2 and adds its SHA-256 hash. Empty content
            // keeps mode 1.
            if (CodecUtils.isNotEmpty(transactionContent)) {
                signedData.tcHash = CryptoTools.digestString(transactionContent, "SHA256");
                signedData.authenticationMode = 0x02;
            }
            TAG_UAFV1_AUTH_ASSERTION assertion = new TAG_UAFV1_AUTH_ASSERTION();
            signedData.aaid = "004D#0201";
            signedData.authenticatorVersion = 1;
            signedData.signatureAlgAndEncoding = 0x63;
            signedData.authnrNonce = CryptoTools.generateRandomBytes();
            signedData.finalChallenge = signCommand.finalChallenge;
            // In mode 1 any hash is cleared so the signed data carries no transaction hash.
            if (signedData.authenticationMode == 0x01) {
                signedData.tcHash = null;
            }
            // The key ID uses the same derivation as in doRegister, so the counter record made at
            // registration is found here.
            String keyId = CryptoTools.sha256Hex(keyHandle).substring(0, 32);
            signedData.keyID = Utility.strToByte(keyId);
            // The counter moves one past the stored value, or starts at 1 with a new record, just
            // as in doRegister.
            CounterRecord counterRecord = recordStore.findRecord("004D#0201", keyId, deviceInfo.firmwareVersion);
            //更新计数器
            int signCount = 1;
            if (counterRecord != null) {
                signCount += counterRecord.getCounter();
                counterRecord.setCounter(signCount);
                recordStore.updateRecord(counterRecord);
            } else {
                CounterRecord saveRecord = new CounterRecord("004D#0201", keyId, deviceInfo.firmwareVersion);
                recordStore.insertRecord(saveRecord);
            }
            // The value sent is the one just saved, so each sign raises it by one.
            signedData.signCounter = signCount;

            signedData.uvi = KeyUtils.computeUvi(keyId, fingerData);
            byte[] signedDataBytes = signedData.serialize();
            byte[] signature = null;
            TAG_EXTENSION tag_extension = null;
            try {
                KeyPair keyPair = KeyUtils.getKeyPair(355, deviceInfo.firmwareVersion + "004D#0201");
                Signature s = cryptoObj.getSignature();
                KeyUtils.encodePublicKey(keyPair);
                // Only when exactly three extensions are present and the third reads "true",
                // ignoring case, is a certificate request built instead of signing. In that case
                // the assertion signature stays null.
                if (extensions != null && extensions.size() == 3 && Boolean.parseBoolean(extensions.get(2).data)) {
                    DistinguishedName distinguishedName = new DistinguishedName("CN=" + deviceInfo.firmwareVersion + ",O=cfca" + System.currentTimeMillis() + ",OU=cfca,C=CN");
                    CertificateBuilder p10Builder = new CertificateBuilder("SHA256withRSA", distinguishedName, keyPair.getPublic(), s);
                    tag_extension = new TAG_EXTENSION();
                    tag_extension.id = "p10";
                    tag_extension.data = new String(Base64.encode(p10Builder.getEncoded(), Base64.DEFAULT));
                } else {
                    // Otherwise the serialized signed data is signed with the fingerprint-unlocked
                    // Signature.
                    s.update(signedDataBytes);
                    signature = s.sign();
                }

            } catch (Exception e) {
                e.printStackTrace();
                signResponse.statusCode = 1;
                return signResponse;
            }

            // The signature or the "p10" extension is set, depending on the branch above.
            assertion.signedData = signedData;
            assertion.signature = signature;
            assertion.extension = tag_extension;
            byte[] assertionBytes = assertion.serialize();
            signResponse.assertion = assertionBytes;
            signResponse.statusCode = 0;
        }
        // In the several-match case the status code is left as the response object set it.
        return signResponse;
    }

    /**
     * Cancels only once: the signal is set to null afterwards, so later calls from onPause or
     * onBackPressed do nothing. onResume creates a new signal and authenticates again when a pause
     * cancelled an operation that is still open.
     */
    public final void cancelAuthentication() {
        if (this.cancelSignal != null) {
            this.cancelSignal.cancel();
            this.cancelSignal = null;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the foreground cancels any running fingerprint prompt.
        this.cancelAuthentication();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new signal is made only after a pause cancelled the old one, and only if the user did
        // not cancel and the activity is not closing.
        if (cancelSignal == null && !userCancelled && !isFinishing()) {
            cancelSignal = new CancellationSignal();
            if (listening) {
                authenticate(cryptoObject);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The flag is set before cancelling, so neither onResume nor showAuthError acts on this
        // activity afterwards.
        userCancelled = true;
        cancelAuthentication();
        // Code 18 goes to the SDK handler before the screen closes.
        handler.sendEmptyMessage(18);
        finish();
    }

    // Builds the signature object for the fingerprint prompt from the pending registration or sign command
    static FingerprintManager.CryptoObject createCryptoObject(FingerNActivity activity) throws Exception {
        try {
            LogHelper.logDebug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~~~setp into deregisterCommand");
            // The Signature is created before the command type is checked, but it is returned only
            // once a private key is found.
            Signature signature = Signature.getInstance("SHA256withRSA");
            LogHelper.logDebug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~~~~setp into getPrivateHandle" + activity.authType);
            PrivateKey privateKey;
            // For a registration, registerCommand is filled here, and a new key pair is generated
            // bound to the user name, the AAID and the final challenge. doRegister relies on that
            // prior deserialization.
            if (activity.authType.equals(OperationType.Reg.name())) {
                activity.registerCommand.deserialize(activity.fidoCmd);
                privateKey = KeyUtils.generateKeyPair(99, activity.registerCommand.userName + "004D#0201", activity,
                        activity.registerCommand.finalChallenge).getPrivate();
            } else {
                privateKey = null;
            }
            // For a sign, parsing here also fills matchedKeyRecords, which doSign relies on. A key
            // is loaded only when exactly one record matches. With zero or several matches
            // privateKey stays null, and no crypto object is made.
            if (activity.authType.equals(OperationType.Auth.name())) {
                activity.parseSignCommand(activity.fidoCmd);
                if (activity.matchedKeyRecords.size() == 1) {
                    privateKey = KeyUtils.loadPrivateKey(activity.matchedKeyRecords.get(0).firmwareVersion + "004D#0201");
                }
            }
            // Returns null for any type other than Reg or Auth, and for a sign without exactly one
            // match.
            if (privateKey == null) {
                return null;
            }
            // The Signature is initialised for signing, and fingerprint success is what lets the
            // caller use it.
            signature.initSign(privateKey);
            return new FingerprintManager.CryptoObject(signature);
        } catch (Throwable thrown) {
            // Any throwable, checked or not, is rethrown unchanged without being wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Reports a failed fingerprint match once and shows the exit option
    static void showAuthError(FingerNActivity activity) {
        // Nothing is reported after the user cancelled, or after an error was already reported.
        if (activity.canShowError && !activity.userCancelled) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putShort("ERROR", (short) 23);
            message.setData(bundle);
            // The error code 23 is sent as a short under the "ERROR" key to the SDK error callback
            // handler.
            FIDOUISDK.getErrorCallback().sendMessage(message);
            activity.exitLayout.setVisibility(View.VISIBLE);
            // Clearing the flag makes this a one-time report until it is set again.
            activity.canShowError = false;
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates as is. The
        // method never returns, which lets the caller write "throw sneakyThrow(...)".
        throw (T) thrown;
    }

}
