/*
 * Runs one fingerprint-gated register or authenticate operation and builds the UAF response for
 * it. onCreate reads the operation type and command bytes from the Intent and checks device
 * readiness with isFinger. On failure it sends the code through the FIDOUISDK handler and
 * finishes; on success it starts AuthStartThread. genCryptoObject parses the command and prepares
 * the key, so it must run before doRegProcess or doSignProcess, which read the parsed command and
 * the matched key handles it leaves behind. Both builders sign with the Signature held in the
 * CryptoObject and keep per-key counters in AuthRecordStore, while the lifecycle methods cancel
 * listening and restart it.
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
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_UAFV1_AUTH_ASSERTION;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_UAFV1_KRD;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_UAFV1_REG_ASSERTION;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_UAFV1_SIGNED_DATA;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_USERNAME_AND_KEYHANDLE;
import cn.com.dalrevex.fido.bean.record.CounterRecord;
import cn.com.dalrevex.fido.bean.uafclient.OperationType;
import cn.com.dalrevex.fido.common.PngDisplayDefaults;
import cn.com.dalrevex.fido.storage.AuthRecordStore;
import cn.com.dalrevex.fido.ui.FIDOUISDK;
import cn.com.dalrevex.fido.util.CodecUtils;
import cn.com.dalrevex.fido.util.CryptoTools;
import cn.com.dalrevex.fido.util.KeyUtils;
import cn.com.dalrevex.fido.util.LogHelper;
import cn.com.dalrevex.fido.util.Utility;
import cn.com.dalrevex.fido.util.asn1.x500.DistinguishedName;
import cn.com.dalrevex.fido.util.csr.CertificateBuilder;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance handles a single operation; registerCommand, signCommand and matchedKeyHandles are
 * filled during key preparation and read again when the response is built.
 */
public class FingerActivity extends Activity {
    //错误提示标识，错误只提示一次，默认为true
    boolean errorPending = true;
    // 指纹管理器
    FingerprintManager fingerprintManager;
    /**
     * Used only by isFinger, to require a secure lock screen before fingerprint use.
     */
    private KeyguardManager keyguardManager;
    // 日志处理类
    LogHelper logHelper;
    // 页面元素定义
    private TextView authTitle;
    private TextView authTitleTop;
    TextView userScanText;
    TextView changeLoginModeText;
    View verticalLineView;
    // 通知调用方的Handler
    Handler handler;
    // 当按返回键时设为true
    boolean backPressed = false;
    // 当前正在执行的操作(注册or认证)
    String operationType = null;
    // FIDO客户端传递的命令(注册命令or认证命令)
    private byte[] fidoCommand = null;
    // 与khAccessToken匹配的KeyHandle信息(适用认证)
    private List<DeviceInfo> matchedKeyHandles = new ArrayList<DeviceInfo>();
    // KeyHandle信息记录表，主要用来记录证书运算次数(counter)等信息
    private AuthRecordStore keyRecordStore;
    // 认证命令
    SignCommand signCommand = new SignCommand();
    // 注册命令
    private RegisterCommand registerCommand = new RegisterCommand();

    // 标识错误识别次数
    int attemptCount = 0;

    /**
     * Created with the activity so the first startListening has a signal; stopListening sets it to
     * null, which tells onResume to make a fresh one.
     */
    private CancellationSignal cancellationSignal = new CancellationSignal();
    /**
     * Kept so onResume can pass the same Signature-backed object to authenticate again after a
     * pause.
     */
    private FingerprintManager.CryptoObject cryptoObject;
    /**
     * Set once listening has started, so onResume restarts only a scan that was already running.
     */
    private boolean listening = false;
    /**
     * Built at field initialisation with this activity as its owner; every authenticate call
     * reuses the same callback.
     */
    private FingerprintManager.AuthenticationCallback authCallback = new FingerAuthCallback(this);
    /**
     * Hidden until viewDisplay shows it after the first recognition error.
     */
    private RelativeLayout exitLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the application context, so it is created after super.onCreate.
        keyRecordStore = new AuthRecordStore(getApplicationContext());
        // The layout and every view below are resolved by name at runtime with getIdentifier, so
        // the host package must supply resources with these exact names.
        setContentView(getResources().getIdentifier("activity_finger", "layout", this.getPackageName()));
        Intent intent = this.getIntent();
        operationType = intent.getStringExtra("type");
        this.fidoCommand = intent.getByteArrayExtra("fidoCmd");
        logHelper = LogHelper.getInstance();
        authTitle = (TextView) this
                .findViewById(getResources().getIdentifier("authTitle", "id", getPackageName()));
        userScanText = (TextView) this
                .findViewById(getResources().getIdentifier("user_scan_text", "id", getPackageName()));
        authTitleTop = (TextView) this
                .findViewById(getResources().getIdentifier("authTitle_top", "id", getPackageName()));
        exitLayout = (RelativeLayout) this
                .findViewById(getResources().getIdentifier("exit_layout", "id", getPackageName()));
        verticalLineView = this
                .findViewById(getResources().getIdentifier("vertical_line", "id", getPackageName()));
        changeLoginModeText = (TextView) this
                .findViewById(getResources().getIdentifier("change_login_mode", "id", getPackageName()));
        changeLoginModeText.setOnClickListener(new LoginModeSwitchListener(this));
        View btnCancel = this
                .findViewById(getResources().getIdentifier("btn_cancel", "id", getPackageName()));
        btnCancel.setOnClickListener(new CancelClickListener2(FingerActivity.this));
        // The same handler receives both the readiness failure codes from isFinger and the
        // back-press code 18.
        handler = FIDOUISDK.getHandler();
        fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // isFinger reads fingerprintManager and keyguardManager, so both must be fetched first.
        int code = isFinger();
        if (code == 0) {
            backPressed = false;
            // backPressed is cleared before the thread starts, so viewDisplay and onResume treat
            // the operation as open.
            new AuthStartThread(this).start();
        } else {
            // The nonzero readiness code goes to the caller unchanged, and the activity closes
            // without scanning.
            handler.sendEmptyMessage(code);
            finish();
        }
    }

    /**
     * Returns 0 when fingerprint use is possible, otherwise the first failing check in this order:
     * API below 23 gives 26, permission 27, hardware 28, lock screen 29, enrolled fingers 30. For
     * example, a device with hardware but no lock screen returns 29 even if no finger is enrolled.
     */
    public int isFinger() {
        if (Build.VERSION.SDK_INT >= 23) {
            // checkSelfPermission exists only from API 23, which is why the SDK check wraps every
            // test.
            if (checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                return 27;//无指纹权限

            }
            try {
                if (fingerprintManager != null) {
                    // Both isHardwareDetected and hasEnrolledFingerprints are called through
                    // reflection, so any lookup or invocation failure lands in the catch below.
                    if (!((boolean) FingerprintManager.class.getDeclaredMethod("isHardwareDetected").invoke(fingerprintManager))) {
                        return 28;//没有指纹硬件

                    }
                } else {
                    return 28;//没有指纹硬件

                }
            } catch (Exception e) {
                // A reflection failure during the hardware check counts as no hardware.
                return 28;//没有指纹硬件

            }
            // Checked between the two reflection calls, so missing enrolment is reported only on a
            // device with a secure lock screen.
            if (!keyguardManager.isKeyguardSecure()) {
                return 29;//没有设置锁屏密码

            }
            try {
                if (fingerprintManager != null) {
                    // The result of invoke is unboxed to boolean; a failure here counts as no
                    // enrolled fingerprint, not as missing hardware.
                    if (!((boolean) FingerprintManager.class.getDeclaredMethod("hasEnrolledFingerprints").invoke(fingerprintManager))) {
                        return 30;//没有录入指纹

                    }
                } else {
                    return 28;//没有指纹硬件

                }
            } catch (Exception e) {
                return 30;//没有录入指纹

            }

            return 0;
        } else {
            // Below API 23 no other check runs.
            return 26;
        }
    }


    /**
     * Returns a CryptoObject whose SHA256withRSA Signature is already in sign mode with the
     * operation's private key, or null when no key applies. Besides preparing the key, the call
     * through getPrivateHandle fills registerCommand or signCommand and matchedKeyHandles.
     */
    final FingerprintManager.CryptoObject genCryptoObject() throws Exception {
        LogHelper.logDebug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~~~setp into deregisterCommand");
        Signature signature;
        try {
            signature = Signature.getInstance("SHA256withRSA");
            PrivateKey privateKey = this.getPrivateHandle();
            // no single matching key (none or several): no crypto object, the answer needs no signature
            if (privateKey == null) {
                return null;
            }
            // initSign has to happen before authenticate, because the Signature handed to
            // FingerprintManager must already be initialised.
            signature.initSign(privateKey);
            return new FingerprintManager.CryptoObject(signature);
        } catch (Throwable throwable) {

            // Rethrows any failure, including checked ones, without wrapping it; the throw
            // statement only satisfies the compiler, since sneakyThrow never returns.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * For Reg it deserialises the register command and creates a new key pair; for Auth it
     * collects the matching key handles and loads a key only when exactly one matches. Any other
     * operation type leaves the result null.
     */
    private PrivateKey getPrivateHandle() throws Exception {
        KeyPair keyPair;
        LogHelper.logDebug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~~~~setp into getPrivateHandle" + this.operationType);
        PrivateKey privateKey = null;
        if (this.operationType.equals(OperationType.Reg.name())) {
            registerCommand.deserialize(this.fidoCommand);
            // The key alias is the user name followed by "004D#0001"; doRegProcess fetches the
            // pair again under the same alias.
            keyPair = KeyUtils.generateKeyPair(99, registerCommand.userName + "004D#0001", this, registerCommand.finalChallenge);
            privateKey = keyPair.getPrivate();
        }
        if (this.operationType.equals(OperationType.Auth.name())) {
            getKeyHandle(fidoCommand);
            // With zero or several matches no key is loaded; doSignProcess then answers with
            // status 2 or a list of accounts instead.
            if (matchedKeyHandles.size() == 1) {
                privateKey = KeyUtils.loadPrivateKey(matchedKeyHandles.get(0).firmwareVersion + "004D#0001");
            }
        }
        return privateKey;
    }

    /**
     * Stores the CryptoObject and sets listening before scanning, so a later onResume can repeat
     * this call with the same object.
     */
    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
        listening = true;
        // A null handler argument makes FingerprintManager deliver callback events on the main
        // thread's looper.
        fingerprintManager.authenticate(
                cryptoObject,
                cancellationSignal,
                0 /* flags */,
                authCallback,
                null);
    }

    /**
     * Reports error 23 through the error callback and shows the exit layout at most once per
     * activity, since errorPending is cleared afterwards. Nothing is reported after back was
     * pressed.
     */
    final void viewDisplay() {
        if (errorPending && !backPressed) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            // The code travels in the Bundle under "ERROR" as a short, not in Message.what.
            bundle.putShort("ERROR", (short) 23);
            message.setData(bundle);
            FIDOUISDK.getErrorCallback().sendMessage(message);
            exitLayout.setVisibility(View.VISIBLE);
            errorPending = false;
        }
    }

    /**
     * Deserialises the sign command into signCommand and keeps every key handle whose parsed
     * deviceName equals khAccessToken. For example, three handles where one fails to parse and one
     * matches leave a list of size 1.
     */
    private void getKeyHandle(byte[] fidoCommand) {
        signCommand.deserialize(fidoCommand);
        // A new list on each call, so repeated calls do not pile up matches.
        matchedKeyHandles = new ArrayList<DeviceInfo>();
        for (String keyHandle : signCommand.keyHandles) {
            DeviceInfo deviceInfo = KeyUtils.parseKeyHandle(keyHandle);
            if (deviceInfo != null) {
                // Handles that parseKeyHandle cannot read return null and are skipped.
                if (deviceInfo.deviceName.equals(signCommand.khAccessToken)) {
                    matchedKeyHandles.add(deviceInfo);
                }
            }
        }
    }

    /**
     * Builds the registration response from the command that getPrivateHandle parsed. It returns
     * status 7 for an attestation type absent from PngDisplayDefaults.codes, null when the key
     * pair or secCheck result is missing, status 1 on any exception while signing, and status 0
     * with assertion and key handle otherwise.
     */
    final RegisterResponse doRegProcess(FingerprintManager.CryptoObject cryptoObject, String fingerData) {
        LogHelper.logDebug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~~~setp into doRegProcess ");
        RegisterResponse rs = new RegisterResponse();
        // indexOf returns -1 when the type is not among the listed codes.
        if (PngDisplayDefaults.codes.indexOf(registerCommand.attestationType) == -1) {
            rs.statusCode = 7;
        } else {
            // Reads back the pair that getPrivateHandle generated under the same alias; if it
            // cannot be found, the method returns null rather than a status.
            KeyPair keyPair = KeyUtils.getKeyPair(355, registerCommand.userName + "004D#0001");
            if (keyPair == null) {
                return null;
            }
            byte[] publicKey = KeyUtils.encodePublicKey(keyPair);
            String privateKey = CryptoTools.encodeKey(keyPair.getPrivate());
            DeviceInfo info = new DeviceInfo();
            info.deviceName = registerCommand.khAccessToken;
            // The key handle is built from this DeviceInfo: deviceName carries the access token,
            // serialNumber the encoded private key and firmwareVersion the user name, and
            // getKeyHandle later matches on deviceName.
            info.serialNumber = privateKey;
            info.firmwareVersion = registerCommand.userName;
            String keyHandle = KeyUtils.buildKeyHandle(info);
            TAG_UAFV1_KRD krd = new TAG_UAFV1_KRD();
            krd.aaid = "004D#0001";
            krd.authenticatorVersion = 1;
            krd.authenticationMode = 1;
            krd.signatureAlgAndEncoding = 99;
            krd.publicKeyAlgAndEncoding = 355;
            krd.finalChallenge = registerCommand.finalChallenge;
            // sha256Hex yields 64 hex characters; the first 32 are kept, so the key ID is the
            // first 16 bytes of the digest written as hex.
            krd.keyID = CryptoTools.sha256Hex(keyHandle).substring(0, 32);
            int counter = 0;
            // The counter record is keyed by AAID, key ID and user name, so each user and key pair
            // keeps its own counter.
            CounterRecord counterRecord = keyRecordStore.findRecord("004D#0001", krd.keyID, registerCommand.userName);
            if (counterRecord != null) {
                counter = counterRecord.getCounter();
                counter++;
                counterRecord.setCounter(counter);
                keyRecordStore.updateRecord(counterRecord);
            } else {
                counterRecord = new CounterRecord("004D#0001", krd.keyID, registerCommand.userName);
                keyRecordStore.insertRecord(counterRecord);
                counter = 0;
                // A new record starts the reported counter at 1; an existing record with counter 4
                // is stored and reported as 5.
                counter++;
            }
            krd.signCounter = counter;
            // Only the sign counter is tracked; the registration counter always goes out as 0.
            krd.regCounter = 0;
            krd.publicKey = publicKey;
            krd.uvi = KeyUtils.computeUvi(krd.keyID, fingerData);
            byte[] krdBytes = krd.serialize();
            byte[] signatureBytes = null;
            TAG_UAFV1_REG_ASSERTION assertion = new TAG_UAFV1_REG_ASSERTION();
            TAG_EXTENSION extension = null;
            // 当attestationType为basic full时
            if (registerCommand.attestationType == 15879) {
                // The signature comes from the CryptoObject unlocked by the fingerprint scan, so
                // this branch requires a non-null cryptoObject.
                try {
                    Signature signature = cryptoObject.getSignature();
                    String localPath = getFilesDir().getPath() + "/fidoTable";
                    // extensions.get(0) requires at least one extension; a missing list or element
                    // throws inside this try and ends in status 1.
                    if ("true".equals(registerCommand.extensions.get(0).data)) {
                        LogHelper.logDebug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~下载证书");
                        // The distinguished name includes the current time in milliseconds, so two
                        // requests for the same user produce different names.
                        DistinguishedName name = new DistinguishedName("CN="+info.firmwareVersion+",O=exampleorg" +System.currentTimeMillis()+ ",OU=exampleorg,C=CN");
                        CertificateBuilder certificateBuilder =
                                new CertificateBuilder("SHA256withRSA", name, keyPair.getPublic());
                        String keyId = registerCommand.userName + "004D#0001";
                        String data = "V-ZoTI0SC8XmUeQLuAijjco52P4VVFnn0gIT_FG6uxursprQa5PJGYZm2H138D0z";
                        byte[] nonces = Base64.decode(data.getBytes("ISO-8859-1"), Base64.URL_SAFE | Base64.NO_WRAP);
                        byte[] tbsCertificate = certificateBuilder.getRequestInfo();
                        // secCheck receives the fingerprint Signature, the key alias, the decoded
                        // nonce, the to-be-signed certificate data and the serialised KRD; its
                        // signature becomes the attestation signature and its data signs the
                        // certificate.
                        SecCheckResult checkResult = CryptoTools.secCheck(
                                FingerActivity.this, localPath, signature,
                                keyId, nonces, tbsCertificate, krdBytes);
                        if (checkResult == null) {
                            return null;
                        }
                        signatureBytes = checkResult.signature;
                        // The certificate is given its signature before getEncoded, so the encoded
                        // certificate in the extension is the signed one.
                        certificateBuilder.setSignature(checkResult.data);

                        extension = new TAG_EXTENSION();
                        extension.id = "encrypt";
                        // Base64.DEFAULT inserts line breaks into the encoded text.
                        extension.data = new String(Base64.encode(certificateBuilder.getEncoded(), Base64.DEFAULT));

                        assertion.extension=extension;


                    } else {
                        String keyId = registerCommand.userName + "004D#0001";
                        String data = "V-ZoTI0SC8XmUeQLuAijjco52P4VVFnn0gIT_FG6uxursprQa5PJGYZm2H138D0z";
                        byte[] nonces = Base64.decode(data.getBytes("ISO-8859-1"), Base64.URL_SAFE | Base64.NO_WRAP);
                        SecCheckResult checkResult = CryptoTools.secCheck(
                                FingerActivity.this, localPath, signature,
                                keyId, nonces,null, krdBytes);
                        if (checkResult == null) {
                            return null;
                        }
                        signatureBytes = checkResult.signature;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure during attestation, including a missing first extension, returns
                    // status 1 with no assertion or key handle.
                    rs.statusCode = 1;
                    return rs;
                }
                TAG_ATTESTATION_BASIC_FULL attBasicFull = new TAG_ATTESTATION_BASIC_FULL();
                attBasicFull.signature = signatureBytes;
                List<String> certificates =new ArrayList<String>();
                // The basic-full attestation always carries this single fixed certificate.
                certificates.add("MIIBnzCCAUOgAwIBAgIIcNHnNRGfkbEwDAYIKoEcz1UBg3UFADAfMQswCQYDVQQGEwJDTjEQMA4GA1UEAwwHRklET19DQTAeFw0yMzAzMTUwNzEwMDNaFw0yODAzMTUwNzEwMDNaMCYxCzAJBgNVBAYTAkNOMRcwFQYDVQQDDA5hbmRyb2lkZmluZ2VyMTBZMBMGByqGSM49AgEGCCqBHM9VAYItA0IABPfEfH0cha1sxqNGgAL1F2BWHM/GPqdcV0TrlozjBpuT/+DAeY3TYovDnCF5MQgUhToP1E8LgZHu+FrWWP9wjkujYDBeMB0GA1UdDgQWBBS77oU4w2OTifzs9djBl8BEH+2pUjAMBgNVHRMBAf8EAjAAMB8GA1UdIwQYMBaAFEUz7yxE/7Q2erKqxiiM57+44CR3MA4GA1UdDwEB/wQEAwIHADAMBggqgRzPVQGDdQUAA0gAMEUCIBJfrfnQsNe/ZechNdso3B7evRAClP+jOMDgEjZqOgRaAiEAtOILrju020JZWLxQlil2hCjyNCBp6773nLJBu+C79NY=");
                attBasicFull.certificate = certificates;
                assertion.attestationBasicFull = attBasicFull;

            }
            // In this branch the KRD is signed directly with the fingerprint-unlocked Signature;
            // the "true" extension case only adds an unsigned certificate built from the public
            // key.
            if (registerCommand.attestationType == 15880) {
                try {
                    Signature signature = cryptoObject.getSignature();
                    if ("true".equals(registerCommand.extensions.get(0).data)) {
                        DistinguishedName name = new DistinguishedName("CN="+info.firmwareVersion+",O=exampleorg" +System.currentTimeMillis()+ ",OU=exampleorg,C=CN");
                        CertificateBuilder certificateBuilder =
                                new CertificateBuilder("SHA256withRSA", name, keyPair.getPublic());
                        extension = new TAG_EXTENSION();
                        extension.id = "encrypt";
                        extension.data = new String(Base64.encode(certificateBuilder.getEncoded(), Base64.DEFAULT));

                        assertion.extension=extension;

                        signature.update(krdBytes);
                        signatureBytes = signature.sign();
                    } else {
                        signature.update(krdBytes);
                        signatureBytes = signature.sign();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    rs.statusCode = 1;
                    return rs;
                }
                TAG_ATTESTATION_BASIC_SURROGATE attBasicSurrogate = new TAG_ATTESTATION_BASIC_SURROGATE();
                attBasicSurrogate.signature = signatureBytes;
                assertion.attestationBasicSurrogate = attBasicSurrogate;
                assertion.extension = extension;
            }
            // A type that is listed in PngDisplayDefaults.codes but matches neither branch still
            // returns status 0, with the KRD alone and no attestation.
            assertion.uafv1Krd = krd;
            rs.statusCode = 0;
            rs.assertion = assertion.serialize();
            rs.keyHandle = keyHandle;

        }
        return rs;
    }

    /**
     * Uses matchedKeyHandles and signCommand from getKeyHandle, so genCryptoObject must run first.
     * It returns status 2 when no key handle matches, the list of user names and key handles when
     * several match, and a signed assertion with status 0 when exactly one matches.
     */
    final SignResponse doSignProcess(FingerprintManager.CryptoObject cryptoObject, String fingerData) {
        LogHelper.logDebug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~setp into doSignProcess ");
        SignResponse rs = new SignResponse();
        String htmlTc = signCommand.transactionContent;
        List<TAG_EXTENSION> extensions = signCommand.extensions;
        // With no match the response holds only status 2 and no assertion.
        if (matchedKeyHandles.size() == 0) {
            rs.statusCode = 2;
        } else if (matchedKeyHandles.size() > 1) {
            List<TAG_USERNAME_AND_KEYHANDLE> userList = new ArrayList<TAG_USERNAME_AND_KEYHANDLE>();
            for (DeviceInfo deviceInfo : matchedKeyHandles) {
                String userName = deviceInfo.firmwareVersion;
                String keyHandle = KeyUtils.buildKeyHandle(deviceInfo);
                TAG_USERNAME_AND_KEYHANDLE userVo = new TAG_USERNAME_AND_KEYHANDLE();
                userVo.keyHandle = keyHandle;
                userVo.userName = userName;
                userList.add(userVo);
            }
            rs.userNameAndKeyHandle = userList;
        } else if (matchedKeyHandles.size() == 1) {
            DeviceInfo deviceInfo = matchedKeyHandles.get(0);
            String keyHandle = KeyUtils.buildKeyHandle(deviceInfo);
            TAG_UAFV1_SIGNED_DATA signData = new TAG_UAFV1_SIGNED_DATA();
            signData.authenticationMode = 1;
            // Non-empty transaction content switches to mode 2 and adds its SHA256 hash.
            if (CodecUtils.isNotEmpty(htmlTc)) {
                signData.tcHash = CryptoTools.digestString(htmlTc, "SHA256");
                signData.authenticationMode = 2;
            }
            TAG_UAFV1_AUTH_ASSERTION authAssertion = new TAG_UAFV1_AUTH_ASSERTION();
            signData.aaid = "004D#0001";
            signData.authenticatorVersion = 1;
            signData.signatureAlgAndEncoding = 99;
            signData.authnrNonce = CryptoTools.generateRandomBytes();
            signData.finalChallenge = signCommand.finalChallenge;
            // In mode 1 tcHash is set to null, so no transaction hash goes into the signed data.
            if (signData.authenticationMode == 1) {
                signData.tcHash = null;
            }
            // Computed the same way as at registration, so the counter record written then is
            // found here.
            String keyID = CryptoTools.sha256Hex(keyHandle).substring(0, 32);
            signData.keyID = Utility.strToByte(keyID);
            // Counting works as at registration: an existing record's counter increases by one and
            // is saved, and a new record reports 1.
            int counter = 0;
            CounterRecord counterRecord = keyRecordStore.findRecord("004D#0001", keyID, deviceInfo.firmwareVersion);
            if (counterRecord != null) {
                counter = counterRecord.getCounter();
                counter++;
                counterRecord.setCounter(counter);
                keyRecordStore.updateRecord(counterRecord);
            } else {
                counterRecord = new CounterRecord("004D#0001", keyID, deviceInfo.firmwareVersion);
                keyRecordStore.insertRecord(counterRecord);
                // counter is still 0 here, so the increment gives 1.
                counter++;
            }
            signData.signCounter = counter;
            signData.uvi = KeyUtils.computeUvi(keyID, fingerData);
            byte[] signatureBytes = null;
            byte[] signedDataBytes = signData.serialize();
            TAG_EXTENSION extension = null;
            try {
                KeyPair keyPair = KeyUtils.getKeyPair(355, deviceInfo.firmwareVersion + "004D#0001");
                Signature signature = cryptoObject.getSignature();
                // The third extension is read only when exactly three extensions are present; any
                // other count signs the signed data directly.
                if (extensions != null && extensions.size() == 3) {
                    // parseBoolean is true only for "true" in any letter case; null or any other
                    // text gives false.
                    Boolean extensionReceivedAG = Boolean.parseBoolean(extensions.get(2).data);
                    if (extensionReceivedAG) {
                        DistinguishedName name = new DistinguishedName("CN="+deviceInfo.firmwareVersion+",O=exampleorg" +System.currentTimeMillis()+ ",OU=exampleorg,C=CN");
                        CertificateBuilder certificateBuilder =
                                new CertificateBuilder("SHA256withRSA", name, keyPair.getPublic(),signature);
                        extension = new TAG_EXTENSION();
                        extension.id = "p10";
                        // In this branch signatureBytes stays null: the Signature is passed to
                        // CertificateBuilder, and the assertion carries the "p10" extension
                        // instead of a signature over signedDataBytes.
                        extension.data = new String(Base64.encode(certificateBuilder.getEncoded(), Base64.DEFAULT));
                    } else {
                        signature.update(signedDataBytes);
                        signatureBytes = signature.sign();
                    }

                }else{
                    // The Signature was put in sign mode by genCryptoObject and unlocked by the
                    // scan, so update and sign need no further key setup.
                    signature.update(signedDataBytes);
                    signatureBytes = signature.sign();
                }


            } catch (Exception e) {
                e.printStackTrace();
                rs.statusCode = 1;
                return rs;
            }
            authAssertion.signedData = signData;
            // Exactly one of signature and extension is non-null, depending on which branch ran
            // above.
            authAssertion.signature = signatureBytes;
            authAssertion.extension = extension;
            byte[] assertion = authAssertion.serialize();
            rs.assertion = assertion;
            rs.statusCode = 0;
        }
        return rs;


    }

    /**
     * Cancels any scan in progress and sets the signal to null, so a second call does nothing and
     * onResume can tell a fresh signal is needed.
     */
    public void stopListening() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            // A cancelled CancellationSignal cannot be used again, so it is replaced in onResume
            // rather than reused.
            cancellationSignal = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        this.stopListening();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // listening that onPause stopped starts again while the operation is still open
        if (cancellationSignal == null && !backPressed && !isFinishing()) {
            cancellationSignal = new CancellationSignal();
            if (listening) {
                startListening(cryptoObject);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Set before anything else, so viewDisplay stops reporting error 23 and onResume does not
        // restart the scan.
        backPressed = true;
        this.stopListening();
        // Code 18 tells the caller the user left before the operation finished.
        handler.sendEmptyMessage(18);
        this.finish();
    }

    // 不经包装地重新抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast to T is unchecked and never runs at runtime, so the original throwable leaves
        // unchanged while the compiler infers an unchecked T at the call site.
        throw (T) throwable;
    }
}
