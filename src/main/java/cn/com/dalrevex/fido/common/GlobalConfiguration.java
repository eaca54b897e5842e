/*
 * Process-wide static state for the FIDO client, plus the setup calls that fill it; every field is
 * static and nothing here synchronizes access to them. loadSerialNumber hashes the Android ID
 * joined with the build serial and stores the hex string in SERI_NUM. installUniversalKeyStore
 * picks a keystore provider class by manufacturer, brand and SDK level, installs it by reflection
 * and records success in isHonorKeyStore. loadAuthenticatorInfo sends a GetInfo command through
 * UafClient, stores the returned authenticators for the two find methods, and then either starts
 * discovery or marks it finished, so lookups return null until it has stored a list.
 */
package cn.com.dalrevex.fido.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import cn.com.dalrevex.fido.UafOperationFragment;
import cn.com.dalrevex.fido.bean.model.AuthenticatorInfo;
import cn.com.dalrevex.fido.bean.model.AuthenticatorList;
import cn.com.dalrevex.fido.bean.model.CommandCode;
import cn.com.dalrevex.fido.bean.uafclient.UafClientConfig;
import cn.com.dalrevex.fido.service.UafClient;
import cn.com.dalrevex.fido.util.CodecUtils;
import cn.com.dalrevex.fido.util.CryptoTools;
import cn.com.dalrevex.fido.util.LogHelper;
import cn.com.dalrevex.fido.util.Utility;

import java.lang.reflect.Method;
import java.util.List;

public class GlobalConfiguration {
    /**
     * Hex device id set by loadSerialNumber; null before that call or when the digest comes back
     * null or empty.
     */
    public static String SERI_NUM;
    /**
     * Size of the last non-null GetInfo list; keeps its old value when GetInfo returns no list.
     */
    public static int authDefaultSize = 0;
    public static boolean isStartFin = false;
    public static boolean discoverFinish = false;
    public static boolean isGetinfoFinish = false;
    /**
     * Written only by loadAuthenticatorInfo; while it is null both find methods return null.
     */
    public static List<AuthenticatorInfo> authenticators = null;
    public static String serverChallenge = "";
    public static LogHelper logHelper = null;
    /**
     * Set by installUniversalKeyStore: true only after a reflective install call succeeded, false
     * in every other branch.
     */
    public static boolean isHonorKeyStore = false;
    public static boolean isTrustonic = false;
    public static boolean isSupportedTrustonic = false;
    public static boolean isFcp = false;
    public GlobalConfiguration() {
    }

    public static void loadSerialNumber(Context context) {
        logHelper = LogHelper.getInstance();
        // GET android id and SERIAL NUMBER
        @SuppressLint("HardwareIds") String androidIdAndSerial = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) +
                android.os.Build.SERIAL;
        LogHelper.logError("getSeriNum", "m_szAndroidID :" + androidIdAndSerial);
        // SHA-256 digest, hex encoded
        byte[] digest = CryptoTools.digestString(androidIdAndSerial, "SHA256");
        String deviceId = null;
        if (null != digest && digest.length > 0) {
            // Each byte becomes exactly two hex characters, so the builder is sized at twice the
            // digest length, e.g. 64 characters for a 32-byte digest.
            final StringBuilder hexString = new StringBuilder(digest.length << 1);
            for (final byte singleByte : digest) {
                // Masking with 0xff turns a negative byte such as -1 into 255, printed as "ff",
                // instead of a sign-extended negative int.
                final int unsignedInt = singleByte & 0xff;
                // Values below 16 print as one hex digit, so a leading zero keeps the width fixed:
                // 10 becomes "0a", not "a".
                if (unsignedInt < 16) {
                    hexString.append("0");
                }
                hexString.append(Integer.toHexString(unsignedInt));
            }
            deviceId = hexString.toString();
        }
        SERI_NUM = deviceId;
    }

    /**
     * Installs the Huawei or Honor universal keystore provider when it is available.
     */
    public static void installUniversalKeyStore() {
        logHelper = LogHelper.getInstance();
        // Three cases: the first manufacturer below SDK 30 skips installation; the second needs
        // matching manufacturer and brand on SDK 33 or higher; every other device, including the
        // first manufacturer on SDK 30 or higher, falls through to the last branch.
        if (Utility.getManufacturer().equals("HUAWEI") && Build.VERSION.SDK_INT < 30 ) {
            isHonorKeyStore = false;
        }else if (Utility.getManufacturer().equals("HONOR") && Utility.getBrand().equals("HONOR") && Build.VERSION.SDK_INT >= 33) {
            try {
                Class cls = Class.forName("com.hihonor.android.security.keystore.HwUniversalKeyStoreProvider");
                Method method = cls.getMethod("install");
                method.setAccessible(true);
                // A null receiver is used because install is called as a static method; any
                // failure in lookup or invocation lands in the catch and clears the flag.
                method.invoke(null);
                isHonorKeyStore = true;
                Log.e("test"," ~############ isHonorKeyStore = true");
            } catch (Exception e) {
                Log.e("test","hihonor ~HwUniversalKeyStore: no HwUniversalKeyStore found"+Log.getStackTraceString(e));
                isHonorKeyStore = false;
            }
        }else{
            try {
                Class cls = Class.forName("com.huawei.security.keystore.HwUniversalKeyStoreProvider");
                Method method = cls.getMethod("install");
                method.setAccessible(true);
                method.invoke(null);
                isHonorKeyStore = true;
                Log.e("test","############ isHonorKeyStore = true");
            }catch (Exception e){
                Log.e("test","huawei HwUniversalKeyStore: no HwUniversalKeyStore found"+Log.getStackTraceString(e));
                isHonorKeyStore = false;
            }
        }
    }

    /**
     * Returns the last loaded authenticator with the given id, or null.
     */
    public static AuthenticatorInfo findAuthenticatorById(short id) {
        AuthenticatorInfo info = null;
        if (null != GlobalConfiguration.authenticators) {
            for (AuthenticatorInfo aInfo : GlobalConfiguration.authenticators) {
                // No break, so the whole list is scanned and a later entry with the same index
                // replaces an earlier one.
                if (aInfo.authenticatorIndex == id) {
                    info = aInfo;
                }
            }
        }
        return info;
    }

    /**
     * Returns the last loaded authenticator matching the given aaid in lower or upper case, or null.
     */
    public static AuthenticatorInfo findAuthenticatorByAaid(String id) {
        AuthenticatorInfo info = null;
        if (null != GlobalConfiguration.authenticators) {
            for (AuthenticatorInfo aInfo : GlobalConfiguration.authenticators) {
                // The id is tried lowercased and then uppercased, so only those two casings match;
                // a mixed-case aaid will not match. A null id throws here whenever the list is
                // non-null.
                if (CodecUtils.isNonEmptyEqual(id.toLowerCase(), aInfo.aaid) ||
                        CodecUtils.isNonEmptyEqual(id.toUpperCase(), aInfo.aaid)) {
                    info = aInfo;
                }
            }
        }
        return info;
    }

    /**
     * Loads the authenticator info and starts discovery when there is something to discover.
     */
    public static void loadAuthenticatorInfo(Context context) {
        UafClient client = new UafClient(context);
        CodecUtils codec = new CodecUtils(); // GetInfo request
        codec.authenticatorSet = CommandCode.GetInfo;
        // A null list leaves authenticators and authDefaultSize holding whatever an earlier call
        // stored.
        AuthenticatorList list = (AuthenticatorList) (client.process(codec)).payload;
        // get information
        if (list != null) {
            GlobalConfiguration.authenticators = list.authenticators;
            GlobalConfiguration.authDefaultSize = GlobalConfiguration.authenticators.size();
            LogHelper.logError("################authDefaultSize", GlobalConfiguration.authDefaultSize + "");
        }

        // otherwise discovery is finished at once
        if (CodecUtils.getFidoClientPackages(context).length > 0) {
            UafOperationFragment uaf = new UafOperationFragment(
                    UafClientConfig.DISCOVER, null, null, null, null);
            CodecUtils.notifyOnUiThread(context, uaf);
        } else {
            GlobalConfiguration.discoverFinish = true;
        }

    }

}
