/*
 * Verifies the user by fingerprint and turns the command bytes from the launching intent into a
 * UAF registration or sign response. onCreate reads the operation type and command, checks device
 * readiness and, if all checks pass, starts a worker thread. genCryptoObject parses the command
 * into registerCommand, or into signCommand and matchedRecords, and initialises an RSA signature
 * that startListening passes to FingerprintManager. buildRegisterResponse and buildSignResponse
 * read that parsed state, so genCryptoObject must run first. onPause cancels the scan and onResume
 * restarts it, while the cancelled and active flags block restarts and error reports after the
 * user leaves.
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
import cn.com.dalrevex.fido.common.PngDisplayCache;
import cn.com.dalrevex.fido.storage.AuthRecordStore;
import cn.com.dalrevex.fido.ui.FIDOUISDK;
import cn.com.dalrevex.fido.util.CodecUtils;
import cn.com.dalrevex.fido.util.CryptoTools;
import cn.com.dalrevex.fido.util.KeyUtils;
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

public class SigFingerOActivity extends Activity {

    // declare views
    TextView authTitleView;
    TextView userScanText;
    TextView authTitleTop;
    TextView changeLoginModeView;
    /**
     * Stays hidden until showErrorLayout makes it visible.
     */
    RelativeLayout exitLayout;
    View verticalLine;

    FingerprintManager fingerprintManager;  // main object

    /**
     * Taken from FIDOUISDK in onCreate; availability failures, cancels and other outcomes are sent
     * to it as numeric message codes.
     */
    Handler handler;

    /**
     * Cleared by showErrorLayout, so error 23 is reported at most once per activity.
     */
    boolean active = true;  // app state
    /**
     * Set by onBackPressed; onResume and showErrorLayout check it, so after a user cancel no scan
     * restarts and no error is reported.
     */
    boolean cancelled = false;  // auth request canceled

    String operationType = null;
    byte[] fidoCommand = null;  // command from intent
    /**
     * Replaced on each loadMatchingHandles call. Its size decides both whether genCryptoObject
     * loads a key and which kind of sign response is built.
     */
    List<DeviceInfo> matchedRecords = new ArrayList<DeviceInfo>();  // matched key handles
    SignCommand signCommand = new SignCommand();
    RegisterCommand registerCommand = new RegisterCommand();

    int attemptCount = 0;
    private KeyguardManager keyguardManager;

    //用于取消指纹扫描
    private CancellationSignal cancelSignal = new CancellationSignal();

    //用于持久化counter
    private AuthRecordStore authRecordStore;

    //实例化认证回调函数对象
    private FingerprintManager.AuthenticationCallback authCallback = new FingerprintAuthCallback(SigFingerOActivity.this);

    // what listening started with, so that onResume can start it again after onPause stopped it
    private FingerprintManager.CryptoObject cryptoObject;
    /**
     * True only after startListening has run. onResume restarts the scan only when this is set, so
     * it never starts before a crypto object exists.
     */
    private boolean listening = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must exist before either response builder runs, since both read and write sign counters
        // through it.
        authRecordStore = new AuthRecordStore(getApplicationContext());
        // The layout and every view below are resolved by name through getIdentifier, so these
        // names must exist as resources in the host package.
        setContentView(getResources().getIdentifier("activity_finger", "layout", getPackageName()));

        // get intent extras
        Intent intent = getIntent();
        // genCryptoObject compares this against the OperationType.Reg and OperationType.Auth
        // names.
        operationType = intent.getStringExtra("type");
        fidoCommand = intent.getByteArrayExtra("fidoCmd");

        // initialize views
        authTitleView = (TextView) findViewById(getResources().getIdentifier("authTitle", "id", getPackageName()));
        userScanText = (TextView) findViewById(getResources().getIdentifier("user_scan_text", "id", getPackageName()));
        authTitleTop = (TextView) findViewById(getResources().getIdentifier("authTitle_top", "id", getPackageName()));
        exitLayout = (RelativeLayout) findViewById(getResources().getIdentifier("exit_layout", "id", getPackageName()));
        verticalLine = findViewById(getResources().getIdentifier("vertical_line", "id", getPackageName()));

        changeLoginModeView = (TextView) findViewById(getResources().getIdentifier("change_login_mode", "id", getPackageName()));
        changeLoginModeView.setOnClickListener(new SwitchLoginModeListener(SigFingerOActivity.this));

        findViewById(getResources().getIdentifier("btn_cancel", "id", getPackageName())).setOnClickListener(new CancelClickListener(SigFingerOActivity.this));

        // get handler instance
        handler = FIDOUISDK.getHandler();

        // fingerprint related
        fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        //验证设备可用性
        int code = checkAvailability();

        // Any non-zero code is forwarded and the activity closes without starting a scan; for
        // example, a device below Android M yields 26 here.
        if (code != 0) {
            handler.sendEmptyMessage(code);
            finish();
        } else {
            // Reset before the worker starts, so a new run is not treated as already cancelled.
            cancelled = false;
            Thread thread = new FingerprintAuthThread(SigFingerOActivity.this);
            thread.start();
        }
    }

    /**
     * Returns the first failing check in this order: 26 below Android M, 27 without the
     * fingerprint permission, 28 with no detected hardware, 29 without a secure lock screen, 30
     * with no enrolled fingerprint, and 0 when every check passes.
     */
    private int checkAvailability() {
        //判断版本（Android 6.0）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            //检查是否有指纹访问的系统授权
            if (checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                return 27;
            }

            // 判断是否有指纹识别设备存在
            boolean hasFingerprint = false;
            try {
                if (fingerprintManager != null) {
                    // The hardware check is called through reflection. A null manager, or any
                    // exception in the lookup or the call, counts as no hardware and gives 28.
                    Method isHardwareDetected = FingerprintManager.class.getDeclaredMethod("isHardwareDetected");
                    hasFingerprint = (boolean) isHardwareDetected.invoke(fingerprintManager);
                }
            } catch (Exception e) {
                hasFingerprint = false;
            }
            if (!hasFingerprint) {
                return 28;
            }

            //判断设备是否设置有屏幕锁定密码
            if (!keyguardManager.isKeyguardSecure()) {
                return 29;
            }

            // 判断是否已录入指纹
            boolean hasEnrolled = false;
            try {
                if (fingerprintManager != null) {
                    // Uses the same reflective pattern, so a missing method or a failed call is
                    // treated as no enrolled fingerprint and gives 30.
                    Method hasEnrolledFingerprints = FingerprintManager.class.getDeclaredMethod("hasEnrolledFingerprints");
                    hasEnrolled = (boolean) hasEnrolledFingerprints.invoke(fingerprintManager);
                }
            } catch (Exception e) {
                hasEnrolled = false;
            }
            if (!hasEnrolled) {
                return 30;
            }

            return 0;
        } else {
            return 26;
        }
    }

    /**
     * Stores its argument for onResume and starts the scan with whatever cancelSignal is current.
     * After stopListening, that signal must be recreated, as onResume does, before the scan can
     * run again.
     */
    public final void startListening(FingerprintManager.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
        listening = true;

        //进行指纹扫描认证
        fingerprintManager.authenticate(cryptoObject, //之前已创建好了该对象
                cancelSignal, 0, //flag参数（调用方必须传入0）
                authCallback, null //执行认证结果回调函数的handler（传null就行）
        );
    }

    /**
     * Keeps only the key handles that parse to a DeviceInfo whose deviceName equals the command's
     * khAccessToken; handles that fail to parse are skipped. For example, three handles with one
     * unparsable and one carrying another token leave one match.
     */
    private void loadMatchingHandles(byte[] command) {

        // parse sign request
        signCommand.deserialize(command);

        // A new list on every call, so matches from an earlier command never carry over.
        matchedRecords = new ArrayList<DeviceInfo>();

        for (String keyHandle : signCommand.keyHandles) {

            DeviceInfo deviceInfo = KeyUtils.parseKeyHandle(keyHandle);

            if (deviceInfo != null) {
                if (deviceInfo.deviceName.equals(signCommand.khAccessToken)) {
                    matchedRecords.add(deviceInfo);
                }
            }
        }
    }

    /**
     * Makes a fresh key pair, wraps it in a key handle and builds the KRD with a persisted
     * counter. It then adds the attestation that attestationType selects: 15879 builds a full
     * attestation and 15880 a surrogate one. Status is 7 when the type is absent from
     * PngDisplayCache.codes, 1 when the attestation step throws, and 0 otherwise. The full branch
     * returns null when secCheck yields nothing.
     */
    final RegisterResponse buildRegisterResponse(FingerprintManager.CryptoObject cryptoObject, String fingerData) {

        // construct key pair
        //进行注册操作
        String userName = registerCommand.userName;
        RegisterResponse registerResponse = new RegisterResponse();
        // Rejects the type before any key is made or any counter is touched.
        if(PngDisplayCache.codes.indexOf(registerCommand.attestationType) == -1){
            registerResponse.statusCode = 7;
            return registerResponse;
        }
        // The key alias is userName followed by the AAID string. Because firmwareVersion is set to
        // userName below, genCryptoObject later loads the same alias through firmwareVersion. The
        // same 355 is also written as the KRD's publicKeyAlgAndEncoding.
        KeyPair keyPair = KeyUtils.getKeyPair(355, userName + "004D#1202");
        byte[] publicKey = KeyUtils.encodePublicKey(keyPair);
        String privateKey = CryptoTools.encodeKey(keyPair.getPrivate());

        // construct key handle
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.deviceName = registerCommand.khAccessToken;//源应用访问的侦，本方案中使用khAccessToken
        // The handle carries the encoded private key in serialNumber and the user name in
        // firmwareVersion. deviceName holds khAccessToken, which loadMatchingHandles compares when
        // signing.
        deviceInfo.serialNumber = privateKey;
        deviceInfo.firmwareVersion = userName;

        String keyHandle = KeyUtils.buildKeyHandle(deviceInfo);

        // construct assertion
        TAG_UAFV1_KRD krd = new TAG_UAFV1_KRD();

        krd.aaid = "004D#1202";
        krd.authenticatorVersion = 0x0001;
        krd.authenticationMode = 0x01;
        krd.signatureAlgAndEncoding = 0x65;
        krd.publicKeyAlgAndEncoding = 355;
        krd.finalChallenge = registerCommand.finalChallenge;

        // Takes the first 32 hex characters of the handle's SHA-256, which is 16 bytes of digest;
        // buildSignResponse derives keyID the same way.
        String keyID = CryptoTools.sha256Hex(keyHandle).substring(0, 32);
        krd.keyID = keyID;

        //先找到该加密后的keyID对应的记录，如果找到，则counter+1，如果没找到，则默认counter为1,并插入数据库。
        int counter = 0;
        // For example, a stored counter of 4 is saved back as 5 and becomes signCounter.
        CounterRecord counterRecord = authRecordStore.findRecord("004D#1202", keyID, userName);
        if (counterRecord == null) {
            counter = counter + 1;
            CounterRecord newRecord = new CounterRecord("004D#1202", keyID, userName);
            authRecordStore.insertRecord(newRecord);
        } else {
            counter = counterRecord.getCounter() + 1;
            counterRecord.setCounter(counter);
            authRecordStore.updateRecord(counterRecord);
        }

        krd.signCounter = counter;

        krd.regCounter = 0;
        krd.publicKey = publicKey;
        krd.uvi = KeyUtils.computeUvi(keyID, fingerData);

        // Serialized once here and handed to secCheck as bytes, so every KRD field must be set
        // before this point.
        byte[] krdBytes = krd.serialize();

        TAG_UAFV1_REG_ASSERTION assertion = new TAG_UAFV1_REG_ASSERTION();
        // construct TAG_ATTESTATION_BASIC_FULL
        if (registerCommand.attestationType == 15879) {
            TAG_EXTENSION encryptedData = null;

            byte[] sig = null;

            // construct TAG_ATTESTATION_BASIC_FULL with adhoc signature
            TAG_ATTESTATION_BASIC_FULL basicFull = new TAG_ATTESTATION_BASIC_FULL();
            TAG_EXTENSION2 certExtension = null;
            try {
                Signature deviceSignature = cryptoObject.getSignature();
                String keyStorePath = this.getFilesDir().getPath() + "/fidoTable";

                if ("true".equals(this.registerCommand.extensions.get(0).data)) {
                    //构造原始证书
                    DistinguishedName issuerDN = new DistinguishedName(
                            "CN=" + deviceInfo.firmwareVersion + ",O=exampleorg" + System.currentTimeMillis() + ",OU=exampleorg,C=CN");

                    CertificateBuilder certBuilder = new CertificateBuilder("SHA256withRSA", issuerDN, keyPair.getPublic());

                    byte[] keyIDBytes = Base64.decode("V-ZoTI0SC8XmUeQLuAijjco52P4VVFnn0gIT_FG6uxursprQa5PJGYZm2H138D0z".getBytes("ISO-8859-1"), Base64.URL_SAFE | Base64.NO_WRAP);
                    // secCheck gets the certificate request info and the KRD bytes. Its signature
                    // becomes the attestation signature and its data becomes the certificate's
                    // signature.
                    SecCheckResult secCheckResult = CryptoTools.secCheck(SigFingerOActivity.this, keyStorePath, deviceSignature, userName + "004D#1202", keyIDBytes, certBuilder.getRequestInfo(), krdBytes);

                    // A null result ends the method with null rather than a response carrying a
                    // status code.
                    if (secCheckResult == null) {
                        return null;
                    }

                    sig = secCheckResult.signature;
                    certBuilder.setSignature(secCheckResult.data);
                    encryptedData = new TAG_EXTENSION();
                    encryptedData.id = "encrypt";
                    encryptedData.data = new String(Base64.encode(certBuilder.getEncoded(), Base64.DEFAULT));

                    //获取原始证书链
                    Certificate[] certificateChain = CryptoTools.getCertificateChain(userName + "004D#1202");

                    // Each certificate in the key's chain is Base64-encoded without line breaks,
                    // and the list is sent as a JSON array in an extension with id "cert".
                    JSONArray jsonArray = new JSONArray();
                    for (Certificate cert : certificateChain) {
                        String encodeCert = Base64.encodeToString(cert.getEncoded(), Base64.NO_WRAP);
                        jsonArray.add(encodeCert);
                    }
                    certExtension = new TAG_EXTENSION2();
                    certExtension.id = "cert";
                    certExtension.data = JSON.toJSONString(jsonArray);
                } else {
                    // Without the "true" extension, only the KRD is signed and no certificate is
                    // built, but the key's chain is still attached.
                    byte[] fidoMetaData = Base64.decode("V-ZoTI0SC8XmUeQLuAijjco52P4VVFnn0gIT_FG6uxursprQa5PJGYZm2H138D0z".getBytes("ISO-8859-1"), Base64.URL_SAFE | Base64.NO_WRAP);
                    SecCheckResult secCheckResult = CryptoTools.secCheck(SigFingerOActivity.this, keyStorePath, deviceSignature, userName + "004D#1202", fidoMetaData, null, krdBytes);
                    if (secCheckResult == null) {
                        return null;
                    }
                    sig = secCheckResult.signature;

                    //获取原始证书链
                    Certificate[] certificateChain = CryptoTools.getCertificateChain(userName + "004D#1202");
                    JSONArray jsonArray = new JSONArray();
                    for (Certificate cert : certificateChain) {
                        String encodeCert = Base64.encodeToString(cert.getEncoded(), Base64.NO_WRAP);
                        jsonArray.add(encodeCert);
                    }
                    certExtension = new TAG_EXTENSION2();
                    certExtension.id = "cert";
                    certExtension.data = JSON.toJSONString(jsonArray);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception in this block, including an empty extensions list failing at
                // get(0), ends with status 1.
                registerResponse.statusCode = 1;
                return registerResponse;
            }

            basicFull.signature = sig;


            List<String> certList = new ArrayList<String>();

            // This fixed certificate string is attached to every full attestation, whatever key
            // was generated.
            certList.add("MIIBozCCAUigAwIBAgIIAz8qhPKt8vUwDAYIKoEcz1UBg3UFADAfMQswCQYDVQQGEwJDTjEQMA4GA1UEAwwHRklET19DQTAeFw0xOTAzMDcwOTA5MDVaFw0yNDAzMDYwOTA5MDVaMCsxCzAJBgNVBAYTAkNOMRwwGgYDVQQDDBNhbmRyb2lkX2Zpbmdlcl90ZXN0MFkwEwYHKoZIzj0CAQYIKoEcz1UBgi0DQgAE9dBDqGanENFN4hws1yJdAkPAIVA57tmzd9cm/xCcivaDqWqwuogWmO1cihEtwMUQ9YYzZ7WLDbTW5SeoJ48Xe6NgMF4wHQYDVR0OBBYEFMVDsjSgwRT0+OSnM7Ms/gcPobvbMAwGA1UdEwEB/wQCMAAwHwYDVR0jBBgwFoAURTPvLET/tDZ6sqrGKIznv7jgJHcwDgYDVR0PAQH/BAQDAgcAMAwGCCqBHM9VAYN1BQADRwAwRAIgDfm+52Phx8+nGE9PFw4zcuKlkZgaN7ZJY2InfazlMlcCIDoF+SaCWf9BRQqZ/JxB+GahVUaDV8X4u3n9+8LyiWe5");

            basicFull.certificate = certList;

            assertion.attestationBasicFull = basicFull;

            // Stays null when no certificate was requested.
            assertion.extension = encryptedData;

            assertion.extension2 = certExtension;
        }

        // construct TAG_ATTESTATION_BASIC_SURROGATE with adhoc attestation type
        if (registerCommand.attestationType == 15880) {
            byte[] sig = null;

            TAG_EXTENSION encryptedData = null;

            try {
                Signature deviceSignature = cryptoObject.getSignature();
                String keyStorePath = this.getFilesDir().getPath() + "/fidoTable";
                if ("true".equals(this.registerCommand.extensions.get(0).data)) {
                    //构造原始证书
                    DistinguishedName issuerDN = new DistinguishedName(
                            "CN=" + deviceInfo.firmwareVersion + ",O=exampleorg" + System.currentTimeMillis() + ",OU=exampleorg,C=CN");
                    CertificateBuilder certBuilder = new CertificateBuilder("SHA256withRSA", issuerDN, keyPair.getPublic());
                    byte[] keyIDBytes = Base64.decode("V-ZoTI0SC8XmUeQLuAijjco52P4VVFnn0gIT_FG6uxursprQa5PJGYZm2H138D0z".getBytes("ISO-8859-1"), Base64.URL_SAFE | Base64.NO_WRAP);
                    SecCheckResult secCheckResult = CryptoTools.secCheck(SigFingerOActivity.this, keyStorePath, deviceSignature, userName + "004D#1202", keyIDBytes, certBuilder.getRequestInfo(), krdBytes);
                    if (secCheckResult != null) {
                        sig = secCheckResult.signature;
                        certBuilder.setSignature(secCheckResult.data);
                        encryptedData = new TAG_EXTENSION();
                        encryptedData.id = "encrypt";
                        encryptedData.data = new String(Base64.encode(certBuilder.getEncoded(), Base64.DEFAULT));
                        assertion.extension = encryptedData;
                    }
                } else {
                    byte[] fidoMetaData = Base64.decode("V-ZoTI0SC8XmUeQLuAijjco52P4VVFnn0gIT_FG6uxursprQa5PJGYZm2H138D0z".getBytes("ISO-8859-1"), Base64.URL_SAFE | Base64.NO_WRAP);
                    SecCheckResult secCheckResult = CryptoTools.secCheck(SigFingerOActivity.this, keyStorePath, deviceSignature, userName + "004D#1202", fidoMetaData, null, krdBytes);
                    sig = secCheckResult != null ? secCheckResult.signature : null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                registerResponse.statusCode = 1;
                return registerResponse;
            }

            TAG_ATTESTATION_BASIC_SURROGATE basicSurrogate = new TAG_ATTESTATION_BASIC_SURROGATE();

            basicSurrogate.signature = sig;

            assertion.attestationBasicSurrogate = basicSurrogate;

            assertion.extension = encryptedData;
        }
        // Set after whichever attestation was built; when attestationType is neither 15879 nor
        // 15880, the assertion holds only the KRD.
        assertion.uafv1Krd = krd;

        registerResponse.statusCode = 0;
        registerResponse.assertion = assertion.serialize();
        registerResponse.keyHandle = keyHandle;

        return registerResponse;
    }

    /**
     * Branches on matchedRecords from genCryptoObject. No match gives status 2. Several matches
     * return each user name and key handle, with no assertion, for the caller to choose from; the
     * status is not set here. Exactly one match signs TAG_UAFV1_SIGNED_DATA with the crypto
     * object's signature and gives status 0, or 1 if signing throws.
     */
    final SignResponse buildSignResponse(FingerprintManager.CryptoObject cryptoObject, String fingerData) {

        SignResponse signResponse = new SignResponse();
        //用于计数
        int counter = 0;

        // user verified, check signature
        String transactionContent = signCommand.transactionContent;

        // multi-matched or not matched
        if (matchedRecords.size() == 0) {
            signResponse.statusCode = 2;
        } else if (matchedRecords.size() > 1) {// server choose
            List<TAG_USERNAME_AND_KEYHANDLE> nameAndHandleList = new ArrayList<TAG_USERNAME_AND_KEYHANDLE>();

            for (DeviceInfo deviceInfo : matchedRecords) {
                String user = deviceInfo.firmwareVersion;
                String keyHandle = KeyUtils.buildKeyHandle(deviceInfo);

                TAG_USERNAME_AND_KEYHANDLE nameAndHandle = new TAG_USERNAME_AND_KEYHANDLE();
                nameAndHandle.keyHandle = keyHandle;
                nameAndHandle.userName = user;

                nameAndHandleList.add(nameAndHandle);
            }

            signResponse.userNameAndKeyHandle = nameAndHandleList;
        } else if (matchedRecords.size() == 1) {

            DeviceInfo deviceInfo = matchedRecords.get(0);

            String keyHandle = KeyUtils.buildKeyHandle(deviceInfo);

            // construct signedData
            TAG_UAFV1_SIGNED_DATA signedData = new TAG_UAFV1_SIGNED_DATA();

            // Mode stays 0x01 unless the transaction content is non-empty, which switches it to
            // 0x02 and stores the content's SHA-256 as tcHash.
            signedData.authenticationMode = 0x01;
            //直接取到content传的tcDisplayContent值
            if (CodecUtils.isNotEmpty(transactionContent)) {
                signedData.tcHash = CryptoTools.digestString(transactionContent, "SHA256");
                signedData.authenticationMode = 0x02;
            }

            // construct TAG_UAFV1_AUTH_ASSERTION
            TAG_UAFV1_AUTH_ASSERTION authAssertion = new TAG_UAFV1_AUTH_ASSERTION();

            signedData.aaid = "004D#1202";
            signedData.authenticatorVersion = 0x0001;
            signedData.signatureAlgAndEncoding = 0x65;
            // A fresh random nonce is taken for every signature.
            signedData.authnrNonce = CryptoTools.generateRandomBytes();
            signedData.finalChallenge = signCommand.finalChallenge;

            if (signedData.authenticationMode == 0x01) {
                signedData.tcHash = null; // remove from structure
            }

            // Uses the same 32-hex-character derivation as registration, converted to bytes with
            // Utility.strToByte.
            String keyID = CryptoTools.sha256Hex(keyHandle).substring(0, 32);
            signedData.keyID = Utility.strToByte(keyID);

            // The counter is advanced and saved before signing, so a signing failure below still
            // leaves the stored counter incremented.
            CounterRecord counterRecord = authRecordStore.findRecord("004D#1202", keyID, deviceInfo.firmwareVersion);
            if (counterRecord == null) {
                counter = counter + 1;

                CounterRecord newRecord = new CounterRecord("004D#1202", keyID, deviceInfo.firmwareVersion);
                authRecordStore.insertRecord(newRecord);
            } else {
                counter = counterRecord.getCounter() + 1;
                counterRecord.setCounter(counter);
                authRecordStore.updateRecord(counterRecord);
            }

            signedData.signCounter = counter;

            signedData.uvi = KeyUtils.computeUvi(keyID, fingerData);

            signedData.serialize();

            // formal signature
            byte[] signature = null;

            Signature deviceSignature = null;
            byte[] tobeSignedData = null;
            try {
                // the signed data, with or without transaction content (its hash is in the signed data)
                tobeSignedData = signedData.serialize();
                // The crypto object's Signature was already initialised with initSign in
                // genCryptoObject, so only update and sign are needed here.
                deviceSignature = cryptoObject.getSignature();
                deviceSignature.update(tobeSignedData);
                signature = deviceSignature.sign();
            } catch (Exception e) {
                e.printStackTrace();
                signResponse.statusCode = 1;
                return signResponse;
            }

            authAssertion.signedData = signedData;
            authAssertion.signature = signature;
            authAssertion.extension = null;
            signResponse.assertion = authAssertion.serialize();
            signResponse.statusCode = 0;
        }

        return signResponse;
    }

    /**
     * Cancels at most once: the signal is nulled after cancel, so repeated calls from onPause and
     * onBackPressed do nothing more.
     */
    public final void stopListening() {
        if (cancelSignal != null) {
            cancelSignal.cancel();
            cancelSignal = null;
        }
    }


    @Override
    public void onBackPressed() {

        //用户手动取消认证
        cancelled = true;
        // cancelled is already set at this point, so onResume will not restart listening and
        // showErrorLayout stays silent before 18 is reported.
        stopListening();
        handler.sendEmptyMessage(18);

        this.finish();
    }

    @Override
    public void onPause() {

        super.onPause();

        // Cancels the scan whenever the activity leaves the foreground; onResume decides whether
        // to restart it.
        stopListening();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // listening that onPause stopped starts again while the operation is still open
        if (cancelSignal == null && !cancelled && !isFinishing()) {
            cancelSignal = new CancellationSignal();
            // If the worker has not called startListening yet, only the fresh signal is created,
            // and the worker's later call uses it.
            if (listening) {
                startListening(cryptoObject);
            }
        }
    }

    // builds the signature object for the fingerprint scan, loading the key for registration or authentication
    final FingerprintManager.CryptoObject genCryptoObject() throws Exception {
        PrivateKey privateKey = null;
        // For registration, the command is parsed here and a new key pair is generated under
        // userName plus the AAID string; buildRegisterResponse reads the same registerCommand.
        if (operationType.equals(OperationType.Reg.name())) {
            registerCommand.deserialize(fidoCommand);
            privateKey = KeyUtils.generateKeyPair(101, registerCommand.userName + "004D#1202", this,
                    registerCommand.finalChallenge).getPrivate();
        }
        // For authentication, a key is loaded only when exactly one handle matched.
        if (operationType.equals(OperationType.Auth.name())) {
            loadMatchingHandles(fidoCommand);
            if (matchedRecords.size() == 1) {
                privateKey = KeyUtils.loadPrivateKey(matchedRecords.get(0).firmwareVersion + "004D#1202");
            }
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        // With no match, several matches or an operation type that is neither name, the private
        // key stays null and no crypto object is returned.
        if (privateKey == null) {
            return null;
        }
        signature.initSign(privateKey);
        return new FingerprintManager.CryptoObject(signature);
    }

    // reports error 23 once and shows the exit layout, unless already cancelled
    final void showErrorLayout() {
        if (active && !cancelled) {
            // Error 23 goes to the SDK's error callback as a short under the key "ERROR", not
            // through the handler used for the other codes.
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
