/*
 * Runs one fingerprint-gated FIDO UAF authenticator operation, registration or authentication, as
 * chosen by the "type" extra, on the command bytes from the "fidoCmd" extra. onCreate checks the
 * fingerprint stack; when the result is 0 it starts a background thread with this activity, and
 * otherwise it posts the numeric code to the SDK handler and finishes. createCryptoObject
 * deserialises the command into registerCommand, or into signCommand and khList, and wraps an
 * initialised SHA256withRSA signature, which startAuthentication hands to FingerprintManager. The
 * two response builders read those same fields, bump a per-key counter in AuthRecordStore, and
 * sign with the signature carried by the CryptoObject they receive. cancellationSignal, listening
 * and cancelled are shared by the lifecycle callbacks, so pausing stops the sensor and resuming
 * restarts it only while the operation is still open.
 */
package cn.com.dalrevex.fido.ui.finger;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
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
import cn.com.dalrevex.fido.common.PngDisplayMetrics;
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

public class SigFingerNActivity extends Activity {

    TextView titleText;
    TextView scanText;
    TextView titleTop;
    TextView changeLoginModeText;

    RelativeLayout exitLayout;
    View verticalLine;

    FingerprintManager fmgr;
    private KeyguardManager keyguardManager;
    private AuthRecordStore recordStore;

    /**
     * Stays true until a failure is reported or clearAuthPending runs. reportAuthFailure acts only
     * while it is true, so a failure is reported at most once.
     */
    boolean authPending = true;
    /**
     * Set by a back press or markCancelled. While it is true, onResume does not restart listening
     * and reportAuthFailure stays silent.
     */
    boolean cancelled = false;
    /**
     * operationType is compared with the OperationType.Reg and OperationType.Auth names.
     * fidoCommand holds the raw command that createCryptoObject deserialises.
     */
    String operationType = null;
    byte[] fidoCommand = null;

    /**
     * Holds the key handles from the sign command whose deviceName equals khAccessToken. Its size
     * picks the branch in buildSignResponse and decides whether createCryptoObject loads a key.
     */
    List<DeviceInfo> khList = new ArrayList<DeviceInfo>();
    SignCommand signCommand = new SignCommand();
    RegisterCommand registerCommand = new RegisterCommand();

    Handler handler;

    int attemptCount = 0;
    /**
     * FingerprintManager ignores a signal that is already cancelled, so a cancelled one is dropped
     * and onResume creates a fresh one.
     */
    private CancellationSignal cancellationSignal = new CancellationSignal();
    private FingerprintManager.AuthenticationCallback authenticationCallback = new FingerprintAuthCallback2(this);
    /**
     * Both are kept so that onResume can restart authentication with the same CryptoObject after
     * onPause has stopped it.
     */
    private FingerprintManager.CryptoObject cryptoObject;
    private boolean listening = false;

    /**
     * Static setters that let other classes change the flags. They return fixed constants, not the
     * previous flag value.
     */
    static boolean markCancelled(SigFingerNActivity activity) {
        activity.cancelled = true;
        return true;
    }

    static boolean clearAuthPending(SigFingerNActivity activity) {
        activity.authPending = false;
        return false;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recordStore = new AuthRecordStore(getApplicationContext());

        // Layout and view ids are resolved by name at runtime in the host package, and a name the
        // package lacks resolves to 0.
        setContentView(getResources().getIdentifier("activity_finger", "layout", getPackageName()));

        Intent intent = getIntent();
        operationType = intent.getStringExtra("type");
        fidoCommand = intent.getByteArrayExtra("fidoCmd");

        titleText = (TextView) findViewById(getResources().getIdentifier("authTitle", "id", getPackageName()));
        scanText = (TextView) findViewById(getResources().getIdentifier("user_scan_text", "id", getPackageName()));
        titleTop = (TextView) findViewById(getResources().getIdentifier("authTitle_top", "id", getPackageName()));
        exitLayout = (RelativeLayout) findViewById(getResources().getIdentifier("exit_layout", "id", getPackageName()));

        verticalLine = findViewById(getResources().getIdentifier("vertical_line", "id", getPackageName()));
        changeLoginModeText = (TextView)findViewById(getResources().getIdentifier("change_login_mode", "id", getPackageName()));
        changeLoginModeText.setOnClickListener(new ChangeLoginModeListener(this));

        View cancel = findViewById(getResources().getIdentifier("btn_cancel", "id", getPackageName()));
        cancel.setOnClickListener(new CancelClickListener3(this));
        // The error path sends its code to this handler as the message's what value.
        handler = FIDOUISDK.getHandler();

        fmgr = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

        // 验证指纹协议
        int ret = checkFingerprintState();
        // 0 means every check passed. Each other value from checkFingerprintState (26 to 30) is
        // sent as the message code, and the screen closes.
        if (ret == 0) {
            // 认证
            cancelled = false;
            // cancelled is reset before work starts, so a later onResume may restart listening.
            new BackgroundCheckThread(this).start();
        } else {
            // 返回错误提示码
            handler.sendEmptyMessage(ret);
            finish();
        }

    }

    /**
     * Runs the checks in a fixed order and returns the first failing code: 26 below API 23, 27
     * without the permission, 28 with no manager or no hardware, 29 with no secure lock screen, 30
     * with no enrolled fingerprint, and 0 otherwise. The order decides the result, so a device
     * with neither a sensor nor a lock screen gets 28, not 29.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private int checkFingerprintState() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return 26; // 系统或设备不支持

        // 权限
        if (checkSelfPermission("android.permission.USE_FINGERPRINT")
                != PackageManager.PERMISSION_GRANTED) {
            return 27; // 应用没有申请权限
        }

        // 设备是否被支持；
        boolean isDetect;
        try {
            if (fmgr == null) {
                return 28;
            }
            // The methods are called by reflection. Any exception is caught and mapped to 28, and
            // so is a null result, because unboxing it throws inside the try.
            Method
                    method =
                    FingerprintManager.class.getDeclaredMethod("isHardwareDetected");
            isDetect = (Boolean) method.invoke(fmgr);
        } catch (Exception e) {
            return 28; // 没有指纹设备
        }
        if (isDetect == false)
            return 28; // 没有指纹设备

        // Fingerprint authentication is only offered when the device has a secure lock screen, so
        // this check comes before the enrollment check.
        if (!keyguardManager.isKeyguardSecure()) {

            return 29; // 请设置屏幕解锁方式
        }

        boolean isEn;
        try {
            if (fmgr == null) {
                return 28;
            }
            // Same reflection pattern as above, but a failure here maps to 30.
            Method
                    method =
                    FingerprintManager.class.getDeclaredMethod("hasEnrolledFingerprints");
            isEn = (Boolean) method.invoke(fmgr);
        } catch (Exception e) {
            return 30; // 请注册过指纹
        }
        if (isEn == false)
            return 30; // 请注册过指纹

        //  指纹模块正常
        return 0;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public final void startAuthentication(FingerprintManager.CryptoObject cryptoObject) {
        // Authentication uses the current cancellation signal. After cancelAuthentication that
        // signal is null until onResume makes a new one.
        this.cryptoObject = cryptoObject;
        // listening stays true across onPause, which is how onResume knows it should call this
        // method again.
        listening = true;
        // Flags are 0 and the handler is null, so the callbacks arrive on the main looper.
        fmgr.authenticate(cryptoObject, cancellationSignal, 0, authenticationCallback, null);
    }

    /**
     * 匹配key handle的acctoken，保存结果到khList中
     */
    private void loadKeyHandles(byte[] command) {
        signCommand.deserialize(command);
        // The list is replaced rather than appended to, so calling this again does not keep stale
        // handles.
        khList = new ArrayList<DeviceInfo>();
        for (String keyHandle : signCommand.keyHandles) {
            DeviceInfo deviceInfo = KeyUtils.parseKeyHandle(keyHandle);
            // For example, with three handles where one cannot be parsed and one has a different
            // access token, khList ends up with a single entry.
            if (deviceInfo == null) {
                continue;
            }
            if (!deviceInfo.deviceName.equals(signCommand.khAccessToken)) {
                continue;
            }
            khList.add(deviceInfo);
        }
    }

    /**
     * Expects registerCommand to be deserialised already, which createCryptoObject does for Reg.
     * Answers status 7 when the attestation type is not in PngDisplayMetrics.codes and status 1
     * when signing throws. It returns null when secCheck yields nothing in the 15879 branch, so
     * callers must handle a null response.
     */
    final RegisterResponse buildRegisterResponse(FingerprintManager.CryptoObject crypto, String fingerData) {

        RegisterResponse response = new RegisterResponse();
        if (PngDisplayMetrics.codes.indexOf(registerCommand.attestationType) == -1) {
            response.statusCode = 7; // declined
        } else {
            // The alias userName + "004D#1201" is shared with createCryptoObject's key generation,
            // with getCertificateChain below and with loadPrivateKey on the Auth path.
            KeyPair keyPair = KeyUtils.getKeyPair(355, registerCommand.userName + "004D#1201");
            byte[] publicKey = KeyUtils.encodePublicKey(keyPair);
            String privateKey = CryptoTools.encodeKey(keyPair.getPrivate());

            // 初始化keyhandle
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.deviceName = registerCommand.khAccessToken;
            deviceInfo.serialNumber = privateKey;
            // firmwareVersion carries the user name. buildSignResponse and createCryptoObject read
            // it back to rebuild the alias and the counter key.
            deviceInfo.firmwareVersion = registerCommand.userName;
            String keyHandle = KeyUtils.buildKeyHandle(deviceInfo);
            //初始化 KRD
            TAG_UAFV1_KRD krd = new TAG_UAFV1_KRD();
            krd.aaid = "004D#1201";
            krd.authenticatorVersion = 1;
            krd.authenticationMode = 1;
            krd.signatureAlgAndEncoding = 101;
            krd.publicKeyAlgAndEncoding = 355;
            krd.finalChallenge = registerCommand.finalChallenge;

            // keyID is the first 32 hex characters of the SHA-256 of the key-handle string.
            // buildSignResponse derives it the same way, so both find the same counter record.
            krd.keyID = CryptoTools.sha256Hex(keyHandle).substring(0, 32);
            // The counter is keyed by aaid, keyID and user name. An existing counter of 4 becomes
            // 5, is stored, and is sent as signCounter, while a first registration sends 1.
            CounterRecord record = this.recordStore.findRecord("004D#1201", krd.keyID, registerCommand.userName);
            if (record != null) {
                Integer countNum = record.getCounter();
                countNum += 1;
                record.setCounter(countNum);
                this.recordStore.updateRecord(record);
                krd.signCounter = countNum;
            } else {
                record = new CounterRecord("004D#1201", krd.keyID, registerCommand.userName);
                this.recordStore.insertRecord(record);
                krd.signCounter = 1;
            }
            krd.regCounter = 0;
            krd.publicKey = publicKey;
            krd.uvi = KeyUtils.computeUvi(krd.keyID, fingerData);
            // These serialized KRD bytes are passed to secCheck, whose result.signature becomes
            // the attestation signature.
            byte[] krd_serial = krd.serialize();
            TAG_UAFV1_REG_ASSERTION assertion = new TAG_UAFV1_REG_ASSERTION();
            TAG_EXTENSION ext = null;
            TAG_EXTENSION2 ext2 = null;

            // Full attestation: the certificate chain under the alias goes into ext2 "cert" as a
            // JSON array of Base64 strings. When the first extension's data is "true", a
            // certificate request for the new public key is also completed with result.data and
            // sent as ext "encrypt".
            if (registerCommand.attestationType == 15879) {
                byte[] attcert_sign = null;
                try {
                    Signature signature = crypto.getSignature();

                    String key_store_path = this.getFilesDir().getPath() + "/fidoTable";
                    // Only the first extension is consulted. An empty list throws, and the catch below
                    // answers with an error status and no assertion.
                    if ("true".equals(registerCommand.extensions.get(0).data)) {
                        // The current time in milliseconds is part of O, so each request gets a
                        // distinct subject.
                        DistinguishedName dn = new DistinguishedName("CN=" + deviceInfo.firmwareVersion + ",O=exampleorg" + System.currentTimeMillis() + ",OU=exampleorg,C=CN");
                        CertificateBuilder certBuild = new CertificateBuilder("SHA256withRSA", dn, keyPair.getPublic());
                        SecCheckResult result = CryptoTools.secCheck(this, key_store_path, signature, registerCommand.userName + "004D#1201", Base64.decode("V-ZoTI0SC8XmUeQLuAijjco52P4VVFnn0gIT_FG6uxursprQa5PJGYZm2H138D0z".getBytes("ISO-8859-1"), Base64.URL_SAFE | Base64.NO_WRAP), certBuild.getRequestInfo(), krd_serial);
                        // Returns null instead of a response with a status.
                        if (result == null) {
                            return null;
                        }

                        attcert_sign = result.signature;
                        certBuild.setSignature(result.data);

                        ext = new TAG_EXTENSION();
                        ext.id = "encrypt";
                        ext.data = new String(Base64.encode(certBuild.getEncoded(), Base64.DEFAULT));

                        Certificate[] chains = CryptoTools.getCertificateChain(registerCommand.userName + "004D#1201");
                        JSONArray jsonArray = new JSONArray();
                        for (Certificate cert : chains) {
                            byte[] tem = cert.getEncoded();
                            // NO_WRAP keeps each certificate on one line inside the JSON, while
                            // the request in ext uses DEFAULT, which inserts line breaks.
                            jsonArray.add(Base64.encodeToString(tem, Base64.NO_WRAP));
                        }

                        ext2 = new TAG_EXTENSION2();
                        ext2.id = "cert";
                        ext2.data = JSON.toJSONString(jsonArray);

                    } else {
                        SecCheckResult result = CryptoTools.secCheck(this, key_store_path, signature, registerCommand.userName + "004D#1201", Base64.decode("V-ZoTI0SC8XmUeQLuAijjco52P4VVFnn0gIT_FG6uxursprQa5PJGYZm2H138D0z".getBytes("ISO-8859-1"), Base64.URL_SAFE | Base64.NO_WRAP), null, krd_serial);
                        if (result == null) {
                            return null;
                        }

                        attcert_sign = result.signature;

                        Certificate[] chains = CryptoTools.getCertificateChain(registerCommand.userName + "004D#1201");
                        JSONArray jsonArray = new JSONArray();
                        for (Certificate cert : chains) {
                            byte[] tem = cert.getEncoded();
                            jsonArray.add(Base64.encodeToString(tem, Base64.NO_WRAP));
                        }

                        ext2 = new TAG_EXTENSION2();
                        ext2.id = "cert";
                        ext2.data = JSON.toJSONString(jsonArray);


                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    response.statusCode = 1;
                    return response;
                }
                TAG_ATTESTATION_BASIC_FULL full = new TAG_ATTESTATION_BASIC_FULL();
                full.signature = attcert_sign;
                List<String> basicfullcert = new ArrayList<String>();
                // The only certificate listed in the full attestation tag is this fixed string,
                // not any certificate from the chain gathered above.
                basicfullcert.add("MIIBozCCAUigAwIBAgIIAz8qhPKt8vUwDAYIKoEcz1UBg3UFADAfMQswCQYDVQQGEwJDTjEQMA4GA1UEAwwHRklET19DQTAeFw0xOTAzMDcwOTA5MDVaFw0yNDAzMDYwOTA5MDVaMCsxCzAJBgNVBAYTAkNOMRwwGgYDVQQDDBNhbmRyb2lkX2Zpbmdlcl90ZXN0MFkwEwYHKoZIzj0CAQYIKoEcz1UBgi0DQgAE9dBDqGanENFN4hws1yJdAkPAIVA57tmzd9cm/xCcivaDqWqwuogWmO1cihEtwMUQ9YYzZ7WLDbTW5SeoJ48Xe6NgMF4wHQYDVR0OBBYEFMVDsjSgwRT0+OSnM7Ms/gcPobvbMAwGA1UdEwEB/wQCMAAwHwYDVR0jBBgwFoAURTPvLET/tDZ6sqrGKIznv7jgJHcwDgYDVR0PAQH/BAQDAgcAMAwGCCqBHM9VAYN1BQADRwAwRAIgDfm+52Phx8+nGE9PFw4zcuKlkZgaN7ZJY2InfazlMlcCIDoF+SaCWf9BRQqZ/JxB+GahVUaDV8X4u3n9+8LyiWe5");
                full.certificate = basicfullcert;

                assertion.attestationBasicFull = full;
                assertion.extension = ext;
                assertion.extension2 = ext2;
            }

            // Surrogate attestation: unlike the 15879 branch, a null secCheck result does not
            // abort. The extension stays null, the signature stays null, and no ext2 is attached.
            if (registerCommand.attestationType == 15880) {
                byte[] attcert_sign = null;
                try {

                    Signature signature = crypto.getSignature();

                    String key_store_path = this.getFilesDir().getPath() + "/fidoTable";
                    if ("true".equals(registerCommand.extensions.get(0).data)) {
                        DistinguishedName dn = new DistinguishedName("CN=" + deviceInfo.firmwareVersion + ",O=exampleorg" + System.currentTimeMillis() + ",OU=exampleorg,C=CN");
                        CertificateBuilder certBuild = new CertificateBuilder("SHA256withRSA", dn, keyPair.getPublic());
                        SecCheckResult result = CryptoTools.secCheck(this, key_store_path, signature, registerCommand.userName + "004D#1201", Base64.decode("V-ZoTI0SC8XmUeQLuAijjco52P4VVFnn0gIT_FG6uxursprQa5PJGYZm2H138D0z".getBytes("ISO-8859-1"), Base64.URL_SAFE | Base64.NO_WRAP), certBuild.getRequestInfo(), krd_serial);
                        if (result != null) {
                            attcert_sign = result.signature;
                            certBuild.setSignature(result.data);

                            ext = new TAG_EXTENSION();
                            ext.id = "encrypt";
                            ext.data = new String(Base64.encode(certBuild.getEncoded(), Base64.DEFAULT));
                            assertion.extension = ext;
                        } else {
                            ext = null;
                        }
                    } else {
                        SecCheckResult result = CryptoTools.secCheck(this, key_store_path, signature, registerCommand.userName + "004D#1201", Base64.decode("V-ZoTI0SC8XmUeQLuAijjco52P4VVFnn0gIT_FG6uxursprQa5PJGYZm2H138D0z".getBytes("ISO-8859-1"), Base64.URL_SAFE | Base64.NO_WRAP), null, krd_serial);
                        // Without the CSR flag, a null result leaves the surrogate signature null.
                        attcert_sign = result != null ? result.signature : null;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    response.statusCode = 1;
                    return response;
                }

                TAG_ATTESTATION_BASIC_SURROGATE basic_surrogate = new TAG_ATTESTATION_BASIC_SURROGATE();
                basic_surrogate.signature = attcert_sign;
                assertion.attestationBasicSurrogate = basic_surrogate;
                // Reassigning covers the branch where ext was set back to null after it may have
                // been attached.
                assertion.extension = ext;

            }

            // For a type that is in the accepted codes but is neither 15879 nor 15880, the
            // assertion carries only the KRD.
            assertion.uafv1Krd = krd;
            response.statusCode = 0;
            response.assertion = assertion.serialize();
            // The key handle is returned alongside the assertion.
            response.keyHandle = keyHandle;
        }
        return response;
    }

    /**
     * Expects signCommand and khList to be filled by loadKeyHandles. No match answers status 2.
     * Several matches return user-name and key-handle pairs without an assertion and leave
     * statusCode as SignResponse initialises it. Exactly one match produces a signed assertion.
     */
    final SignResponse buildSignResponse(FingerprintManager.CryptoObject crypto, String fingerData) {

        SignResponse response = new SignResponse();

        //取出transactionContent
        String transactionContent = signCommand.transactionContent;

        if (khList.size() == 0) {
            response.statusCode = 2; // NOT_MATCH_KEYHANDLE,
        } else if (khList.size() > 1) {
            List<TAG_USERNAME_AND_KEYHANDLE> userNameAndKeyHandle = new ArrayList<TAG_USERNAME_AND_KEYHANDLE>();
            for (DeviceInfo deviceInfo : khList) {
                String userName = deviceInfo.firmwareVersion;
                String keyHandle = KeyUtils.buildKeyHandle(deviceInfo);
                TAG_USERNAME_AND_KEYHANDLE value = new TAG_USERNAME_AND_KEYHANDLE();
                value.keyHandle = keyHandle;
                value.userName = userName;
                userNameAndKeyHandle.add(value);
            }
            response.userNameAndKeyHandle = userNameAndKeyHandle;
        } else if (khList.size() == 1) {
            DeviceInfo deviceInfo = khList.get(0);
            String keyHandle = KeyUtils.buildKeyHandle(deviceInfo);
            TAG_UAFV1_SIGNED_DATA signedData = new TAG_UAFV1_SIGNED_DATA();
            signedData.authenticationMode = 1;

            // 根据 交易hash
            if (CodecUtils.isNotEmpty(transactionContent)) {
                signedData.tcHash = CryptoTools.digestString(transactionContent, "SHA256");
                signedData.authenticationMode = 2;
            }
            TAG_UAFV1_AUTH_ASSERTION assertion = new TAG_UAFV1_AUTH_ASSERTION();

            signedData.aaid = "004D#1201";
            signedData.authenticatorVersion = 1;
            signedData.signatureAlgAndEncoding = 101;
            // A fresh random nonce is used for every signature.
            signedData.authnrNonce = CryptoTools.generateRandomBytes();
            signedData.finalChallenge = signCommand.finalChallenge;
            if (signedData.authenticationMode == 1) {
                signedData.tcHash = null;
            }

            // Uses the same derivation as registration, so the counter record created there is
            // found here. Here the hex string is converted to bytes, whereas the KRD keeps it as a
            // string.
            String keyID = CryptoTools.sha256Hex(keyHandle).substring(0, 32);
            signedData.keyID = Utility.strToByte(keyID);
            // Each successful call increments the stored counter. For example, a record at 1 is
            // sent as 2, and a missing record is created and sent as 1.
            CounterRecord record = this.recordStore.findRecord("004D#1201", keyID, deviceInfo.firmwareVersion);
            if (record != null) {
                Integer countNum = record.getCounter();
                countNum += 1;
                record.setCounter(countNum);
                this.recordStore.updateRecord(record);
                signedData.signCounter = countNum;
            } else {
                record = new CounterRecord("004D#1201", keyID, deviceInfo.firmwareVersion);
                this.recordStore.insertRecord(record);
                signedData.signCounter = 1;
            }
            signedData.uvi = KeyUtils.computeUvi(keyID, fingerData);
            signedData.serialize();

            byte[] assertionSignature = null;
            // A signing failure answers with an error status and no assertion.
            try {

                byte[] signedDataBytes = signedData.serialize();
                // The signature inside crypto is expected to have been initialised with the
                // matched user's key by createCryptoObject.
                Signature signature = crypto.getSignature();
                signature.update(signedDataBytes);
                assertionSignature = signature.sign();


            } catch (Exception e) {
                e.printStackTrace();
                response.statusCode = 1;
                return response;
            }

            assertion.signedData = signedData;
            assertion.signature = assertionSignature;
            assertion.extension = null;

            response.assertion = assertion.serialize();
            response.statusCode = 0;
        }
        return response;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public final void cancelAuthentication() {
        // After cancelling, the field is set to null so that onResume knows to create a new
        // signal. A second call does nothing.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Setting cancelled first keeps onResume from restarting and reportAuthFailure from
        // reporting. Code 18 then goes to the SDK handler.
        cancelled = true;
        cancelAuthentication();

        handler.sendEmptyMessage(18);
        this.finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the sensor whenever the screen leaves the foreground. listening remains true, so
        // onResume can resume listening.
        cancelAuthentication();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // listening that onPause stopped starts again while the operation is still open
        if (cancellationSignal == null && !cancelled && !isFinishing()) {
            cancellationSignal = new CancellationSignal();
            if (listening) {
                startAuthentication(cryptoObject);
            }
        }
    }

    // Loads the signing key for the current operation and wraps an initialised signature.
    @TargetApi(Build.VERSION_CODES.M)
    static FingerprintManager.CryptoObject createCryptoObject(SigFingerNActivity activity) throws Exception {
        try {
            PrivateKey key;
            // Registration deserialises the command and generates a key pair with algorithm 101
            // under the user's alias, tied to the final challenge. Only the private key is kept
            // for signing.
            if (activity.operationType.equals(OperationType.Reg.name())) {
                activity.registerCommand.deserialize(activity.fidoCommand);
                key = KeyUtils.generateKeyPair(101, activity.registerCommand.userName + "004D#1201", activity,
                        activity.registerCommand.finalChallenge).getPrivate();
            } else {
                key = null;
            }
            // Authentication loads a key only when exactly one handle matched. With zero or
            // several matches the key stays null and no CryptoObject is made.
            if (activity.operationType.equals(OperationType.Auth.name())) {
                activity.loadKeyHandles(activity.fidoCommand);
                if (activity.khList.size() == 1) {
                    key = KeyUtils.loadPrivateKey(activity.khList.get(0).firmwareVersion + "004D#1201");
                }
            }
            // Any other operation type, or an unresolved key, yields null instead of a
            // CryptoObject.
            if (key == null) {
                return null;
            }
            // The same SHA256withRSA algorithm is used for both operations, and initSign happens
            // before the object is handed to the fingerprint service.
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key);
            return new FingerprintManager.CryptoObject(signature);
        } catch (Throwable thrown) {
            // Any failure, including an Error or a NullPointerException from a null operationType,
            // propagates unchanged rather than wrapped.
            throw rethrow(thrown);
        }
    }

    static void reportAuthFailure(SigFingerNActivity activity) {
        // The failure is reported only once and only while the operation is open. It touches
        // exitLayout, so it must run on the main thread.
        if (activity.authPending && !activity.cancelled) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            // The code 23 goes to the SDK error callback as a short under "ERROR", not to the
            // handler field.
            bundle.putShort("ERROR", (short) 23);
            message.setData(bundle);
            FIDOUISDK.getErrorCallback().sendMessage(message);
            activity.exitLayout.setVisibility(View.VISIBLE);
            activity.authPending = false;
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so no check happens at runtime. T is inferred as RuntimeException at
        // call sites, and writing "throw rethrow(...)" satisfies the compiler's flow analysis.
        throw (T) thrown;
    }
}
