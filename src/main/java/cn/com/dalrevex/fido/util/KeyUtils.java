package cn.com.dalrevex.fido.util;

import android.content.Context;
import android.util.Base64;

import cn.com.dalrevex.fido.bean.Version;
import cn.com.dalrevex.fido.bean.authenticator.DeviceInfo;

import com.alibaba.fastjson.JSON;

import java.security.KeyPair;
import java.security.PrivateKey;

/**
 * Key helpers of the authenticator and its screens, on top of CryptoTools and the device keystore.
 */
public final class KeyUtils {

    private KeyUtils() {
    }

    /**
     * Token that binds a key handle to an application. It is deterministic, so register, sign and
     * deregister derive the same value from the same token and appID.
     */
    public static String deriveAccessToken(String khAccessToken, String appId) {
        // A null token counts as "", so null and "" give the same token. A null appId is appended
        // as the text "null".
        return CryptoTools.sha256Hex((khAccessToken == null ? "" : khAccessToken) + appId);
    }

    /**
     * Generates a new user-authentication-bound RSA signing key in the device keystore. alg is the
     * UAF algorithm (99 or 101); both are RSA.
     */
    public static KeyPair generateKeyPair(int alg, String alias, Context context, byte[] challenge) throws Exception {
        // The key requires user authentication, and the challenge is passed through unchanged.
        return CryptoTools.genRsaKeyPairInKeyStore(alias, true, 0, context, challenge);
    }

    /** Same, through the Huawei/Honor keystore when that one is installed; userTag keeps the choice. */
    public static KeyPair generateKeyPair(String alias, Context context, byte[] challenge, String userTag) throws Exception {
        return CryptoTools.genKeyPairWithHonorFlag(alias, context, challenge, userTag);
    }

    /** Loads the key pair stored under alias, or null. alg is the public key encoding (355). */
    public static KeyPair getKeyPair(int alg, String alias) {
        return CryptoTools.loadKeyPair(alias);
    }

    public static KeyPair getKeyPair(String alias, Context context, String userTag) {
        return CryptoTools.loadKeyPairWithHonor(alias, context, userTag);
    }

    /** Loads the key pair stored under alias, making a signing key without user authentication first if there is none. */
    public static KeyPair getKeyPair(String alias, Context context) throws Exception {
        KeyPair keyPair = CryptoTools.loadKeyPair(alias);
        if (keyPair == null) {
            // Made only when the alias holds nothing, with user authentication off and no
            // challenge. Later calls return the stored pair.
            keyPair = CryptoTools.genRsaKeyPairInKeyStore(alias, false, 0, context, null);
        }
        return keyPair;
    }

    public static PrivateKey loadPrivateKey(String alias) {
        return CryptoTools.loadPrivateKey(alias);
    }

    public static PrivateKey getPrivateKey(String alias, Context context, String userTag) {
        return CryptoTools.loadPrivateKeyWithHonor(alias, context, userTag);
    }

    /** Key handle: the device info as URL-safe base64 of its JSON. */
    public static String buildKeyHandle(DeviceInfo deviceInfo) {
        // URL-safe alphabet with "-" and "_", no line breaks and no "=" padding. Android's decoder
        // accepts the unpadded form.
        return Base64.encodeToString(JSON.toJSONString(deviceInfo).getBytes(),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** Inverse of buildKeyHandle; null when the handle is not one. */
    public static DeviceInfo parseKeyHandle(String keyHandle) {
        try {
            // Any base64 or JSON failure gives null, and so does a null handle, whose decode
            // throws inside the try.
            return JSON.parseObject(new String(Base64.decode(keyHandle, Base64.URL_SAFE)), DeviceInfo.class);
        } catch (Exception e) {
            return null;
        }
    }

    /** User verification index: hex SHA-256 of the key ID and the verified finger data. */
    public static String computeUvi(String keyID, String fingerData) {
        // Plain concatenation: a null fingerData is hashed as the text "null".
        return CryptoTools.sha256Hex(keyID + fingerData);
    }

    public static byte[] encodePublicKey(KeyPair keyPair) {
        // For an RSA key this is the DER SubjectPublicKeyInfo (X.509 encoding).
        return keyPair.getPublic().getEncoded();
    }

    /** Vendor part of an AAID ("004D#0001" gives "004D"). */
    public static String getVendorId(String aaid) {
        // Without "#" the whole string comes back, "#0001" gives "", and a null aaid throws
        // NullPointerException.
        return aaid.split("#")[0];
    }

    /** The UAF protocol version this client speaks, 1.0. */
    public static Version getLatestVersion() {
        // A new object is made on every call, so a caller may change it freely.
        Version version = new Version();
        version.major = 1;
        version.minor = 0;
        return version;
    }
}
