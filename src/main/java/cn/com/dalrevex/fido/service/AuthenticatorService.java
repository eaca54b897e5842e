/*
 * Serves as an authenticator back end. processCommand takes a serialized command and a numeric
 * code, sends it to the info, register, sign, deregister or reset handler, and returns a
 * serialized response. Register and sign go to a reflectively loaded TFingerAuthenticator only for
 * index 0 when both GlobalConfiguration flags are set. Otherwise they launch a PIN, fingerprint,
 * sign-fingerprint or pattern UI and sleep in a polling loop on the calling thread. The UI reports
 * back through a StatusHandler on the main looper, which fills verifyStatus and the stored
 * response and then sets the static operationDone flag that ends the wait. The command bytes live
 * in a static field that is written before each dispatch.
 */
package cn.com.dalrevex.fido.service;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.com.dalrevex.fido.storage.FidoStorage;
import cn.com.dalrevex.fido.bean.authenticator.command.AuthenticatorResetResponse;
import cn.com.dalrevex.fido.bean.authenticator.command.AuthenticatorStatusResponse;
import cn.com.dalrevex.fido.bean.authenticator.command.DeviceInfoCommand;
import cn.com.dalrevex.fido.bean.authenticator.command.FlagsCommand;
import cn.com.dalrevex.fido.bean.authenticator.command.GetInfoResponse;
import cn.com.dalrevex.fido.bean.authenticator.command.RegisterCommand;
import cn.com.dalrevex.fido.bean.authenticator.command.RegisterResponse;
import cn.com.dalrevex.fido.bean.authenticator.command.SignCommand;
import cn.com.dalrevex.fido.bean.authenticator.command.SignResponse;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_AUTHENTICATOR_INFO;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_AUTHENTICATOR_METADATA;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_UAFV1_REG_ASSERTION;
import cn.com.dalrevex.fido.bean.uafclient.OperationType;
import cn.com.dalrevex.fido.common.GlobalConfiguration;
import cn.com.dalrevex.fido.common.PngDisplayCache;
import cn.com.dalrevex.fido.common.PngDisplayDefaults;
import cn.com.dalrevex.fido.common.PngDisplayLimits;
import cn.com.dalrevex.fido.common.PngDisplayMetrics;
import cn.com.dalrevex.fido.common.PngDisplayOptions;
import cn.com.dalrevex.fido.common.PngDisplayParams;
import cn.com.dalrevex.fido.common.PngDisplayProfile;
import cn.com.dalrevex.fido.common.PngDisplaySettings;
import cn.com.dalrevex.fido.ui.FIDOUISDK;
import cn.com.dalrevex.fido.ui.finger.FingerActivity;
import cn.com.dalrevex.fido.ui.finger.FingerNActivity;
import cn.com.dalrevex.fido.ui.finger.FingerOActivity;
import cn.com.dalrevex.fido.ui.finger.SigFingerActivity;
import cn.com.dalrevex.fido.ui.finger.SigFingerNActivity;
import cn.com.dalrevex.fido.ui.finger.SigFingerOActivity;
import cn.com.dalrevex.fido.util.CodecUtils;
import cn.com.dalrevex.fido.util.CryptoTools;
import cn.com.dalrevex.fido.util.KeyUtils;
import cn.com.dalrevex.fido.util.LogHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the result slots that StatusHandler writes on the main thread and that processRegister and
 * processSign read on the waiting thread: verifyStatus, registerResponse and signResponse.
 */
public final class AuthenticatorService {
    /**
     * Static, so every instance shares it. processCommand overwrites it on each call before
     * dispatching, and getInfo, doRegister, doSign, doDeregister and the reset case deserialize or
     * forward it afterwards.
     */
    private static byte[] commandBytes;

    /**
     * Static completion flag shared by all instances. StatusHandler, the reflective error paths
     * and startPatternFragment set it, and processRegister and processSign clear it before
     * launching their UI and after reading the result. It is volatile, as the polling thread reads
     * what the main thread writes.
     */
    public static volatile boolean operationDone;

    private FidoStorage fidoStorage;

    private LogHelper logHelper;

    /**
     * Written by StatusHandler when message 16 arrives with arg1 1. processRegister copies its
     * statusCode, assertion and keyHandle into the caller's response. doRegister declares a local
     * of the same name, so processRegister reads this one through "this.".
     */
    private RegisterResponse registerResponse;

    /**
     * 0 means the UI succeeded and the stored response is used. Any other value becomes the
     * response status as it stands, for example 2 from handler message 17, or 29 from a pattern
     * launch that had no activity. It is reset to 0 after each read so the next operation starts
     * clean.
     */
    private volatile short verifyStatus = 0;

    /**
     * Used to start activities and passed to the reflective authenticator. The no-argument
     * constructor leaves it null.
     */
    private Context context;

    /**
     * Written by StatusHandler when message 16 arrives with arg1 2, then copied field by field in
     * processSign.
     */
    private SignResponse signResponse;

    /**
     * Kept in a field because the Runnable posted to the UI thread in startPatternFragment reads
     * it. Each pattern launch replaces it.
     */
    Fragment patternFragment = null;

    /**
     * Leaves context, logHelper and fidoStorage null. Only the Context constructor sets up what
     * the UI launches and the reflective calls pass along.
     */
    public AuthenticatorService() {

    }

    public AuthenticatorService(Context applicationContext) {
        context = applicationContext;
        logHelper = LogHelper.getInstance();
        fidoStorage = new FidoStorage(applicationContext);
    }

    /**
     * Returns null for any cmd outside the five handled codes, because result keeps its initial
     * value. Register and sign block inside this call until their UI reports, so the caller's
     * thread is held for the whole user interaction.
     */
    public byte[] processCommand(byte[] command, int cmd) {
        LogHelper.logDebug("AuthenticatorService", "~~~~~~~~~~~~~~~~~~~~~~~Step into process");
        byte[] result = null;
        // A new handler bound to this instance is registered before any UI can be launched, so the
        // results of this command land in this object's verifyStatus and response fields.
        FIDOUISDK.setHandler(new StatusHandler());
        // Stored before the switch because each handler reads the static field rather than a
        // parameter.
        commandBytes = command;

        switch (cmd) {
            case 13313:
                result = getInfo();
                break;
            case 13314:
                result = doRegister();

                break;
            case 13315:
                result = doSign();
                break;
            case 13316:
                result = doDeregister();
                break;
            case 13318:
                // Reset only inspects the flags. Flags 0 sets resultCode 6, and any other value
                // leaves the default that AuthenticatorResetResponse starts with. No keys are
                // removed here.
                AuthenticatorResetResponse resetResponse = new AuthenticatorResetResponse();
                FlagsCommand resetCommand = new FlagsCommand();
                resetCommand.deserialize(commandBytes);
                if (resetCommand.flags == 0x00) {
                    resetResponse.resultCode = 6;
                }
                result = resetResponse.serialize();
                break;

        }

        return result;

    }

    /**
     * Builds the authenticator list in a fixed order. It adds PIN (index 5) when its class loads
     * on API 18 or higher, then for API 23 and up the externally reported entries and one
     * fingerprint entry (index 0), then one sign-fingerprint entry (index 1), then pattern (index
     * 4) when its class loads. The API bands are exclusive, so API 23 and up adds one fingerprint
     * and one sign-fingerprint entry. For example, API 25 with both optional modules gives
     * 004D#0003, the external entries, 004D#0201, 004D#1201 and 004D#0004. Below API 23 only PIN
     * and pattern can appear.
     */
    private byte[] getInfo() {
        LogHelper.logDebug("AuthenticatorService", "~~~~~~~~~~~~~~~~~~~~~~~Step into getInfo");
        GetInfoResponse getInfoResponse = new GetInfoResponse();
        getInfoResponse.resultCode = 0;
        getInfoResponse.flags = 1;
        List<TAG_AUTHENTICATOR_INFO> authenticatorInfoList = new ArrayList();

        try {
            // Probes whether the optional PIN module is packaged. A ClassNotFoundException only
            // drops the PIN entry, and the rest of the list is still built.
            Class.forName("cn.com.dalrevex.fidopin.ui.pin.InputPWDActivity");
            if (Build.VERSION.SDK_INT >= 18) {
                TAG_AUTHENTICATOR_INFO tag_authenticatorInfoPIN;
                TAG_AUTHENTICATOR_METADATA tag_authenticatorMetadata4PIN = null;
                try {
                    tag_authenticatorInfoPIN = new TAG_AUTHENTICATOR_INFO();
                    // Index 5 is the value processRegister and processSign route to
                    // startPinActivity. doDeregister with flags 5 deletes the key named by this
                    // AAID suffix.
                    tag_authenticatorInfoPIN.authenticatorIndex = 5;
                    tag_authenticatorInfoPIN.aaid = "004D#0003";
                    tag_authenticatorMetadata4PIN = new TAG_AUTHENTICATOR_METADATA();
                    tag_authenticatorMetadata4PIN.authenticatorType = 0;
                    tag_authenticatorMetadata4PIN.maxKeyHandles = 8;
                    tag_authenticatorMetadata4PIN.userVerification = 4;
                    tag_authenticatorMetadata4PIN.keyProtection = 1;
                    tag_authenticatorMetadata4PIN.matcherProtection = 1;
                    tag_authenticatorMetadata4PIN.tcDisplay = 1;
                    tag_authenticatorMetadata4PIN.authenticationAlg = 99;

                    tag_authenticatorInfoPIN.authenticatorMetadata = tag_authenticatorMetadata4PIN;
                    tag_authenticatorInfoPIN.tcDisplayContentType = "text/plain";
                    tag_authenticatorInfoPIN.tcDisplayPNGCharacteristics = PngDisplayOptions.displayProfiles;
                    tag_authenticatorInfoPIN.assertionScheme = "UAFV1TLV";
                    tag_authenticatorInfoPIN.attestationType = PngDisplayOptions.codes;
                    tag_authenticatorInfoPIN.supportedExtensionID = PngDisplayOptions.names;
                    authenticatorInfoList.add(tag_authenticatorInfoPIN);
                    LogHelper.logDebug("AuthenticatorService", "###########~~~~~~~~~~~~~~~~~~~~~~~Step into getInfo add PIN码");

                } catch (Exception e) {
                    e.printStackTrace();
                    LogHelper.logDebug("AuthenticatorService", "~~~~~~~~~~~~~~~~~~~~~~~PIN码" + " Step into Exception" + e
                            .getCause());
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();

        }

        // The first of three exclusive bands: API 23 only. The bands 24 to 25 and 26 and up follow
        // with the same steps but a different AAID and display-parameter class.
        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 24) {
            LogHelper.logError("fido#######authenticator", "----------");

            // Operation 3 hands the raw command bytes to the reflective authenticator together
            // with this 4096-byte buffer, and the buffer is then read as a GetInfoResponse.
            byte[] output = new byte[4096];
            try {
                Class<?> clazz = Class.forName("cn.com.dalrevex.fido.trustonic.util.TFingerAuthenticator");
                Method method = clazz.getMethod("callAuthenticator", Context.class, int.class, String.class, byte[].class, byte[].class,
                        byte[].class);
                Object instance = clazz.newInstance();
                int ret = (Integer) method.invoke(instance, context, 3, null, null, commandBytes, output);

            } catch (Exception e) {
                e.printStackTrace();
            }

            GetInfoResponse externalInfoResponse = new GetInfoResponse();
            externalInfoResponse.deserialize(output);
            LogHelper.logError("#####################authenticator", "GlobalConfiguration.isGetTruinfoFinish");

            // The external entries are placed before the local fingerprint entry, so they come
            // first in the serialized list.
            authenticatorInfoList.addAll(externalInfoResponse.authenticatorInfos);
            TAG_AUTHENTICATOR_INFO fingerInfo = new TAG_AUTHENTICATOR_INFO();
            // Index 0 is the value doRegister and doSign check before taking the reflective path,
            // and the value processRegister and processSign route to startFingerActivity.
            fingerInfo.authenticatorIndex = 0;
            // This band uses 004D#0001, API 24 to 25 uses 004D#0201 and API 26 and up uses
            // 004D#0202. doDeregister with flags 0 deletes all three suffixes. The same band
            // boundaries pick FingerActivity, FingerNActivity or FingerOActivity in
            // startFingerActivity.
            fingerInfo.aaid = "004D#0001";
            TAG_AUTHENTICATOR_METADATA fingerMetadata = new TAG_AUTHENTICATOR_METADATA();
            fingerMetadata.authenticatorType = 0;
            fingerMetadata.maxKeyHandles = 8;
            fingerMetadata.userVerification = 0x0002;
            fingerMetadata.keyProtection = 1;
            fingerMetadata.matcherProtection = 1;
            fingerMetadata.tcDisplay = 1;
            fingerMetadata.authenticationAlg = 99;
            fingerInfo.authenticatorMetadata = fingerMetadata;
            fingerInfo.tcDisplayContentType = "text/plain";
            fingerInfo.tcDisplayPNGCharacteristics = PngDisplayDefaults.displayProfiles;
            fingerInfo.assertionScheme = "UAFV1TLV";
            fingerInfo.attestationType = PngDisplayDefaults.codes;
            fingerInfo.supportedExtensionID = PngDisplayDefaults.names;
            authenticatorInfoList.add(fingerInfo);
            LogHelper.logDebug("AuthenticatorService", "~~~~~~~~~~~~~~~~~~~~~~~Step into getInfo add 指纹");
        }
        // API 24 and 25. Apart from the AAID 004D#0201 and the PngDisplaySettings parameters, it
        // matches the block above.
        if (Build.VERSION.SDK_INT >= 24 && Build.VERSION.SDK_INT < 26) {
            LogHelper.logError("fido#######authenticator", "----------");
            byte[] output = new byte[4096];
            try {
                Class<?> clazz = Class.forName("cn.com.dalrevex.fido.trustonic.util.TFingerAuthenticator");
                Method method = clazz.getMethod("callAuthenticator", Context.class, int.class, String.class,
                        byte[].class, byte[].class, byte[].class);
                Object instance = clazz.newInstance();
                int ret = (Integer) method.invoke(instance, context, 3, null, null, commandBytes,
                        output);

            } catch (Exception e) {
                e.printStackTrace();
            }

            GetInfoResponse externalInfoResponse = new GetInfoResponse();
            externalInfoResponse.deserialize(output);
            LogHelper.logError("#####################authenticator", "GlobalConfiguration.isGetTruinfoFinish");

            authenticatorInfoList.addAll(externalInfoResponse.authenticatorInfos);
            TAG_AUTHENTICATOR_INFO fingerInfo = new TAG_AUTHENTICATOR_INFO();
            fingerInfo.authenticatorIndex = 0;
            fingerInfo.aaid = "004D#0201";
            TAG_AUTHENTICATOR_METADATA fingerMetadata = new TAG_AUTHENTICATOR_METADATA();
            fingerMetadata.authenticatorType = 0;
            fingerMetadata.maxKeyHandles = 8;
            fingerMetadata.userVerification = 0x0002;
            fingerMetadata.keyProtection = 1;
            fingerMetadata.matcherProtection = 1;
            fingerMetadata.tcDisplay = 1;
            fingerMetadata.authenticationAlg = 99;
            fingerInfo.authenticatorMetadata = fingerMetadata;
            fingerInfo.tcDisplayContentType = "text/plain";
            fingerInfo.tcDisplayPNGCharacteristics = PngDisplaySettings.displayProfiles;
            fingerInfo.assertionScheme = "UAFV1TLV";
            fingerInfo.attestationType = PngDisplaySettings.codes;
            fingerInfo.supportedExtensionID = PngDisplaySettings.names;
            authenticatorInfoList.add(fingerInfo);
            LogHelper.logDebug("AuthenticatorService", "~~~~~~~~~~~~~~~~~~~~~~~Step into getInfo add 指纹");
        }
        // API 26 and later. Apart from the AAID 004D#0202 and the PngDisplayProfile parameters, it
        // matches the block above.
        if (Build.VERSION.SDK_INT >= 26) {
            LogHelper.logError("fido#######authenticator", "----------");
            byte[] output = new byte[4096];
            try {
                Class<?> clazz = Class.forName("cn.com.dalrevex.fido.trustonic.util.TFingerAuthenticator");
                Method method = clazz.getMethod("callAuthenticator", Context.class, int.class, String.class,
                        byte[].class, byte[].class, byte[].class);
                Object instance = clazz.newInstance();
                int ret = (Integer) method.invoke(instance, context, 3, null, null, commandBytes,
                        output);

            } catch (Exception e) {
                e.printStackTrace();
            }

            GetInfoResponse externalInfoResponse = new GetInfoResponse();
            externalInfoResponse.deserialize(output);
            LogHelper.logError("#####################authenticator", "GlobalConfiguration.isGetTruinfoFinish");

            authenticatorInfoList.addAll(externalInfoResponse.authenticatorInfos);
            TAG_AUTHENTICATOR_INFO fingerInfo = new TAG_AUTHENTICATOR_INFO();
            fingerInfo.authenticatorIndex = 0;
            fingerInfo.aaid = "004D#0202";
            TAG_AUTHENTICATOR_METADATA fingerMetadata = new TAG_AUTHENTICATOR_METADATA();
            fingerMetadata.authenticatorType = 0;
            fingerMetadata.maxKeyHandles = 8;
            fingerMetadata.userVerification = 0x0002;
            fingerMetadata.keyProtection = 1;
            fingerMetadata.matcherProtection = 1;
            fingerMetadata.tcDisplay = 1;
            fingerMetadata.authenticationAlg = 99;
            fingerInfo.authenticatorMetadata = fingerMetadata;
            fingerInfo.tcDisplayContentType = "text/plain";
            fingerInfo.tcDisplayPNGCharacteristics = PngDisplayProfile.displayProfiles;
            fingerInfo.assertionScheme = "UAFV1TLV";
            fingerInfo.attestationType = PngDisplayProfile.codes;
            fingerInfo.supportedExtensionID = PngDisplayProfile.names;
            authenticatorInfoList.add(fingerInfo);
            LogHelper.logDebug("AuthenticatorService", "~~~~~~~~~~~~~~~~~~~~~~~Step into getInfo add 指纹");
        }

        // Sign-fingerprint entries use index 1 and authenticationAlg 101, where the fingerprint,
        // PIN and pattern entries use 99. Their AAIDs 004D#1001, 004D#1201 and 004D#1202 follow
        // the same three API bands and are the suffixes doDeregister deletes for flags 1.
        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 24) {
            TAG_AUTHENTICATOR_INFO signFingerInfo = new TAG_AUTHENTICATOR_INFO();
            signFingerInfo.authenticatorIndex = 1;
            signFingerInfo.aaid = "004D#1001";
            TAG_AUTHENTICATOR_METADATA signFingerMetadata = new TAG_AUTHENTICATOR_METADATA();
            signFingerMetadata.authenticatorType = 0;
            signFingerMetadata.maxKeyHandles = 8;
            signFingerMetadata.userVerification = -32766;
            signFingerMetadata.keyProtection = 1;
            signFingerMetadata.matcherProtection = 1;
            signFingerMetadata.tcDisplay = 1;
            signFingerMetadata.authenticationAlg = 101;
            signFingerInfo.authenticatorMetadata = signFingerMetadata;
            signFingerInfo.tcDisplayContentType = "text/plain";
            signFingerInfo.tcDisplayPNGCharacteristics = PngDisplayLimits.displayProfiles;
            signFingerInfo.assertionScheme = "UAFV1TLV";
            signFingerInfo.attestationType = PngDisplayLimits.codes;
            signFingerInfo.supportedExtensionID = PngDisplayLimits.names;
            authenticatorInfoList.add(signFingerInfo);
            LogHelper.logDebug("AuthenticatorService", "~~~~~~~~~~~~~~~~~~~~~~~Step into getInfo add 指纹签章");

        }
        // API 24 and 25. Only the AAID 004D#1201 and the PngDisplayMetrics parameters change.
        if (Build.VERSION.SDK_INT >= 24 && Build.VERSION.SDK_INT < 26) {
            TAG_AUTHENTICATOR_INFO signFingerInfo = new TAG_AUTHENTICATOR_INFO();
            signFingerInfo.authenticatorIndex = 1;
            signFingerInfo.aaid = "004D#1201";
            TAG_AUTHENTICATOR_METADATA signFingerMetadata = new TAG_AUTHENTICATOR_METADATA();
            signFingerMetadata.authenticatorType = 0;
            signFingerMetadata.maxKeyHandles = 8;
            signFingerMetadata.userVerification = -32766;
            signFingerMetadata.keyProtection = 1;
            signFingerMetadata.matcherProtection = 1;
            signFingerMetadata.tcDisplay = 1;
            signFingerMetadata.authenticationAlg = 101;
            signFingerInfo.authenticatorMetadata = signFingerMetadata;
            signFingerInfo.tcDisplayContentType = "text/plain";
            signFingerInfo.tcDisplayPNGCharacteristics = PngDisplayMetrics.displayProfiles;
            signFingerInfo.assertionScheme = "UAFV1TLV";
            signFingerInfo.attestationType = PngDisplayMetrics.codes;
            signFingerInfo.supportedExtensionID = PngDisplayMetrics.names;
            authenticatorInfoList.add(signFingerInfo);
            LogHelper.logDebug("AuthenticatorService", "~~~~~~~~~~~~~~~~~~~~~~~Step into getInfo add 指纹签章");

        }
        // API 26 and later, with AAID 004D#1202.
        if (Build.VERSION.SDK_INT >= 26) {
            TAG_AUTHENTICATOR_INFO signFingerInfo = new TAG_AUTHENTICATOR_INFO();
            signFingerInfo.authenticatorIndex = 1;
            signFingerInfo.aaid = "004D#1202";
            TAG_AUTHENTICATOR_METADATA signFingerMetadata = new TAG_AUTHENTICATOR_METADATA();
            signFingerMetadata.authenticatorType = 0;
            signFingerMetadata.maxKeyHandles = 8;
            signFingerMetadata.userVerification = -32766;
            signFingerMetadata.keyProtection = 1;
            signFingerMetadata.matcherProtection = 1;
            signFingerMetadata.tcDisplay = 1;
            signFingerMetadata.authenticationAlg = 101;
            signFingerInfo.authenticatorMetadata = signFingerMetadata;
            signFingerInfo.tcDisplayContentType = "text/plain";
            signFingerInfo.tcDisplayPNGCharacteristics = PngDisplayCache.displayProfiles;
            signFingerInfo.assertionScheme = "UAFV1TLV";
            signFingerInfo.attestationType = PngDisplayCache.codes;
            signFingerInfo.supportedExtensionID = PngDisplayLimits.names;
            authenticatorInfoList.add(signFingerInfo);
            LogHelper.logDebug("AuthenticatorService", "~~~~~~~~~~~~~~~~~~~~~~~Step into getInfo add 指纹签章");

        }

        // Probes the optional pattern module the same way as the PIN module. When the class is
        // absent the entry is skipped, and startPatternFragment can no longer create the fragment.
        try {
            Class.forName("cn.com.dalrevex.fidopattern.ui.pattern.PatternFragment");
            if (Build.VERSION.SDK_INT >= 18) {
                TAG_AUTHENTICATOR_INFO patternInfo;
                TAG_AUTHENTICATOR_METADATA patternMetadata = null;
                try {
                    patternInfo = new TAG_AUTHENTICATOR_INFO();
                    // Index 4 is the value processRegister and processSign route to
                    // startPatternFragment. doDeregister with flags 4 deletes the key with the
                    // AAID suffix 004D#0004.
                    patternInfo.authenticatorIndex = 4;
                    patternInfo.aaid = "004D#0004";
                    patternMetadata = new TAG_AUTHENTICATOR_METADATA();
                    patternMetadata.authenticatorType = 0;
                    patternMetadata.maxKeyHandles = 8;
                    patternMetadata.userVerification = 128;
                    patternMetadata.keyProtection = 1;
                    patternMetadata.matcherProtection = 1;
                    patternMetadata.tcDisplay = 1;
                    patternMetadata.authenticationAlg = 99;

                    patternInfo.authenticatorMetadata = patternMetadata;
                    patternInfo.tcDisplayContentType = "text/plain";
                    patternInfo.tcDisplayPNGCharacteristics = PngDisplayParams.displayProfiles;
                    patternInfo.assertionScheme = "UAFV1TLV";
                    patternInfo.attestationType = PngDisplayParams.codes;
                    patternInfo.supportedExtensionID = PngDisplayParams.names;
                    authenticatorInfoList.add(patternInfo);
                    LogHelper.logDebug("AuthenticatorService", "~~~~~~~~~~~~~~~~~~~~~~~Step into getInfo add 手势");

                } catch (Exception e) {

                    LogHelper.logDebug("AuthenticatorService", "~~~~~~~~~~~~~~~~~~~~~~~手势" +
                            "Step into Exception" + e.getCause());
                    e.printStackTrace();

                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();

        }

        // The list order built above is the order the serialized response carries.
        getInfoResponse.authenticatorInfos = authenticatorInfoList;

        // Set once the list is built, whether or not any optional module was found.
        GlobalConfiguration.isGetinfoFinish = true;
        return getInfoResponse.serialize();
    }

    /**
     * Decodes the register command from the static bytes. Index 0 goes to the reflective
     * authenticator as operation 0 when both global flags are true. Every other case goes through
     * processRegister and its UI wait. In both cases the local response is serialized and
     * returned.
     */
    private byte[] doRegister() {

        RegisterResponse registerResponse = new RegisterResponse();
        RegisterCommand registerCommand = new RegisterCommand();
        registerCommand.deserialize(commandBytes);

        // 调用trustonic 相关函数
        if (registerCommand.authenticatorIndex == 0 && GlobalConfiguration.isSupportedTrustonic && GlobalConfiguration
                .isTrustonic) {
            byte[] output = new byte[4096];
            try {
                Class<?> clazz = Class.forName("cn.com.dalrevex.fido.trustonic.util.TFingerAuthenticator");
                Method method = clazz.getMethod("callAuthenticator", Context.class, int.class, String.class,
                        byte[].class, byte[].class, byte[].class);
                Object instance = clazz.newInstance();
                // The key label is the user name followed by the fixed AAID 004D#0001 and a fixed
                // suffix. The access token is passed as received, without the app-ID derivation
                // processRegister applies.
                int ret = (Integer) method.invoke(instance, context, 0, registerCommand.userName +
                                "004D#0001" + "trustonic", registerCommand.khAccessToken.getBytes(),
                        registerCommand.serialize(), output);
                LogHelper.logError("Authenticatorservice#######REG#########ret", String.valueOf(ret));

                int retn;
                // ret 0 means the output buffer holds a full RegisterResponse. Any other value
                // becomes a status code only. For example, ret 7 gives status 16, ret 9 gives 8,
                // ret 12 gives 2, and an unlisted ret such as 6 gives 1.
                if (ret == 0) {
                    registerResponse.deserialize(output);
                } else {
                    switch (ret) {
                        case 1:
                            retn = 21;
                            break;
                        case 2:
                            retn = 22;
                            break;
                        case 3:
                            retn = 23;
                            break;
                        case 4:
                            retn = 24;
                            break;
                        case 5:
                            retn = 25;
                            break;
                        case 7:
                            retn = 16;
                            break;
                        case 9:
                            retn = 8;
                            break;
                        case 10:
                            retn = 5;
                            break;
                        case 12:
                            retn = 2;
                            break;
                        case 15:
                            retn = 19;
                            break;
                        default:
                            retn = 1;
                            break;

                    }

                    // This is set even though nothing waits on this path. The next processRegister
                    // or processSign clears it before waiting for its own UI.
                    operationDone = true;
                    registerResponse.statusCode = (short) retn;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            // Fills the local response in place, so the serialize call below sees the UI result.
            processRegister(registerResponse, registerCommand);
        }

        return registerResponse.serialize();

    }

    /**
     * Derives the key-handle access token from the app ID when one is present, launches the UI for
     * the chosen index, and then polls every 300 ms until operationDone is set. An index outside
     * 0, 1, 4 and 5 launches no UI and gets status 1 at once.
     */
    private void processRegister(RegisterResponse registerResponse, RegisterCommand registerCommand) {
        LogHelper.logDebug("AuthenticatorService", "~~~~~~~~~~~~~~~~~~~~~~~Step into processRegisterCommand");
        // a flag left set by an earlier command must not end this wait
        operationDone = false;
        // The received token is saved before any branch overwrites khAccessToken, so the
        // derivation always starts from the value the client sent. Without an app ID the token
        // goes to the UI unchanged.
        String keyACA = registerCommand.khAccessToken;
        String appId = registerCommand.appID;

        // PIN码方式
        if (registerCommand.authenticatorIndex == 5) {
            if (CodecUtils.isNotEmpty(appId)) {
                registerCommand.khAccessToken = KeyUtils.deriveAccessToken(keyACA, appId);
            }
            // The command is serialized after the token rewrite, so the launched activity receives
            // the derived token and not the original.
            startPinActivity(registerCommand.serialize(), OperationType.Reg.name());
        }

        // 指纹认证方式
        if (registerCommand.authenticatorIndex == 0) {
            if (CodecUtils.isNotEmpty(appId)) {
                registerCommand.khAccessToken = KeyUtils.deriveAccessToken(keyACA, appId);
            }
            startFingerActivity(registerCommand.serialize(), OperationType.Reg.name());
        }

        // 指纹签章方式
        if (registerCommand.authenticatorIndex == 1) {
            if (CodecUtils.isNotEmpty(appId)) {
                registerCommand.khAccessToken = KeyUtils.deriveAccessToken(keyACA, appId);
            }

            // Uses the same token derivation as the other branches, but the activity chosen
            // depends on the API level.
            startSignFingerActivity(registerCommand.serialize(), OperationType.Reg.name());

        }

        // 手势认证方式
        if (registerCommand.authenticatorIndex == 4) {

            if (CodecUtils.isNotEmpty(appId)) {
                registerCommand.khAccessToken = KeyUtils.deriveAccessToken(keyACA, appId);
            }
            // This can set operationDone and verifyStatus 29 itself when no host activity is
            // configured, and then the wait below ends on its first check.
            startPatternFragment(registerCommand.serialize(), OperationType.Reg.name());

        }

        // 不支持的认证方式：没有界面回报结果，直接返回错误码
        if (registerCommand.authenticatorIndex != 0 && registerCommand.authenticatorIndex != 1
                && registerCommand.authenticatorIndex != 4 && registerCommand.authenticatorIndex != 5) {
            verifyStatus = 1;
            operationDone = true;
        }

        // wait until the UI handler reports a result
        while (true) {
            if (!operationDone) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    // An interrupt is only logged, and the loop keeps polling.
                    e.printStackTrace();
                }
            } else {
                break;
            }

        }
        // The flag is cleared after the result is read, as well as before the UI is launched.
        if (operationDone) {
            operationDone = false;

            LogHelper.logDebug("AuthenticatorService", "~~~~~~~~~~~~~~~~~~~~~~~" + "verifyStatus ：" + verifyStatus);
            // On success the three fields come from this.registerResponse, which StatusHandler
            // filled when message 16 arrived with arg1 1.
            if (verifyStatus == 0) {
                registerResponse.statusCode = this.registerResponse.statusCode;
                registerResponse.assertion = this.registerResponse.assertion;
                registerResponse.keyHandle = this.registerResponse.keyHandle;
                // The assertion is parsed only to be logged or checked by the parser. Its result
                // is discarded, and the response keeps the raw bytes.
                TAG_UAFV1_REG_ASSERTION tag_uafv1_reg_assertion = new TAG_UAFV1_REG_ASSERTION();
                // The parsed assertion is not used further. parse leaves the fields empty when
                // no assertion came back (e.g. status 7).
                tag_uafv1_reg_assertion.parse(registerResponse.assertion);

            } else {
                // For example, handler message 18 leaves verifyStatus 5, and that becomes the
                // register status.
                registerResponse.statusCode = verifyStatus;
            }
            // Reset here so a later operation that ends through a path which never writes
            // verifyStatus does not inherit this value.
            verifyStatus = 0;

        }
    }

    /**
     * Mirrors doRegister for signing, with operation 1 on the reflective path and processSign for
     * the local UI path. The serialized local response is returned in both cases.
     */
    private byte[] doSign() {
        SignResponse signResponse = new SignResponse();
        SignCommand signCommand = new SignCommand();
        signCommand.deserialize(commandBytes);

        // 调用trustonic 相关函数
        if (signCommand.authenticatorIndex == 0x0000 && GlobalConfiguration.isSupportedTrustonic &&
                GlobalConfiguration.isTrustonic) {

            byte[] output = new byte[4096];
            try {
                Class<?> clazz = Class.forName("cn.com.dalrevex.fido.trustonic.util.TFingerAuthenticator");
                Method method = clazz.getMethod("callAuthenticator", Context.class, int.class, String.class,
                        byte[].class, byte[].class, byte[].class);
                Object instance = clazz.newInstance();
                // Same key label form as registration: the user name, the fixed AAID and the fixed
                // suffix. The token is passed as received.
                int ret = (Integer) method.invoke(instance, context, 1, signCommand.userName +
                                "004D#0001" + "trustonic", signCommand.khAccessToken.getBytes(),
                        signCommand.serialize(), output);
                LogHelper.logError("Authenticatorservice#######AUTH#########ret", String.valueOf(ret));

                int retn;
                // ret 0 parses the output buffer as a full SignResponse. Other values use the same
                // ret-to-status table as registration, for example ret 10 gives 5.
                if (ret == 0) {
                    signResponse.deserialize(output);
                } else {
                    switch (ret) {
                        case 1:
                            retn = 21;
                            break;
                        case 2:
                            retn = 22;
                            break;
                        case 3:
                            retn = 23;
                            break;
                        case 4:
                            retn = 24;
                            break;
                        case 5:
                            retn = 25;
                            break;
                        case 7:
                            retn = 16;
                            break;
                        case 9:
                            retn = 8;
                            break;
                        case 10:
                            retn = 5;
                            break;
                        case 12:
                            retn = 2;
                            break;
                        case 15:
                            retn = 19;
                            break;
                        default:
                            retn = 1;
                            break;

                    }

                    // This is set with no waiter. The next local register or sign clears it before
                    // waiting.
                    operationDone = true;

                    signResponse.statusCode = (short) retn;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            processSign(signResponse, signCommand);
        }

        return signResponse.serialize();

    }

    /**
     * Same flow as processRegister, but it polls every 500 ms and copies the sign payload. An
     * unsupported index gets status 1 at once.
     */
    private void processSign(SignResponse signResponse, SignCommand signCommand) {
        LogHelper.logDebug("AuthenticatorService", "~~~~~~~~~~~~~~~~~~~~~~~Step into processSignCommand");
        operationDone = false;
        // Saved before the branches rewrite the token, as in processRegister.
        String keyACA = signCommand.khAccessToken;
        String appId = signCommand.appID;

        // PIN码方式
        if (signCommand.authenticatorIndex == 5) {
            if (CodecUtils.isNotEmpty(appId)) {
                signCommand.khAccessToken = KeyUtils.deriveAccessToken(keyACA, appId);
            }

            // OperationType.Auth tells the shared PIN, finger and pattern UIs that this is a sign
            // request, while registration passes OperationType.Reg.
            startPinActivity(signCommand.serialize(), OperationType.Auth.name());
        }

        // 指纹认证方式
        if (signCommand.authenticatorIndex == 0x0000) {

            if (CodecUtils.isNotEmpty(appId)) {
                signCommand.khAccessToken = KeyUtils.deriveAccessToken(keyACA, appId);
            }

            startFingerActivity(signCommand.serialize(), OperationType.Auth.name());

        }

        // 指纹签章方式
        if (signCommand.authenticatorIndex == 0x0001) {

            if (CodecUtils.isNotEmpty(appId)) {
                signCommand.khAccessToken = KeyUtils.deriveAccessToken(keyACA, appId);
            }

            startSignFingerActivity(signCommand.serialize(), OperationType.Auth.name());
        }

        // 手势认证方式
        if (signCommand.authenticatorIndex == 0x0004) {

            if (CodecUtils.isNotEmpty(appId)) {
                signCommand.khAccessToken = KeyUtils.deriveAccessToken(keyACA, appId);
            }

            startPatternFragment(signCommand.serialize(), OperationType.Auth.name());

        }

        // 不支持的认证方式：没有界面回报结果，直接返回错误码
        if (signCommand.authenticatorIndex != 5 && signCommand.authenticatorIndex != 0x0000
                && signCommand.authenticatorIndex != 0x0001 && signCommand.authenticatorIndex != 0x0004) {
            verifyStatus = 1;
            operationDone = true;
        }

        // wait until the UI handler reports a result
        while (true) {
            if (!operationDone) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                break;
            }

        }

        if (operationDone) {
            operationDone = false;
            LogHelper.logDebug("AuthenticatorService", "~~~~~~~~~~~~~~~~~~~~~~~" + "verifyStatus ：" + verifyStatus);
            if (verifyStatus == 0) {
                // Copied from this.signResponse, which StatusHandler filled when message 16
                // arrived with arg1 2.
                signResponse.statusCode = this.signResponse.statusCode;
                signResponse.userNameAndKeyHandle = this.signResponse.userNameAndKeyHandle;
                signResponse.assertion = this.signResponse.assertion;

            } else {
                // A nonzero UI status replaces the response status. The payload fields stay as
                // SignResponse initialised them.
                signResponse.statusCode = verifyStatus;
            }
            verifyStatus = 0;
        }

    }

    /**
     * Picks the authenticator by the command's flags. Flags 0 with both global flags set goes to
     * the reflective authenticator as operation 2, and every other case deletes local keys named
     * extensionId plus an AAID suffix. For example, flags 4 with extensionId "u1" deletes
     * "u1004D#0004" and "u1PatternErrorCount" and returns resultCode 6. Flags outside 0, 1, 4 and
     * 5 delete nothing and return the default resultCode.
     */
    private byte[] doDeregister() {

        LogHelper.logDebug("AuthenticatorService", "~~~~~~~~~~~~~~~~~~~~~~~Step into deregisterCommand");

        AuthenticatorStatusResponse deregisterResponse = new AuthenticatorStatusResponse();
        DeviceInfoCommand deregisterCommand = new DeviceInfoCommand();
        deregisterCommand.deserialize(commandBytes);
        if (deregisterCommand.flags == 0x00 && GlobalConfiguration.isSupportedTrustonic && GlobalConfiguration
                .isTrustonic) {
            byte[] output = new byte[4096];
            try {
                Class<?> clazz = Class.forName("cn.com.dalrevex.fido.trustonic.util.TFingerAuthenticator");
                Method method;
                method = clazz.getMethod("callAuthenticator", Context.class, int.class, String.class,
                        byte[].class, byte[].class, byte[].class);
                Object instance = clazz.newInstance();
                // The key label is built from extensionId, the fixed AAID and the fixed suffix. No
                // access token is passed.
                int ret = (Integer) method.invoke(instance, context, 2, deregisterCommand
                        .extensionId + "004D#0001" + "trustonic", null, deregisterCommand.serialize(), output);
                LogHelper.logError("Authenticatorservice#######DEREG#########ret", String.valueOf(ret));

                int retn;
                if (ret == 0) {
                    // On success the whole 4096-byte output buffer is returned as the response
                    // without being re-serialized, so the caller gets the buffer's full length.
                    return output;
                } else {
                    // Same ret-to-status table as register and sign. For example, ret 15 gives
                    // resultCode 19, and any unlisted ret gives 1.
                    switch (ret) {
                        case 1:
                            retn = 21;
                            break;
                        case 2:
                            retn = 22;
                            break;
                        case 3:
                            retn = 23;
                            break;
                        case 4:
                            retn = 24;
                            break;
                        case 5:
                            retn = 25;
                            break;
                        case 7:
                            retn = 16;
                            break;
                        case 9:
                            retn = 8;
                            break;
                        case 10:
                            retn = 5;
                            break;
                        case 12:
                            retn = 2;
                            break;
                        case 15:
                            retn = 19;
                            break;
                        default:
                            retn = 1;
                            break;

                    }
                    operationDone = true;
                    deregisterResponse.resultCode = (short) retn;
                }

            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } else {

            // label plays the role of the app ID and subtitle the role of the access token in the
            // same derivation the register and sign paths use.
            String label = deregisterCommand.label;
            String keyACA = deregisterCommand.subtitle;
            if (deregisterCommand.flags == 5) {
                if (CodecUtils.isNotEmpty(label)) {
                    deregisterCommand.subtitle = KeyUtils.deriveAccessToken(keyACA, label);
                }
                // The PIN key and its error counter are both named by extensionId plus a fixed
                // suffix, so removing them lets a later PIN registration start from a clean
                // counter.
                CryptoTools.deleteKey(deregisterCommand.extensionId + "004D#0003");
                CryptoTools.deleteKey(deregisterCommand.extensionId + "PINErrorCount");
                deregisterResponse.resultCode = 0x0006;
            }

            if (deregisterCommand.flags == 0x00) {
                if (CodecUtils.isNotEmpty(label)) {
                    deregisterCommand.subtitle = KeyUtils.deriveAccessToken(keyACA, label);
                }
                // The key is stored under the AAID of the API level it was made on.
                CryptoTools.deleteKey(deregisterCommand.extensionId + "004D#0001");
                CryptoTools.deleteKey(deregisterCommand.extensionId + "004D#0201");
                CryptoTools.deleteKey(deregisterCommand.extensionId + "004D#0202");
                deregisterResponse.resultCode = 0x0006;

            }

            if (deregisterCommand.flags == 0x01) {
                if (CodecUtils.isNotEmpty(label)) {
                    deregisterCommand.subtitle = KeyUtils.deriveAccessToken(keyACA, label);
                }

                // All three sign-fingerprint AAIDs are deleted because the key name depends on the
                // API band that was active when the key was registered.
                CryptoTools.deleteKey(deregisterCommand.extensionId + "004D#1001");
                CryptoTools.deleteKey(deregisterCommand.extensionId + "004D#1201");
                CryptoTools.deleteKey(deregisterCommand.extensionId + "004D#1202");
                deregisterResponse.resultCode = 0x0006;
            }

            if (deregisterCommand.flags == 4) {

                if (CodecUtils.isNotEmpty(label)) {
                    deregisterCommand.subtitle = KeyUtils.deriveAccessToken(keyACA, label);
                }
                // Deletes the pattern key together with its error counter, as the PIN branch does.
                CryptoTools.deleteKey(deregisterCommand.extensionId + "004D#0004");
                CryptoTools.deleteKey(deregisterCommand.extensionId + "PatternErrorCount");
                deregisterResponse.resultCode = 0x0006;

            }

        }
        return deregisterResponse.serialize();
    }

    /**
     * If the optional PIN module is missing, nothing is launched and the caller's wait ends at
     * once with status 1.
     */
    private void startPinActivity(byte[] fidoClientCmd, String type) {
        Class<?> activityInPinCode = null;
        try {
            // Loaded by name because the PIN module is optional. The ClassNotFoundException branch
            // below reports status 1 instead of launching.
            activityInPinCode = Class.forName("cn.com.dalrevex.fidopin.ui.pin.InputPWDActivity");

            Intent sendIntent = new Intent();

            // The activity receives the serialized command under "fidoCmd" and the operation name
            // under "type". The pattern fragment uses the same keys.
            sendIntent.putExtra("fidoCmd", fidoClientCmd);
            sendIntent.putExtra("type", type);

            // Needed because the context may be the application context, and starting an activity
            // from a non-Activity context requires a new task.
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            sendIntent.setClass(context, activityInPinCode);

            context.startActivity(sendIntent);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            verifyStatus = 1;
            operationDone = true;
        }
    }

    /**
     * Launches the fingerprint activity for the API band: FingerActivity for API 23,
     * FingerNActivity for 24 and 25, FingerOActivity for 26 and up. These are the same bands
     * getInfo uses to choose the fingerprint AAID. The result comes back later through
     * StatusHandler, not as a return value.
     */
    private void startFingerActivity(byte[] fidoClientCmd, String type) {
        Intent sendIntent = new Intent();
        sendIntent.putExtra("fidoCmd", fidoClientCmd);
        sendIntent.putExtra("type", type);

        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            sendIntent.setClass(context, FingerActivity.class);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            sendIntent.setClass(context, FingerNActivity.class);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            sendIntent.setClass(context, FingerOActivity.class);
        }

        context.startActivity(sendIntent);

    }

    /**
     * Launches the sign-fingerprint activity. The API bands match startFingerActivity and the
     * sign-fingerprint AAIDs in getInfo.
     */
    private void startSignFingerActivity(byte[] fidoClientCmd, String type) {
        Intent sendIntent = new Intent();
        sendIntent.putExtra("fidoCmd", fidoClientCmd);
        sendIntent.putExtra("type", type);

        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            sendIntent.setClass(context, SigFingerActivity.class);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            sendIntent.setClass(context, SigFingerNActivity.class);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            sendIntent.setClass(context, SigFingerOActivity.class);
        }

        context.startActivity(sendIntent);

    }

    /**
     * Needs FIDOUISDK parameters that carry a host activity. With them, it creates the pattern
     * fragment by name, attaches the command and type as arguments, and swaps it into the
     * configured layout. It returns without waiting, and the result comes back through
     * StatusHandler. Without a host activity it sets status 29 and ends the caller's wait at once.
     */
    private void startPatternFragment(byte[] fidoClientCmd, String type) {

        if (FIDOUISDK.getParameters() != null && FIDOUISDK.getParameters().getActivity() != null) {

            try {
                patternFragment = (Fragment) Class
                        .forName("cn.com.dalrevex.fidopattern.ui.pattern.PatternFragment").newInstance();

            } catch (Exception e1) {
                e1.printStackTrace();
            }
            Bundle bundle = new Bundle();
            bundle.putByteArray("fidoCmd", fidoClientCmd);
            bundle.putString("type", type);
            patternFragment.setArguments(bundle);
            // The transaction is posted to the UI thread, because this method runs on the thread
            // that then sleeps in the wait loop.
            FIDOUISDK.getParameters().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FragmentTransaction fragmentTransaction = FIDOUISDK.getParameters().getActivity()
                            .getFragmentManager().beginTransaction();
                    // replace drops any fragment already in the container and tags the new one
                    // "PatternFragment".
                    fragmentTransaction.replace(FIDOUISDK.getParameters().getPatterLayout(), patternFragment,
                            "PatternFragment");
                    // commitAllowingStateLoss does not throw when the host activity has already
                    // saved its state. A plain commit would throw in that case.
                    fragmentTransaction.commitAllowingStateLoss();
                }
            });
            return;

        }
        // UI 参数或 Activity 未设置的情况，直接回调抛错误码
        operationDone = true;
        verifyStatus = 29;

    }

    /**
     * state message handler
     *
     */
    final class StatusHandler extends Handler {
        private AuthenticatorService owner;

        public StatusHandler() {
            // Bound to the main looper, so handleMessage runs on the main thread. This also means
            // the calling thread does not need a Looper of its own to create the handler.
            super(Looper.getMainLooper());
            owner = AuthenticatorService.this;
        }

        @Override
        public final void handleMessage(Message message) {
            // map UI result messages to authenticator status codes
            switch (message.what) {
                // 16 is the success message. arg1 1 stores a RegisterResponse and arg1 2 stores a
                // SignResponse, each read from the message data under its own key.
                case 16:
                    owner.verifyStatus = 0;
                    if (message.arg1 == 1) { // 注册
                        owner.registerResponse = (RegisterResponse) message.getData()
                                .getSerializable("registerResponse");
                    }
                    if (message.arg1 == 2) { // 认证
                        owner.signResponse = (SignResponse) message.getData()
                                .getSerializable("signResponse");
                    }

                    break;
                case 17:
                    owner.verifyStatus = 2;
                    break;
                case 18:
                    owner.verifyStatus = 5;
                    break;
                case 19:
                    owner.verifyStatus = 8;
                    break;
                case 20:
                    owner.verifyStatus = 9;
                    break;
                case 21:
                    owner.verifyStatus = 16;
                    break;
                case 22:
                    owner.verifyStatus = 17;
                    break;
                case 23:
                    owner.verifyStatus = 18;
                    break;
                case 24:
                    owner.verifyStatus = 19;
                    break;
                case 25:
                    owner.verifyStatus = 20;
                    break;
                case 26:
                    owner.verifyStatus = 21;
                    break;
                case 27:
                    owner.verifyStatus = 22;
                    break;
                case 28:
                    owner.verifyStatus = 23;
                    break;
                case 29:
                    owner.verifyStatus = 24;
                    break;
                case 30:
                    owner.verifyStatus = 25;
                    break;
                case 64:
                    owner.verifyStatus = 26;
                    break;
                case 65:
                    owner.verifyStatus = 27;
                    break;
                case 66:
                    owner.verifyStatus = 28;
                    break;
                case 67:
                    owner.verifyStatus = 29;
                    break;
                default:
                    break;
            }
            LogHelper.logError("AuthenticatorService", "##########完成验证" + "verifyStatus =  "
                    + owner.verifyStatus);
            // Set last, after verifyStatus and the response fields. The flag is volatile, so the
            // polling thread that sees it true also sees those earlier writes.
            operationDone = true;

        }
    }
}
