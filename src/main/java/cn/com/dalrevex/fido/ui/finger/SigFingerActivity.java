/*
 * Runs a fingerprint prompt that unlocks a signing key and turns a serialized FIDO command, passed
 * in the Intent, into a register or sign response. onCreate reads the operation type and command
 * bytes and checks fingerprint readiness. It then either sends a numeric code to the shared
 * handler and finishes, or starts SigFingerAuthThread. createCryptoObject deserializes the
 * command, chooses the private key and wraps an initialized SHA256withRSA Signature, which
 * authenticate hands to FingerprintManager. buildRegisterResponse and buildSignResponse use that
 * Signature and bump per-key counters in AuthRecordStore. The flags active, cancelled and
 * listening, and cancellationSignal, are read by the lifecycle methods and set through static
 * helpers that take the activity as an argument.
 */
package cn.com.dalrevex.fido.ui.finger;

import android.app.Activity;
import android.app.KeyguardManager;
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
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_UAFV1_AUTH_ASSERTION;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_UAFV1_KRD;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_UAFV1_REG_ASSERTION;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_UAFV1_SIGNED_DATA;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_USERNAME_AND_KEYHANDLE;
import cn.com.dalrevex.fido.bean.record.CounterRecord;
import cn.com.dalrevex.fido.bean.uafclient.OperationType;
import cn.com.dalrevex.fido.common.PngDisplayLimits;
import cn.com.dalrevex.fido.storage.AuthRecordStore;
import cn.com.dalrevex.fido.ui.FIDOUISDK;
import cn.com.dalrevex.fido.util.CodecUtils;
import cn.com.dalrevex.fido.util.CryptoTools;
import cn.com.dalrevex.fido.util.KeyUtils;
import cn.com.dalrevex.fido.util.Utility;
import cn.com.dalrevex.fido.util.asn1.x500.DistinguishedName;
import cn.com.dalrevex.fido.util.csr.CertificateBuilder;

import java.lang.reflect.Method;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

public class SigFingerActivity extends Activity {

    TextView userScanText;

    FingerprintManager fingerprintManager;
    private KeyguardManager keyguardManager;
    private AuthRecordStore authenticatorStore;

    TextView authTitle;
    TextView authTitleTop;
    View verticalLine;
    TextView changeModeView;
    Handler handler;
    RelativeLayout exitLayout;
    /**
     * Cleared by markInactive and notifyAuthError and never set back to true in this class, so
     * once it is false notifyAuthError sends nothing more.
     */
    boolean active = true;
    /**
     * Set by onBackPressed and markCancelled and reset only in onCreate before the worker thread
     * starts; while true, onResume does not restart listening and notifyAuthError stays silent.
     */
    boolean cancelled = false;
    String operationType = null;
    byte[] fidoCommand = null;
    /**
     * Filled by loadKeyHandles. Its size picks the branch in buildSignResponse and decides whether
     * createCryptoObject loads a key for Auth.
     */
    List<DeviceInfo> matchedKeyHandles = new ArrayList<DeviceInfo>();
    /**
     * signCommand is deserialized in loadKeyHandles and registerCommand in createCryptoObject, so
     * the build methods that read them must run after those calls.
     */
    SignCommand signCommand = new SignCommand();
    RegisterCommand registerCommand = new RegisterCommand();
    int attemptCount = 0;
    /**
     * Nulled by cancelAuthentication and replaced in onResume; a cancelled signal stays cancelled,
     * so a fresh one is needed before listening can start again.
     */
    private CancellationSignal cancellationSignal = new CancellationSignal();
    private FingerprintManager.AuthenticationCallback authCallback = new MyAuthCallback(this);
    private FingerprintManager.CryptoObject cryptoObject;
    /**
     * Set by authenticate and never cleared here; onResume restarts listening only once
     * authenticate has been called at least once.
     */
    private boolean listening = false;

    /**
     * Returns true regardless of state, so a caller can use the call directly as a boolean result.
     */
    static boolean markCancelled(SigFingerActivity activity) {
        activity.cancelled = true;
        return true;
    }

    /**
     * Counterpart of markCancelled: clears active and returns false in every case.
     */
    static boolean markInactive(SigFingerActivity activity) {
        activity.active = false;
        return false;
    }

    /**
     * Returns 0 when the device can prompt, otherwise a code that onCreate sends to the handler.
     * Checks run in order: below API 23 gives 26; a missing permission gives 27; a null manager,
     * no hardware or a reflection failure gives 28; an insecure keyguard gives 29; no enrolled
     * fingerprint or a reflection failure gives 30.
     */
    private int checkFingerprintState() {
        if (Build.VERSION.SDK_INT >= 23) {
            int permission = checkSelfPermission("android.permission.USE_FINGERPRINT");
            if (permission != PackageManager.PERMISSION_GRANTED) {
                return 27;
            }
            try {
                if (fingerprintManager == null) {
                    return 28;
                }
                // Called through reflection, so any exception from the lookup or the invoke is
                // counted as no hardware rather than thrown.
                Method isHardwareDetected = FingerprintManager.class.getDeclaredMethod("isHardwareDetected");
                Boolean isDetected = (Boolean) isHardwareDetected.invoke(fingerprintManager);
                if (!isDetected.booleanValue()) {
                    return 28;
                }
            } catch (Exception e) {
                return 28;
            }
            if (!keyguardManager.isKeyguardSecure()) {
                return 29;
            }
            try {
                if (fingerprintManager == null) {
                    return 28;
                }
                Method hasEnrollFinger = FingerprintManager.class.getDeclaredMethod("hasEnrolledFingerprints");
                Boolean isEnrolled = (Boolean) hasEnrollFinger.invoke(fingerprintManager);
                if (!isEnrolled.booleanValue()) {
                    return 30;
                }
            } catch (Exception e) {
                return 30;
            }
            return 0;
        }
        return 26;
    }



    /**
     * Keeps the CryptoObject so onResume can restart with the same initialized Signature; flags 0
     * and a null Handler mean the callbacks come on the main looper.
     */
    public final void authenticate(final FingerprintManager.CryptoObject crypto) {
        cryptoObject = crypto;
        listening = true;
        fingerprintManager.authenticate(crypto, cancellationSignal, 0,
                authCallback, null);
    }

    /**
     * Keeps only the key handles that KeyUtils can parse and whose deviceName equals the command's
     * khAccessToken, which is the field registration stores there. Example: three handles, one
     * unparseable and one for another token, leave one entry.
     */
    private void loadKeyHandles(byte[] command) {
        signCommand.deserialize(command);
        matchedKeyHandles = new ArrayList<DeviceInfo>();
        for (String keyHandle : signCommand.keyHandles) {
            DeviceInfo dev = KeyUtils.parseKeyHandle(keyHandle);
            if (dev != null && dev.deviceName.equals(signCommand.khAccessToken))
                matchedKeyHandles.add(dev);
        }

    }

    /**
     * Rejects any attestation type not in PngDisplayLimits.codes with statusCode 7. Otherwise it
     * creates a new key pair, builds the key handle and KRD, and bumps the counter. It then signs
     * through the fingerprint-unlocked Signature according to the attestation type. An exception
     * gives statusCode 1, and a null secCheck result in the 15879 branch makes the method return
     * null, so callers must handle a null response.
     */
    final RegisterResponse buildRegisterResponse(
            final FingerprintManager.CryptoObject crypto, String fingerData) {
        RegisterResponse rr = new RegisterResponse();
        int index = PngDisplayLimits.codes.indexOf(Short.valueOf(registerCommand.attestationType));
        if (index == -1) {
            rr.statusCode = 7;
            return rr;
        }
        // The algorithm value 355 matches publicKeyAlgAndEncoding set on the KRD below; the alias
        // is the user name followed by the AAID.
        KeyPair keyPair = KeyUtils.getKeyPair(355, registerCommand.userName + "004D#1001");

        byte[] publicKey = KeyUtils.encodePublicKey(keyPair);

        String priKey = CryptoTools.encodeKey(keyPair.getPrivate());
        DeviceInfo device = new DeviceInfo();
        // deviceName carries the access token that loadKeyHandles matches later, serialNumber the
        // encoded private key, and firmwareVersion the user name that the sign path uses as the
        // key alias prefix and the counter key.
        device.deviceName = registerCommand.khAccessToken;
        device.serialNumber = priKey;
        device.firmwareVersion = registerCommand.userName;
        // generate keyhandle
        String keyHandle = KeyUtils.buildKeyHandle(device);

        TAG_UAFV1_KRD krd = new TAG_UAFV1_KRD();
        krd.aaid = "004D#1001";
        krd.authenticatorVersion = 1;
        krd.authenticationMode = 1;
        krd.signatureAlgAndEncoding = 101;
        krd.publicKeyAlgAndEncoding = 355;
        krd.finalChallenge = registerCommand.finalChallenge;
        // keyID is the first 32 hex characters (16 bytes) of the SHA-256 of the key handle;
        // buildSignResponse derives it the same way, so both paths reach the same counter record.
        String keyId = CryptoTools.sha256Hex(keyHandle).substring(0, 32);
        krd.keyID = keyId;

        // With an existing record, the stored counter is incremented and saved, e.g. 4 becomes 5
        // and 5 is signed. Otherwise a new record is inserted and 1 is used.
        int uafCounter = 1;

        CounterRecord record = authenticatorStore.findRecord("004D#1001", keyId, registerCommand.userName);
        if (record != null) {
            uafCounter = record.getCounter();
            uafCounter++;
            record.setCounter(uafCounter);
            authenticatorStore.updateRecord(record);
        } else {
            CounterRecord newRecord = new CounterRecord("004D#1001", keyId, registerCommand.userName);

            authenticatorStore.insertRecord(newRecord);
        }

        krd.signCounter = uafCounter;
        krd.regCounter = 0;

        krd.publicKey = publicKey;

        // The UVI ties the fingerprint data passed in to this keyID.
        krd.uvi = KeyUtils.computeUvi(krd.keyID, fingerData);

        // The KRD is serialized before attestation because secCheck takes these bytes as input to
        // sign.
        byte[] fidoKrd = krd.serialize();

        TAG_UAFV1_REG_ASSERTION regAssertion = new TAG_UAFV1_REG_ASSERTION();
        if (registerCommand.attestationType == 15879) {
            TAG_ATTESTATION_BASIC_FULL af = new TAG_ATTESTATION_BASIC_FULL();
            byte[] asSig = null;
            try {
                Signature s = crypto.getSignature();
                String tablePath = getFilesDir().getPath() + "/fidoTable";
                // The first extension's data chooses the encrypt path; with no extensions, get(0)
                // throws and the catch below turns it into statusCode 1.
                String isEncrypt = registerCommand.extensions.get(0).data;
                if ("true".equals(isEncrypt)) {
                    // The subject name embeds the current time in milliseconds, so every request
                    // gets a distinct organization value.
                    DistinguishedName x500Name = new DistinguishedName("CN=" + device.firmwareVersion + ",O=exampleorg" + System.currentTimeMillis() + ",OU=exampleorg,C=CN");
                    CertificateBuilder certBuilder = new CertificateBuilder("SHA256withRSA", x500Name, keyPair.getPublic());
                    String keyAlias = registerCommand.userName + "004D#1001";
                    byte[] nonces = Base64.decode("V-ZoTI0SC8XmUeQLuAijjco52P4VVFnn0gIT_FG6uxursprQa5PJGYZm2H138D0z".getBytes("ISO-8859-1"), Base64.URL_SAFE | Base64.NO_WRAP);
                    // Order matters: the request info is read before secCheck, the returned data
                    // becomes the certificate signature, and only then is the DER encoding taken.
                    byte[] requestInfo = certBuilder.getRequestInfo();
                    SecCheckResult result = CryptoTools.secCheck(this, tablePath, s, keyAlias, nonces, requestInfo, fidoKrd);
                    if (result == null) {
                        return null;
                    }
                    asSig = result.signature;
                    certBuilder.setSignature(result.data);

                    TAG_EXTENSION tag_extension = new TAG_EXTENSION();
                    tag_extension.id = "encrypt";

                    byte[] der = certBuilder.getEncoded();
                    // Base64.DEFAULT inserts line breaks into the encoded certificate carried in
                    // the extension.
                    tag_extension.data = new String(Base64.encode(der, Base64.DEFAULT));
                    regAssertion.extension = tag_extension;
                } else {
                    SecCheckResult result = CryptoTools.secCheck(this, tablePath, s, registerCommand.userName + "004D#1001", Base64.decode("V-ZoTI0SC8XmUeQLuAijjco52P4VVFnn0gIT_FG6uxursprQa5PJGYZm2H138D0z".getBytes("ISO-8859-1"), Base64.URL_SAFE | Base64.NO_WRAP), null, fidoKrd);
                    if (result == null) {
                        return null;
                    }
                    asSig = result.signature;
                }
            } catch (Exception e) {
                e.printStackTrace();
                rr.statusCode = 1;
                return rr;
            }


            af.signature = asSig;
            List<String> certs = new ArrayList<String>();
            // The full attestation always carries this one fixed Base64 certificate string as its
            // chain.
            String certB64 = "MIIBozCCAUigAwIBAgIIAz8qhPKt8vUwDAYIKoEcz1UBg3UFADAfMQswCQYDVQQGEwJDTjEQMA4G" +
                    "A1UEAwwHRklET19DQTAeFw0xOTAzMDcwOTA5MDVaFw0yNDAzMDYwOTA5MDVaMCsxCzAJBgNVBAYT" +
                    "AkNOMRwwGgYDVQQDDBNhbmRyb2lkX2Zpbmdlcl90ZXN0MFkwEwYHKoZIzj0CAQYIKoEcz1UBgi0D" +
                    "QgAE9dBDqGanENFN4hws1yJdAkPAIVA57tmzd9cm/xCcivaDqWqwuogWmO1cihEtwMUQ9YYzZ7WL" +
                    "DbTW5SeoJ48Xe6NgMF4wHQYDVR0OBBYEFMVDsjSgwRT0+OSnM7Ms/gcPobvbMAwGA1UdEwEB/wQC" +
                    "MAAwHwYDVR0jBBgwFoAURTPvLET/tDZ6sqrGKIznv7jgJHcwDgYDVR0PAQH/BAQDAgcAMAwGCCqB" +
                    "HM9VAYN1BQADRwAwRAIgDfm+52Phx8+nGE9PFw4zcuKlkZgaN7ZJY2InfazlMlcCIDoF+SaCWf9B" +
                    "RQqZ/JxB+GahVUaDV8X4u3n9+8LyiWe5";
            certs.add(certB64);
            af.certificate = certs;

            regAssertion.attestationBasicFull = af;

        }

        // Unlike the 15879 branch, a null secCheck result does not abort here: the signature stays
        // null and no extension is set. A type accepted by the codes check that matches neither
        // branch yields an assertion with only the KRD.
        if (registerCommand.attestationType == 15880) {
            TAG_ATTESTATION_BASIC_SURROGATE as = new TAG_ATTESTATION_BASIC_SURROGATE();
            byte[] asSig = null;
            TAG_EXTENSION tag_extension = null;

            try {
                Signature s = crypto.getSignature();
                String tablePath = getFilesDir().getPath() + "/fidoTable";
                String isEncrypt = registerCommand.extensions.get(0).data;

                if ("true".equals(isEncrypt)) {
                    DistinguishedName x500Name = new DistinguishedName("CN=" + device.firmwareVersion + ",O=exampleorg" + System.currentTimeMillis() + ",OU=exampleorg,C=CN");
                    CertificateBuilder certBuilder = new CertificateBuilder("SHA256withRSA", x500Name, keyPair.getPublic());
                    String keyAlias = registerCommand.userName + "004D#1001"; //uid + aaid
                    byte[] nonces = Base64.decode("V-ZoTI0SC8XmUeQLuAijjco52P4VVFnn0gIT_FG6uxursprQa5PJGYZm2H138D0z".getBytes("ISO-8859-1"), Base64.URL_SAFE | Base64.NO_WRAP);
                    byte[] requestInfo = certBuilder.getRequestInfo();
                    SecCheckResult result = CryptoTools.secCheck(this, tablePath, s, keyAlias, nonces, requestInfo, fidoKrd);
                    if (result != null) {
                        asSig = result.signature;
                        certBuilder.setSignature(result.data);
                        tag_extension = new TAG_EXTENSION();
                        tag_extension.id = "encrypt";
                        byte[] der = certBuilder.getEncoded();
                        tag_extension.data = new String(Base64.encode(der, Base64.DEFAULT));
                        regAssertion.extension = tag_extension;
                    }
                } else {
                    SecCheckResult result = CryptoTools.secCheck(this, tablePath, s, registerCommand.userName + "004D#1001", Base64.decode("V-ZoTI0SC8XmUeQLuAijjco52P4VVFnn0gIT_FG6uxursprQa5PJGYZm2H138D0z".getBytes("ISO-8859-1"), Base64.URL_SAFE | Base64.NO_WRAP), null, fidoKrd);
                    if (result != null) {
                        asSig = result.signature;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                rr.statusCode = 1;
                return rr;
            }

            as.signature = asSig;

            regAssertion.attestationBasicSurrogate = as;
            // This overwrites any extension set above with tag_extension, which is null unless the
            // encrypt path got a result.
            regAssertion.extension = tag_extension;
        }


        regAssertion.uafv1Krd = krd;
        rr.statusCode = 0;
        rr.assertion = regAssertion.serialize();
        rr.keyHandle = keyHandle;

        return rr;
    }

    /**
     * Depends on loadKeyHandles having filled matchedKeyHandles. With no match it sets statusCode
     * 2. With several it returns the user name and key handle pairs so one can be chosen, without
     * an assertion, and statusCode is not set here. With exactly one it signs.
     */
    final SignResponse buildSignResponse(final FingerprintManager.CryptoObject crypto,
                                         String fingerData) {

        SignResponse sr = new SignResponse();
        String tc = signCommand.transactionContent;

        if (matchedKeyHandles.size() == 0) {
            // no matched keyhandle
            sr.statusCode = 2;
        } else if (matchedKeyHandles.size() > 1) {
            // 有多个keyhandle
            //return the keyhandles that match
            List<TAG_USERNAME_AND_KEYHANDLE> matchedUserNamesAndKeyHandles = new ArrayList<TAG_USERNAME_AND_KEYHANDLE>();

            for (DeviceInfo inf : matchedKeyHandles) {
                String uid = inf.firmwareVersion;
                // Rebuilds each key handle from the parsed DeviceInfo; firmwareVersion holds the
                // user name stored at registration.
                String keyHandle = KeyUtils.buildKeyHandle(inf);

                TAG_USERNAME_AND_KEYHANDLE tag_userName_and_keyhandle = new TAG_USERNAME_AND_KEYHANDLE();
                tag_userName_and_keyhandle.keyHandle = keyHandle;
                tag_userName_and_keyhandle.userName = uid;

                matchedUserNamesAndKeyHandles.add(tag_userName_and_keyhandle);
            }

            sr.userNameAndKeyHandle = matchedUserNamesAndKeyHandles;


        } else if (matchedKeyHandles.size() == 1) {
            // 只有一个KeyHandle
            DeviceInfo dev = matchedKeyHandles.get(0);
            String keyHandle = KeyUtils.buildKeyHandle(dev);
            TAG_UAFV1_SIGNED_DATA signedData = new TAG_UAFV1_SIGNED_DATA();
            signedData.authenticationMode = 1;
            // Non-empty transaction content switches to mode 2 and puts its SHA-256 into the
            // signed data; otherwise mode 1 is kept.
            if (CodecUtils.isNotEmpty(tc)) {
                signedData.tcHash = CryptoTools.digestString(tc, "SHA256");
                signedData.authenticationMode = 2;
            }
            TAG_UAFV1_AUTH_ASSERTION auth = new TAG_UAFV1_AUTH_ASSERTION();
            signedData.aaid = "004D#1001";
            signedData.authenticatorVersion = 1;
            signedData.signatureAlgAndEncoding = 101;
            // A fresh random nonce goes into every assertion.
            signedData.authnrNonce = CryptoTools.generateRandomBytes();
            signedData.finalChallenge = signCommand.finalChallenge;
            if (signedData.authenticationMode == 1)
                signedData.tcHash = null;

            String kID = CryptoTools.sha256Hex(keyHandle).substring(0, 32);
            // The signed data carries the hex key ID converted to bytes, while the counter store
            // below is keyed by the hex string itself.
            signedData.keyID = Utility.strToByte(kID);

            int uafCounter = 1;
            // Looked up by the same AAID, keyID and user name as in registration, so sign and
            // register share one counter, e.g. a stored 5 is signed as 6.
            CounterRecord record = authenticatorStore.findRecord("004D#1001", kID, dev.firmwareVersion);

            if (record != null) {
                uafCounter = record.getCounter();
                uafCounter++;
                record.setCounter(uafCounter);
                authenticatorStore.updateRecord(record);
            } else {
                CounterRecord newRecord = new CounterRecord("004D#1001", kID, dev.firmwareVersion);

                authenticatorStore.insertRecord(newRecord);
            }

            signedData.signCounter = uafCounter;
            signedData.uvi = KeyUtils.computeUvi(kID, fingerData);

            byte[] sd = signedData.serialize();
            byte[] asSig = null;
            try {
                // AuthSigned.Signature = Sign(PrivKey, SHA256(AuthSigned.TAG_UAFV1_AUTH_ASSERTION.SignedData)),
                // with transaction content too: its hash is in the signed data
                Signature s = crypto.getSignature();
                // The Signature was initialized with the key in createCryptoObject and is usable
                // once the fingerprint succeeds; it signs the serialized signed data.
                s.update(sd);
                asSig = s.sign();
            } catch (Exception e) {
                e.printStackTrace();
                sr.statusCode = 1;
                return sr;
            }
            auth.signedData = signedData;
            auth.signature = asSig;
            auth.extension = null;

            sr.assertion = auth.serialize();
            sr.statusCode = 0;
        }

        return sr;
    }

    /**
     * A second call does nothing because the signal is nulled; onResume reads the null as the sign
     * that listening was stopped.
     */
    public final void cancelAuthentication() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        authenticatorStore = new AuthRecordStore(getApplicationContext());

        // Resources are found by name with getIdentifier, so a layout and ids with these names
        // must exist in the app package.
        setContentView(getResources().getIdentifier("activity_finger", "layout", getPackageName()));

        // operation type and command passed by the caller
        operationType = getIntent().getStringExtra("type");
        // Null when the caller sent no command; it is only deserialized later in
        // createCryptoObject.
        fidoCommand = getIntent().getByteArrayExtra("fidoCmd");

        authTitle = (TextView) findViewById(getResources().getIdentifier("authTitle", "id", getPackageName()));
        userScanText = (TextView) findViewById(getResources().getIdentifier("user_scan_text", "id", getPackageName()));
        authTitleTop = (TextView) findViewById(getResources().getIdentifier("authTitle_top", "id", getPackageName()));
        exitLayout = (RelativeLayout) findViewById(getResources().getIdentifier("exit_layout", "id", getPackageName()));
        verticalLine = findViewById(getResources().getIdentifier("vertical_line", "id", getPackageName()));
        changeModeView = (TextView) findViewById(getResources().getIdentifier("change_login_mode", "id", getPackageName()));
        changeModeView.setOnClickListener(new SigFingerSwitchAuthListener(this));

        findViewById(getResources().getIdentifier("btn_cancel","id",getPackageName())).setOnClickListener(new SigFingerCancelListener(this));
        handler = FIDOUISDK.getHandler();

        fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // A nonzero code is sent as an empty message with that what value, and the activity closes
        // without prompting.
        int checkResult = checkFingerprintState();
        if (checkResult == 0) {
            cancelled = false;
            new SigFingerAuthThread(this).start();
        } else {
            handler.sendEmptyMessage(checkResult);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // cancelled is set before cancelling so that onResume and notifyAuthError take no further
        // action; code 18 reports the back press.
        cancelled = true;
        cancelAuthentication();
        handler.sendEmptyMessage(18);
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops listening and nulls the signal; onResume uses that null to decide whether to
        // restart.
        cancelAuthentication();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // listening that onPause stopped starts again while the operation is still open
        if (cancellationSignal == null && !cancelled && !isFinishing()) {
            // A new signal is made even if authenticate has not run yet, so the first prompt after
            // a pause gets an uncancelled signal.
            cancellationSignal = new CancellationSignal();
            if (listening) {
                authenticate(cryptoObject);
            }
        }
    }

    // Prepares the signing key for the current operation and wraps it for the fingerprint prompt
    static FingerprintManager.CryptoObject createCryptoObject(SigFingerActivity activity) throws Exception {
        try {
            PrivateKey key;
            // An absent type extra leaves operationType null, and equals throws here; the catch
            // rethrows it. For Reg, a key pair of type 101 is generated under user name plus AAID,
            // bound to the final challenge, and its private key drives the Signature.
            if (activity.operationType.equals(OperationType.Reg.name())) {
                activity.registerCommand.deserialize(activity.fidoCommand);
                key = KeyUtils.generateKeyPair(101, activity.registerCommand.userName + "004D#1001", activity,
                        activity.registerCommand.finalChallenge).getPrivate();
            } else {
                key = null;
            }
            // For Auth, a key is loaded only when exactly one handle matches, using that handle's
            // user name plus the AAID as the alias; zero or several matches leave key null.
            if (activity.operationType.equals(OperationType.Auth.name())) {
                activity.loadKeyHandles(activity.fidoCommand);
                if (activity.matchedKeyHandles.size() == 1) {
                    key = KeyUtils.loadPrivateKey(activity.matchedKeyHandles.get(0).firmwareVersion + "004D#1001");
                }
            }
            Signature instance = Signature.getInstance("SHA256withRSA");
            // The Signature instance is created before this check, but with no key no CryptoObject
            // is returned.
            if (key == null) {
                return null;
            }
            instance.initSign(key);
            return new FingerprintManager.CryptoObject(instance);
        } catch (Throwable thrown) {
            // Passes the original throwable up unchanged, checked or not, without wrapping it.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Reports error code 23 under key ERROR through the SDK error callback once, only while active
     * and not cancelled, then shows the exit layout and clears active so later failures stay
     * silent.
     */
    static void notifyAuthError(SigFingerActivity activity) {
        if (activity.active && !activity.cancelled) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putShort("ERROR", (short) 23);
            message.setData(bundle);
            FIDOUISDK.getErrorCallback().sendMessage(message);
            activity.exitLayout.setVisibility(View.VISIBLE);
            activity.active = false;
        }
    }

    // rethrows any throwable without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast is erased at runtime, so the throwable is thrown as is, and the
        // RuntimeException return type lets callers write throw in front of the call.
        throw (T) thrown;
    }
}
