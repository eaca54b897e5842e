// Stand-in for com.hikvision.hpsclient.AudioParam of the Hikvision HPS streaming client (native SDK, not on Maven Central).
package com.hikvision.hpsclient;

public class AudioParam {
    /** Audio encode type of the talk session, filled by HPSClient.getAudioInfo. */
    public int encodeType;
}
