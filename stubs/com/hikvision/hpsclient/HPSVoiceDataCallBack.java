// Stand-in for com.hikvision.hpsclient.HPSVoiceDataCallBack of the Hikvision HPS streaming client (native SDK, not on Maven Central).
package com.hikvision.hpsclient;

public interface HPSVoiceDataCallBack {
    void onHPSVoiceData(int sid, int dataType, byte[] data, int length);

    void onHPSVoiceException(int sid, int errorParam, int error);
}
