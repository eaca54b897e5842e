/*
 * Reads an installed package's signing certificate and turns a digest of it into a readable
 * fingerprint string.
 */
package com.dalvavex.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

public class AppInfoUtils {

    /**
     * Digest (type, e.g. "SHA1") of the package's first signing certificate as upper-case hex
     * pairs joined by ':'; "" when it can't be read.
     */
    public static String getSingInfo(Context context, String packageName, String type) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            byte[] digest = MessageDigest.getInstance(type).digest(signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The colon goes only between pairs, so a 20-byte SHA1 digest gives 20*2 + 19 = 59
                // characters.
                if (sb.length() > 0) {
                    sb.append(':');
                }
                // Masking with 0xff keeps the byte unsigned, so a byte of -1 prints as FF.
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
