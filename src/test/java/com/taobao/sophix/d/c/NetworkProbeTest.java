/*
 * Robolectric test that sets the active network through the ConnectivityManager shadow, together
 * with a Wi-Fi SSID and a SIM operator code. After each change it calls a.a().a(context), then
 * checks the values read back from a.a().c(), d() and b() for Wi-Fi, several mobile generations,
 * an empty operator, other network types and lost connections.
 */
package com.taobao.sophix.d.c;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import com.taobao.sophix.SophixManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkProbeTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    /**
     * The network is marked available, and both its detailed and coarse state follow connected;
     * a.a().a(context) must run after each change for the reads that follow.
     */
    private void connect(int type, int subtype, boolean connected) {
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, subtype, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        a.a().a(context);
    }

    @Test
    public void reportsTypeNameAndLabelOfTheNetwork() {
        SophixManager.getInstance().setContext(context);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // The test compares against wifiInfo.getSSID() rather than the literal, so whatever form
        // the platform returns the name in still matches.
        shadowOf(wifiInfo).setSSID("office");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        // An operator code is MCC followed by MNC, here 460 and 00.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46000");

        connect(ConnectivityManager.TYPE_WIFI, 0, true);
        assertEquals(1, a.a().c());
        assertEquals("WIFI", a.a().d());
        assertEquals(wifiInfo.getSSID(), a.a().b());

        // Mobile subtypes are TelephonyManager network types: 2 is EDGE (expected "2G"), 8 HSDPA
        // ("3G"), 13 LTE (4 and "4G").
        connect(ConnectivityManager.TYPE_MOBILE, 2, true);
        assertEquals("2G", a.a().d());
        connect(ConnectivityManager.TYPE_MOBILE, 8, true);
        assertEquals("3G", a.a().d());
        connect(ConnectivityManager.TYPE_MOBILE, 13, true);
        assertEquals(4, a.a().c());
        assertEquals("4G", a.a().d());
        assertEquals("46000", a.a().b());

        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("");
        // Subtype 1 is GPRS; with an empty operator code, b() is expected to give "0".
        connect(ConnectivityManager.TYPE_MOBILE, 1, true);
        assertEquals("0", a.a().b());

        // Other types and lost connections keep the last name.
        connect(ConnectivityManager.TYPE_MOBILE, 0, true);
        assertEquals(0, a.a().c());
        assertEquals("UNKNOWN", a.a().d());
        connect(ConnectivityManager.TYPE_ETHERNET, 0, true);
        assertEquals(0, a.a().c());
        connect(ConnectivityManager.TYPE_WIFI, 0, false);
        // A disconnected network gives 255, and b() stays "0".
        assertEquals(255, a.a().c());
        assertEquals("0", a.a().b());
        // No active network at all also gives 255.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        a.a().a(context);
        assertEquals(255, a.a().c());
    }
}
