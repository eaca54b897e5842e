// Stand-in for com.hikvision.hpsclient.HPSDataCallback of the Hikvision HPS streaming client (native SDK, not on Maven Central).
package com.hikvision.hpsclient;

public interface HPSDataCallback {
    /** bodyflag: 1 header, 2 body, 100 end of playback. */
    void onHPSStreamData(int sid, int bodyflag, byte[] body, int length);

    void onHPSException(int sid, int errorParam, int error);
}
