/*
 * Tracks the device's current network through one lazily created shared instance. Calling
 * a(Context) queries the connectivity service, maps the active connection to a small type code,
 * and for Wi-Fi or 2G/3G/4G also looks up the SSID or SIM operator. b(), c() and d() only read
 * these cached values, so they return 0 and "UNKNOWN" until a refresh has run.
 */
package com.taobao.sophix.d.c;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.taobao.sophix.b.b;

public class a {
    private String networkName;
    private int networkType;

    /**
     * The JVM initializes Holder only on the first a() call, which creates the single instance
     * without explicit locking.
     */
    private static final class Holder {
        private static final a INSTANCE = new a();
    }

    private a() {
        networkType = 0;
        networkName = "UNKNOWN";
    }

    public static a a() {
        return Holder.INSTANCE;
    }

    // Name of the current network: Wi-Fi SSID or SIM operator
    public String b() {
        return this.networkName;
    }

    // Network type: 1 Wi-Fi, 2/3/4 mobile 2G/3G/4G, 0 other, 255 not connected
    public int c() {
        return this.networkType;
    }

    public void a(Context context) {
        refresh(context);
    }

    public String d() {
        // This reads the code through the shared instance, which is this same object because the
        // constructor is private. Both 255 and 0 fall through to UNKNOWN.
        switch (a.a().c()) {
            case 1:
                return "WIFI";
            case 2:
                return "2G";
            case 3:
                return "3G";
            case 4:
                return "4G";
            default:
                return "UNKNOWN";
        }
    }

    private void refresh(Context context) {
        networkType = activeNetworkType(context);
        // For codes 0 and 255 neither branch assigns networkName, so the name from an earlier
        // refresh is kept. For example, a Wi-Fi SSID survives after the device disconnects.
        if (networkType != 1) {
            switch (networkType) {
                case 2:
                case 3:
                case 4:
                    networkName = simOperator(context);
                    break;
            }
        } else {
            networkName = wifiSsid(context);
        }
        // A null SSID becomes UNKNOWN here. simOperator never returns an empty string, because it
        // substitutes "0".
        if (TextUtils.isEmpty(networkName)) {
            networkName = "UNKNOWN";
        }
    }

    private String simOperator(Context context) {
        try {
            String operator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
            // An absent SIM gives an empty operator string, which is reported as "0". Any thrown
            // error, such as one from a null service, also gives "0".
            if (TextUtils.isEmpty(operator)) {
                operator = String.valueOf(0);
            }
            return operator;
        } catch (Throwable th) {
            return String.valueOf(0);
        }
    }

    private String wifiSsid(Context context) {
        String ssid = null;
        try {
            WifiInfo connectionInfo = ((WifiManager) b.b.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            if (connectionInfo != null) {
                ssid = connectionInfo.getSSID();
            }
            return ssid;
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Returns 0 when there is no connectivity service, for a transport other than Wi-Fi or mobile,
     * and for an unlisted mobile subtype. Returns 255 when no network is active, available and
     * connected, or when an exception occurs.
     */
    private int activeNetworkType(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return 0;
            }
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo == null) {
                return 255;
            }
            if (!activeNetworkInfo.isAvailable() || !activeNetworkInfo.isConnected()) {
                return 255;
            }
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return 1;
            }
            if (activeNetworkInfo.getType() != ConnectivityManager.TYPE_MOBILE) {
                return 0;
            }
            // Mobile subtypes are grouped by generation: GPRS, EDGE, CDMA, 1xRTT and iDEN give 2,
            // the UMTS, EVDO and HSPA families give 3, and LTE gives 4. For example, HSPAP returns
            // 3, while an unlisted subtype such as NR returns 0.
            switch (activeNetworkInfo.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return 2;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return 3;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return 4;
                default:
                    return 0;
            }
        } catch (Exception unused) {
            return 255;
        }
    }
}
