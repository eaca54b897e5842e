/*
 * Runs the fingerprint step of a FIDO UAF style authenticator. The activity receives an operation
 * type and a serialized command, checks that the device can scan fingerprints, and then either
 * registers a new key or signs an authentication assertion with a Signature unlocked by the scan.
 * onCreate either reports a failed readiness check to the shared SDK handler and finishes, or
 * starts a worker thread built with this activity, next to the authentication callback and click
 * listeners it creates. genCryptoObject must run before processRegistration or processSignature,
 * because it deserializes the command and fills registerCommand, matchedKeyHandles and userTag,
 * which both builders read. Counters live in AuthRecordStore, and the cancellation signal with the
 * listening and cancelled flags coordinates the scan across pause, resume and back presses.
 */
package cn.com.dalrevex.fido.ui.finger;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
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
import cn.com.dalrevex.fido.common.PngDisplayProfile;
import cn.com.dalrevex.fido.storage.AuthRecordStore;
import cn.com.dalrevex.fido.ui.FIDOUISDK;
import cn.com.dalrevex.fido.util.CodecUtils;
import cn.com.dalrevex.fido.util.CryptoTools;
import cn.com.dalrevex.fido.util.KeyUtils;
import cn.com.dalrevex.fido.util.LogHelper;
import cn.com.dalrevex.fido.util.PreferenceStore;
import cn.com.dalrevex.fido.util.Utility;
import cn.com.dalrevex.fido.util.asn1.x500.DistinguishedName;
import cn.com.dalrevex.fido.util.csr.CertificateBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.lang.reflect.Method;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

public class FingerOActivity extends Activity {

    TextView changeLoginModeView;
    Handler handler;
    RelativeLayout exitLayout;
    View verticalLine;
    TextView scanText;
    private TextView authTitle;
    private TextView authTitleTop;
    /**
     * Operation name from the "type" extra; genCryptoObject compares it with the names of
     * OperationType.Reg and OperationType.Auth.
     */
    String type = null;
    /**
     * Serialized command from the "fidoCmd" extra, deserialized by genCryptoObject into
     * registerCommand or signCommand.
     */
    byte[] fidoCommand = null;
    /**
     * Taken from the user name with substringAfterLast on "_" in genCryptoObject or
     * loadKeyHandles; it is passed to every KeyUtils and CryptoTools key lookup and keys the
     * preference that picks the signature algorithm.
     */
    String userTag;
    LogHelper logger;
    /**
     * Key handles from the sign command whose parsed device name equals the command's access
     * token; its size picks the branch in processSignature.
     */
    List<DeviceInfo> matchedKeyHandles = new ArrayList<>();
    /**
     * Shared command objects: genCryptoObject fills one of them and the response builders read it,
     * so each activity instance serves one command.
     */
    SignCommand signCommand = new SignCommand();
    RegisterCommand registerCommand = new RegisterCommand();

    int retryCount = 0;
    /**
     * Cleared after the first error report so notifyAuthError reports at most once.
     */
    boolean active = true;
    /**
     * Set on back press; it stops onResume from starting a new scan and silences notifyAuthError.
     */
    boolean cancelled = false;
    private AuthRecordStore authenticatorStore;

    /*** android api >= 23 ***/
    private KeyguardManager keyguardManager;
    FingerprintManager fingerprintManager;
    /**
     * Set to null by cancelAuthentication and recreated in onResume, since a cancelled
     * CancellationSignal stays cancelled.
     */
    private CancellationSignal cancellationSignal = new CancellationSignal();
    private FingerprintManager.CryptoObject cryptoObject;
    /**
     * Becomes true once authenticate has been called; onResume restarts the scan only when it is
     * set.
     */
    private boolean listening = false;
    /**
     * Receives the fingerprint results and is built with a reference to this activity.
     */
    private FingerprintManager.AuthenticationCallback authCallback = new FingerOAuthCallback(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The store holds the per-key counters both builders update; it exists before the worker
        // thread is started below.
        authenticatorStore = new AuthRecordStore(getApplicationContext());
        // set view
        setContentView(getResources()
                .getIdentifier("activity_finger", "layout", getPackageName()));

        // get params
        Intent intent = getIntent();
        type = intent.getStringExtra("type");
        fidoCommand = intent.getByteArrayExtra("fidoCmd");
        logger = LogHelper.getInstance();

        authTitle = ((TextView) findViewById(getResources().getIdentifier("authTitle", "id", getPackageName())));
        scanText = (TextView) findViewById(getResources().getIdentifier("user_scan_text", "id", getPackageName()));
        authTitleTop = ((TextView) findViewById(getResources().getIdentifier("authTitle_top", "id", getPackageName())));
        exitLayout = (RelativeLayout) findViewById(getResources().getIdentifier("exit_layout", "id", getPackageName()));
        verticalLine = findViewById(getResources().getIdentifier("vertical_line", "id", getPackageName()));

        changeLoginModeView = ((TextView) findViewById(getResources()
                .getIdentifier("change_login_mode", "id", getPackageName())));
        changeLoginModeView.setOnClickListener(new FingerOSwitchAuthListener(this));

        findViewById(getResources().getIdentifier("btn_cancel", "id", getPackageName()))
                .setOnClickListener(new FingerOCancelListener(this));

        // Readiness failures and the back-press result are sent to this shared SDK handler.
        handler = FIDOUISDK.getHandler();

        fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        // Zero starts the worker thread; any other code is sent as an empty message with that code
        // as its what, and the activity closes without scanning.
        int state = this.checkFingerprintState();
        if (state == 0) {
            cancelled = false;
            new FingerOAuthThread(this).start();
        } else {
            handler.sendEmptyMessage(state);
            finish();
        }
    }


    /**
     * check is phone ready for Finger
     *
     * @return 0 when ready, otherwise the error code
     */
    private int checkFingerprintState() {
        // Checks run in order and the first failure decides the code: below API 23 gives 26,
        // missing permission 27, no service or no hardware 28, an insecure keyguard 29, no
        // enrolled fingerprint 30. A device with permission and hardware but no screen lock
        // returns 29.
        if (Build.VERSION.SDK_INT >= 23) {
            // check fingerprint permission
            if (checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                return 27;
            }
            // check is device implement FINGERPRINT_SERVICE
            try {
                if (this.fingerprintManager == null) {
                    throw new SecurityException();
                }
                // isHardwareDetected is called through reflection; a null service, a lookup or
                // invocation failure, or a false result all land in the catch and return 28.
                Method method = FingerprintManager.class.getDeclaredMethod("isHardwareDetected");
                boolean isHardwareDetected = (Boolean) method.invoke(this.fingerprintManager);
                if (isHardwareDetected == false) {
                    throw new SecurityException();
                }
            } catch (Exception e) {
                return 28;
            }

            // check is Keyguard secure
            if (!this.keyguardManager.isKeyguardSecure()) {
                return 29;
            }
            // check has enrolledFingerprints
            try {
                if (this.fingerprintManager == null) {
                    return 28;
                }

                // Same reflective pattern, but here any failure returns 30; only the null service
                // check just above still returns 28.
                Method method = FingerprintManager.class.getDeclaredMethod("hasEnrolledFingerprints");
                boolean hasEnrolledFingerprints = (Boolean) method.invoke(this.fingerprintManager);
                if (hasEnrolledFingerprints == false) {
                    throw new SecurityException();
                }

            } catch (Exception e) {
                return 30;
            }
        } else {
            return 26;
        }

        return 0;
    }

    /**
     * begin Finger verify
     */
    public final void authenticate(FingerprintManager.CryptoObject cryptoObject) {
        // The crypto object is kept so onResume can restart the scan with it after a pause.
        this.cryptoObject = cryptoObject;
        listening = true;
        // Passes the current cancellationSignal; after a pause onResume creates a fresh one before
        // calling here again.
        if (fingerprintManager != null) {
            fingerprintManager.authenticate(cryptoObject, this.cancellationSignal, 0,
                    this.authCallback, null);
        }
    }

    // split uaf command
    private void loadKeyHandles(byte[] fidoCommand) {
        // Fills the shared signCommand, which processSignature later reads for transaction
        // content, extensions and final challenge.
        signCommand.deserialize(fidoCommand);

        userTag = CodecUtils.substringAfterLast(signCommand.userName, "_");
        LogHelper.logError("test", "FingerActivity  tag : " + userTag);
        // A fresh list on each call, so earlier matches are not kept.
        matchedKeyHandles = new ArrayList<>();

        // Handles that parseKeyHandle returns as null, or whose device name differs from
        // khAccessToken, are dropped; three handles with one match leave a list of size one.
        for (String s : signCommand.keyHandles) {
            DeviceInfo tempDeviceInfo = KeyUtils.parseKeyHandle(s);
            if (tempDeviceInfo != null && tempDeviceInfo.deviceName.equals(signCommand.khAccessToken)) {
                matchedKeyHandles.add(tempDeviceInfo);
            }
        }

    }

    /**
     * build response date -- register
     */
    final RegisterResponse processRegistration(FingerprintManager.CryptoObject cryptoObject, String fingerData) {
        LogHelper.logDebug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~~~setp into doRegProcess ");
        RegisterResponse resp = new RegisterResponse();

        // check AttestationType
        if (PngDisplayProfile.codes.indexOf(registerCommand.attestationType) == -1) {
            resp.statusCode = 7;
            return resp;
        }
        // register key store
        String keyAlias = registerCommand.userName + "004D#0202";
        KeyPair keyPair = KeyUtils.getKeyPair(keyAlias, this, userTag);
        // A missing pair returns null rather than a status code, so callers must handle a null
        // response.
        if (keyPair == null) {
            return null;
        }

        byte[] publicKey = KeyUtils.encodePublicKey(keyPair);

        // wrap the private key reference into a key handle
        String keyIdentifier = CryptoTools.encodeKey(keyPair.getPrivate());
        // The handle carries the access token as deviceName, the encoded private key as
        // serialNumber and the user name as firmwareVersion; loadKeyHandles later matches on
        // deviceName and processSignature reads the user name back from firmwareVersion.
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.deviceName = registerCommand.khAccessToken;
        deviceInfo.serialNumber = keyIdentifier;
        deviceInfo.firmwareVersion = registerCommand.userName;
        String keyHandle = KeyUtils.buildKeyHandle(deviceInfo);

        // KRD stored data
        TAG_UAFV1_KRD uafv1Krd = new TAG_UAFV1_KRD();
        uafv1Krd.aaid = "004D#0202";
        uafv1Krd.authenticatorVersion = 0x0001;
        uafv1Krd.authenticationMode = 0x01;
        uafv1Krd.signatureAlgAndEncoding = 0x0063;
        uafv1Krd.publicKeyAlgAndEncoding = 0x0163;
        uafv1Krd.finalChallenge = registerCommand.finalChallenge;
        // keyID is the first 32 of the 64 hex characters of SHA-256 over the key handle string, so
        // it covers the first 16 digest bytes; processSignature derives it the same way, which
        // keeps the counter records aligned.
        String digest = CryptoTools.sha256Hex(keyHandle);
        uafv1Krd.keyID = digest.substring(0, 32);
        // count
        int signCounter = 1;
        // Counters are keyed by AAID, keyID and user name: an existing record holding 4 is raised
        // to 5 and 5 is sent; with no record 1 is sent and a new record is inserted.
        CounterRecord info = authenticatorStore.findRecord("004D#0202", uafv1Krd.keyID,
                registerCommand.userName);
        if (info != null) {
            signCounter = info.getCounter() + 1;
            info.setCounter(signCounter);
            authenticatorStore.updateRecord(info);
        } else {
            info = new CounterRecord("004D#0202", uafv1Krd.keyID, registerCommand.userName);
            authenticatorStore.insertRecord(info);
        }
        uafv1Krd.signCounter = signCounter;
        uafv1Krd.regCounter = 0;

        uafv1Krd.publicKey = publicKey;
        // The user verification index is derived from keyID and the fingerprint data passed in.
        uafv1Krd.uvi = KeyUtils.computeUvi(uafv1Krd.keyID, fingerData);
        // Both attestation branches sign or pass on these exact bytes, so KRD fields must not
        // change after this point.
        byte[] krdbyte = uafv1Krd.serialize();

        // REG data
        TAG_UAFV1_REG_ASSERTION regAssertion = new TAG_UAFV1_REG_ASSERTION();
        byte[] signdata = null;
        TAG_EXTENSION regExtend = null;
        TAG_EXTENSION2 regExtend2 = null;

        // TAG_ATTESTATION_BASIC_FULL
        if (registerCommand.attestationType == 15879) {

            try {
                Signature signature = cryptoObject.getSignature();
                String fidoPath = getFilesDir().getPath() + "/fidoTable";
                // Only the first extension is read, so a command with no extensions throws here.
                // The catch block below then answers with status 1.
                boolean needCert = "true".equals(registerCommand.extensions.get(0).data);
                // Only a first extension whose data is exactly "true" adds a certificate request,
                // whose request info is also passed to secCheck.
                if (needCert) {
                    LogHelper.logDebug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~下载证书");
                    // The O field includes the current time in milliseconds, so two requests for
                    // the same user differ.
                    DistinguishedName dn = new DistinguishedName("CN=" + deviceInfo.firmwareVersion + ",O=cfca" + System.currentTimeMillis() + ",OU=cfca,C=CN");
                    CertificateBuilder certificateBuilder = new CertificateBuilder("SHA256withRSA", dn, keyPair.getPublic());
                    String encodedData = "I0SC8XmUeQLuAijjco52P4VVF1ie4vycdhn4SHufo2fawAeXwBokCiwQawHv1LYX_om";
                    // Flag 10 combines Base64.URL_SAFE (8) and Base64.NO_WRAP (2).
                    byte[] decodedData = android.util.Base64.decode(encodedData.getBytes("ISO-8859-1"), 10);
                    byte[] requestInfo = certificateBuilder.getRequestInfo();

                    SecCheckResult secCheckResult = CryptoTools.secCheck(this, fidoPath, signature, keyAlias,
                            decodedData, requestInfo, krdbyte);

                    // The result's signature becomes the assertion signature and its data becomes
                    // the request's signature before encoding; a null result makes the whole call
                    // return null.
                    if (secCheckResult != null) {
                        signdata = secCheckResult.signature;
                        certificateBuilder.setSignature(secCheckResult.data);
                        // extend
                        regExtend = new TAG_EXTENSION();
                        regExtend.id = "encrypt";
                        regExtend.data = new String(Base64.encode(certificateBuilder.getEncoded(), Base64.DEFAULT));

                        // extend2
                        java.security.cert.Certificate[] certs = CryptoTools.getCertificateChainWithHonor(
                                keyAlias, this, userTag);

                        JSONArray jsonArray = new JSONArray();
                        for (int i = 0; i < certs.length; i++) {
                            Certificate cert = certs[i];
                            jsonArray.add(Base64.encodeToString(cert.getEncoded(),
                                    android.util.Base64.NO_WRAP));
                        }

                        regExtend2 = new TAG_EXTENSION2();
                        regExtend2.id = "cert";
                        regExtend2.data = JSON.toJSONString(jsonArray);
                    } else {
                        return null;
                    }


                } else {
                    // Without a request, secCheck receives null request info, and only the
                    // assertion signature and the chain are used.
                    SecCheckResult secCheckResult = CryptoTools.secCheck(this, fidoPath, signature, keyAlias,
                            Base64.decode("I0SC8XmUeQLuAijjco52P4VVF1ie4vycdhn4SHufo2fawAeXwBokCiwQawHv1LYX_om".getBytes("ISO-8859-1"), 10),
                            null, krdbyte);
                    if (secCheckResult != null) {
                        signdata = secCheckResult.signature;

                        Certificate[] certs = CryptoTools.getCertificateChainWithHonor(
                                keyAlias, this, userTag);
                        JSONArray jsonArray = new JSONArray();
                        for (Certificate cert : certs) {
                            jsonArray.add(Base64.encodeToString(cert.getEncoded(),
                                    android.util.Base64.NO_WRAP));
                        }

                        regExtend2 = new TAG_EXTENSION2();
                        regExtend2.id = "cert";
                        regExtend2.data = JSON.toJSONString(jsonArray);
                    } else {
                        return null;
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
                resp.statusCode = 1;
                return resp;
            }

            // The attestation carries one fixed Base64 certificate string as its certificate list,
            // with the signature from secCheck.
            TAG_ATTESTATION_BASIC_FULL basicfull = new TAG_ATTESTATION_BASIC_FULL();
            basicfull.signature = signdata;
            List<String> certs = new ArrayList<>();
            certs.add("MIIBnzCCAUOgAwIBAgIIcNHnNRGfkbEwDAYIKoEcz1UBg3UFADAfMQswCQYDVQQGEwJDTjEQMA4GA1UEAwwHRklET19DQTAeFw0yMzAzMTUwNzEwMDNaFw0yODAzMTUwNzEwMDNaMCYxCzAJBgNVBAYTAkNOMRcwFQYDVQQDDA5hbmRyb2lkZmluZ2VyMTBZMBMGByqGSM49AgEGCCqBHM9VAYItA0IABPfEfH0cha1sxqNGgAL1F2BWHM/GPqdcV0TrlozjBpuT/+DAeY3TYovDnCF5MQgUhToP1E8LgZHu+FrWWP9wjkujYDBeMB0GA1UdDgQWBBS77oU4w2OTifzs9djBl8BEH+2pUjAMBgNVHRMBAf8EAjAAMB8GA1UdIwQYMBaAFEUz7yxE/7Q2erKqxiiM57+44CR3MA4GA1UdDwEB/wQEAwIHADAMBggqgRzPVQGDdQUAA0gAMEUCIBJfrfnQsNe/ZechNdso3B7evRAClP+jOMDgEjZqOgRaAiEAtOILrju020JZWLxQlil2hCjyNCBp6773nLJBu+C79NY=");
            basicfull.certificate = certs;
            regAssertion.attestationBasicFull = basicfull;
            regAssertion.extension = regExtend;
            regAssertion.extension2 = regExtend2;
        }


        // TAG_ATTESTATION_BASIC_SURROGATE
        if (registerCommand.attestationType == 15880) {

            try {
                Signature signature = cryptoObject.getSignature();
                // extend 1
                if ("true".equals(registerCommand.extensions.get(0).data)) {
                    // generate dn
                    DistinguishedName dn = new DistinguishedName("CN=" + deviceInfo.firmwareVersion + ",O=cfca" + System.currentTimeMillis() + ",OU=cfca,C=CN");
                    // The builder gets the same Signature object that signs the KRD below, and
                    // getEncoded runs before signature.update(krdbyte).
                    CertificateBuilder certificateBuilder = new CertificateBuilder("SHA256withRSA",
                            dn, keyPair.getPublic(), signature);

                    regExtend = new TAG_EXTENSION();
                    regExtend.id = "encrypt";
                    regExtend.data = new String(Base64.encode(certificateBuilder.getEncoded(), Base64.DEFAULT));

                    regAssertion.extension = regExtend;

                    // extend2
                    java.security.cert.Certificate[] certs = CryptoTools.getCertificateChainWithHonor(
                            keyAlias, this, userTag);
                    JSONArray jsonArray = new JSONArray();
                    for (int i = 0; i < certs.length; i++) {
                        Certificate cert = certs[i];
                        jsonArray.add(Base64.encodeToString(cert.getEncoded(),
                                android.util.Base64.NO_WRAP));

                    }


                    regExtend2 = new TAG_EXTENSION2();
                    regExtend2.id = "cert";
                    regExtend2.data = JSON.toJSONString(jsonArray);
                    // sign
                    signature.update(krdbyte);
                    // sign() gives the attestation signature over exactly the serialized KRD.
                    signdata = signature.sign();
                } else {
                    // certificate chain
                    java.security.cert.Certificate[] certs =
                            CryptoTools.getCertificateChainWithHonor(keyAlias, this, userTag);
                    JSONArray jsonArray = new JSONArray();
                    for (int i = 0; i < certs.length; i++) {
                        Certificate cert = certs[i];
                        jsonArray.add(Base64.encodeToString(cert.getEncoded(),
                                android.util.Base64.NO_WRAP));
                    }

                    regExtend2 = new TAG_EXTENSION2();
                    regExtend2.id = "cert";
                    regExtend2.data = JSON.toJSONString(jsonArray);
                    // sign
                    signature.update(krdbyte);
                    signdata = signature.sign();
                }

            } catch (Exception e) {
                e.printStackTrace();
                resp.statusCode = 1;
                return resp;
            }
            TAG_ATTESTATION_BASIC_SURROGATE basicSurrogate = new TAG_ATTESTATION_BASIC_SURROGATE();
            basicSurrogate.signature = signdata;
            regAssertion.attestationBasicSurrogate = basicSurrogate;
            regAssertion.extension = regExtend;
            regAssertion.extension2 = regExtend2;


        }

        // The KRD is attached for every accepted type, so a listed type that matches neither
        // branch still returns status 0 with no attestation block.
        regAssertion.uafv1Krd = uafv1Krd;

        resp.statusCode = 0;

        resp.assertion = regAssertion.serialize();
        // This handle string is what later sign commands list in keyHandles for loadKeyHandles to
        // parse.
        resp.keyHandle = keyHandle;
        return resp;
    }

    /**
     * build response data -- Authentication
     */
    final SignResponse processSignature(FingerprintManager.CryptoObject cryptoObject, String fingerData) {
        LogHelper.logDebug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~setp into doSignProcess ");
        // Transaction content
        SignResponse signResponse = new SignResponse();
        // Reads signCommand, so loadKeyHandles must already have run on the same command through
        // genCryptoObject.
        String tc = signCommand.transactionContent;
        List<TAG_EXTENSION> extensions = signCommand.extensions;
        // Find and return to all keyhandles
        if (matchedKeyHandles.size() == 0) {
            signResponse.statusCode = 2;
        } else if (matchedKeyHandles.size() > 1) {
            List<TAG_USERNAME_AND_KEYHANDLE> userAndKeyHandle = new ArrayList<>();
            for (DeviceInfo deviceInfo : matchedKeyHandles) {
                String username = deviceInfo.firmwareVersion;
                String token = KeyUtils.buildKeyHandle(deviceInfo);
                TAG_USERNAME_AND_KEYHANDLE userNameAndKeyHandle = new TAG_USERNAME_AND_KEYHANDLE();
                userNameAndKeyHandle.keyHandle = token;
                userNameAndKeyHandle.userName = username;
                userAndKeyHandle.add(userNameAndKeyHandle);
            }
            signResponse.userNameAndKeyHandle = userAndKeyHandle;
        } else {
            if (matchedKeyHandles.size() == 1) {
                DeviceInfo deviceInfo = matchedKeyHandles.get(0);
                byte[] signature = null;

                // Format data
                String keyHandle = KeyUtils.buildKeyHandle(deviceInfo);

                // Signature class information
                TAG_UAFV1_SIGNED_DATA signedData = new TAG_UAFV1_SIGNED_DATA();
                // Mode 0x01 is the default; a non-empty transaction content switches it to 0x02
                // and adds its SHA256 hash.
                signedData.authenticationMode = 0x01;
                // TC hash
                if (CodecUtils.isNotEmpty(tc)) {
                    signedData.tcHash = CryptoTools.digestString(tc, "SHA256");
                    signedData.authenticationMode = 0x02;
                }

                TAG_UAFV1_AUTH_ASSERTION authenticatorAssertion = new TAG_UAFV1_AUTH_ASSERTION();
                signedData.aaid = "004D#0202";
                signedData.authenticatorVersion = 0x0001;
                signedData.signatureAlgAndEncoding = 0x0063;
                // A fresh random nonce for each assertion.
                signedData.authnrNonce = CryptoTools.generateRandomBytes();
                signedData.finalChallenge = signCommand.finalChallenge;

                // With mode 0x01 tcHash is cleared, so no hash is serialized when there is no
                // transaction content.
                if (signedData.authenticationMode == 0x01)
                    signedData.tcHash = null;

                // key ID
                String hexString = CryptoTools.sha256Hex(keyHandle);
                // Same keyID rule as registration, first 32 hex characters of SHA-256 over the
                // handle; the bytes from Utility.strToByte go into the signed data, the string
                // form keys the counter record.
                String keyIdentifier = hexString.substring(0, 32);

                signedData.keyID = Utility.strToByte(keyIdentifier);

                // signCounter
                int signCounter = 1;
                // Looked up with the same AAID, keyID and user name as at registration, so the
                // count continues from there: a record holding 7 yields 8.
                CounterRecord info = authenticatorStore.findRecord("004D#0202", keyIdentifier,
                        deviceInfo.firmwareVersion);

                if (info != null) {
                    signCounter = info.getCounter() + 1;
                    info.setCounter(signCounter);
                    authenticatorStore.updateRecord(info);
                } else {
                    info = new CounterRecord("004D#0202", keyIdentifier,
                            deviceInfo.firmwareVersion);
                    authenticatorStore.insertRecord(info);
                }
                signedData.signCounter = signCounter;
                signedData.uvi = KeyUtils.computeUvi(keyIdentifier, fingerData);
                // Signature data
                byte[] signedDataBytes = signedData.serialize();
                TAG_EXTENSION signExtend = null;

                try {
                    // The pair is read under the user name plus AAID alias; only its public key is
                    // used, for the certificate request.
                    KeyPair keyPair = KeyUtils.getKeyPair(deviceInfo.firmwareVersion + "004D#0202", this, userTag);
                    Signature cryptoSignature = cryptoObject.getSignature();

                    // extend
                    if (extensions != null && extensions.size() == 3 &&
                            Boolean.parseBoolean(extensions.get(2).data)) {

                        DistinguishedName dn = new DistinguishedName("CN=" + deviceInfo.firmwareVersion + ",O=cfca" + System.currentTimeMillis() + ",OU=cfca,C=CN");
                        CertificateBuilder certificateBuilder = new CertificateBuilder("SHA256withRSA",
                                dn, keyPair.getPublic(), cryptoSignature);
                        // extension
                        signExtend = new TAG_EXTENSION();
                        signExtend.id = "p10";
                        signExtend.data = new String(Base64.encode(certificateBuilder.getEncoded(), Base64.DEFAULT));
                    } else {
                        // sign
                        cryptoSignature.update(signedDataBytes);
                        signature = cryptoSignature.sign();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    signResponse.statusCode = 1;
                    return signResponse;
                }

                authenticatorAssertion.signedData = signedData;
                authenticatorAssertion.signature = signature;
                authenticatorAssertion.extension = signExtend;
                // The serialized assertion holds the signed data, the signature and the optional
                // extension.
                signResponse.assertion = authenticatorAssertion.serialize();
                signResponse.statusCode = 0;
            }
        }
        return signResponse;
    }


    public final void cancelAuthentication() {
        // The signal is nulled after cancel, so repeated calls are harmless. onResume sets a new
        // one before it authenticates again.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onBackPressed() {
        // The flag is set before cancelling, so onResume will not start another scan and
        // notifyAuthError stays silent; code 18 then goes to the SDK handler.
        cancelled = true;
        cancelAuthentication();
        handler.sendEmptyMessage(18);
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing cancels the pending scan. onResume starts it again while the operation is
        // still open.
        cancelAuthentication();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new signal is made only when a pause has cancelled the old one, the user has not
        // backed out and the activity is not finishing; the scan restarts only if one had begun,
        // with the stored crypto object.
        if (cancellationSignal == null && !cancelled && !isFinishing()) {
            cancellationSignal = new CancellationSignal();
            if (listening) {
                authenticate(cryptoObject);
            }
        }
    }

    /**
     * build the signature crypto object for the current operation
     */
    FingerprintManager.CryptoObject genCryptoObject() throws Exception {
        LogHelper.logDebug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~~~setp into genCryptoObject");
        LogHelper.logDebug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~~~~setp into getPrivateHandle" + type);
        PrivateKey privateKey = null;
        // A missing "type" extra makes this equals call throw. For registration, a new key pair is
        // generated under the user name plus AAID alias with the final challenge passed in, and
        // its private key is used.
        if (type.equals(OperationType.Reg.name())) {
            registerCommand.deserialize(fidoCommand);
            userTag = CodecUtils.substringAfterLast(registerCommand.userName, "_");
            privateKey = KeyUtils.generateKeyPair(registerCommand.userName + "004D#0202", this,
                    registerCommand.finalChallenge, userTag).getPrivate();
        }
        if (type.equals(OperationType.Auth.name())) {
            // Fills signCommand, userTag and matchedKeyHandles for processSignature.
            loadKeyHandles(fidoCommand);
            // A private key is loaded only when exactly one key handle matches. With zero or
            // several matches privateKey stays null and no crypto object is made.
            if (matchedKeyHandles.size() == 1) {
                privateKey = KeyUtils.getPrivateKey(matchedKeyHandles.get(0).firmwareVersion + "004D#0202", this,
                        userTag);
            }
        }
        if (privateKey != null) {
            LogHelper.logDebug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~~~setp into getPrivateHandle" + privateKey.getEncoded());
        } else {
            LogHelper.logDebug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~~~setp into getPrivateHandle privateKey = null");
        }
        Signature signature;
        // A preference flag keyed by userTag selects RSA-PSS from a named keystore provider;
        // otherwise plain SHA256withRSA is used.
        if (PreferenceStore.getInstance(this).getBoolean("fido_honor" + userTag)) {
            signature = Signature.getInstance("SHA256withRSA/PSS", "HwUniversalKeyStoreProvider");
        } else {
            signature = Signature.getInstance("SHA256withRSA");
        }
        // getInstance runs before this check, so a missing provider throws even when no key was
        // found; with no key the method returns null instead of throwing.
        if (privateKey == null) {
            return null;
        }
        // initSign binds the private key; the two builders read the Signature back through
        // getSignature on the crypto object they receive.
        signature.initSign(privateKey);
        return new FingerprintManager.CryptoObject(signature);
    }

    /**
     * report the verify error once and show the exit layout
     */
    void notifyAuthError() {
        // Repeated failures send one message, and a cancelled operation sends none. Error code 23
        // travels as a short under key "ERROR" in the message data to the SDK error callback, and
        // the exit layout is then shown.
        if (active && !cancelled) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putShort("ERROR", (short) 23);
            message.setData(bundle);
            FIDOUISDK.getErrorCallback().sendMessage(message);
            exitLayout.setVisibility(View.VISIBLE);
            active = false;
        }
    }

}
