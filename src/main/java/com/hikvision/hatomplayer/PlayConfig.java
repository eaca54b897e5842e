package com.hikvision.hatomplayer;

/**
 * 播放配置信息
 */
public class PlayConfig {
    /** RTSP timeout for the session; 0 or below keeps the client's default. */
    public int timeout;
    /** Watermark settings, handed to the streaming client as they are. */
    public String waterConfig;
}
