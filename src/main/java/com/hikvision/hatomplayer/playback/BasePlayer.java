/*
 * Serves as the base for stream players. It holds the play and talk sources, the play
 * configuration, the session ids and the data callback. Subclasses implement start, stop, pause,
 * resume, rate, quality switching and voice talk, each returning an int status code. The sources
 * and config must be set through the setters before a subclass starts. The option setters do
 * nothing here and return 0 unless a subclass overrides them.
 */
package com.hikvision.hatomplayer.playback;

import com.hikvision.hatomplayer.PlayConfig;
import com.hikvision.hatomplayer.core.Quality;
import com.hikvision.hatomplayer.core.StreamType;

import java.util.Map;

public abstract class BasePlayer {


    protected String url;
    protected String talkUrl;
    protected PlayConfig config;

    /**
     * -1 means no play session is open, and subclass methods test for this value before using the
     * id.
     */
    protected int sessionId = -1;
    /**
     * Kept apart from sessionId, so voice talk has its own session and can run alongside playback.
     */
    protected int talkSessionId = -1;
    protected Map<String,String> params;
    protected Map<String,String> talkParams;

    /**
     * Stays null until setCallback is called.
     */
    protected PlayerCallback callback;

    public void setCallback(PlayerCallback callback) {
        this.callback = callback;
    }

    /**
     * 设置语音对讲的地址
     *
     * @param talkUrl   对讲地址
     * @param talkParams 额外的参数，可包含 token
     */
    public void setTalkSource(String talkUrl, Map<String,String> talkParams) {
        this.talkUrl = talkUrl;
        // Only the map reference is stored, so later changes the caller makes to the map are seen
        // at talk start.
        this.talkParams = talkParams;
    }

    /**
     * 设置播放源<br>&nbsp;
     * @param url 播放地址
     * @param params 额外的参数，可包含 token、startTime、endTime，可以为 null
     */
    public void setDataSource2(String url, Map<String,String> params) {
        // Only the map reference is stored, so later changes the caller makes to the map are seen
        // at the next start.
        this.url = url;
        this.params = params;
    }

    /**
     * 播放配置信息
     */
    public void setPlayConfig2(PlayConfig config) {
        this.config = config;
    }

    /**
     * 开始播放
     * @return 状态码
     */
    public abstract int start();

    /**
     * 恢复播放
     */
    public abstract int resume();

    /**
     * 停止播放
     *
     * @return 状态码
     */
    public abstract int stop();

    /**
     * 停止语音对讲
     */
    public abstract int stopTalk();

    /**
     * 开始语音对讲
     */
    public abstract int startTalk();

    /** 切换码流
     * quality 要切换的码流值
     */
    public abstract int switchQuality(Quality quality);

    /** 修改播放速度<br>&nbsp;
     * rate 要修改的速度
     */
    public abstract int setRate(float rate);

    /** 暂停播放
     */
    public abstract int pause();

    /** 发送语音数据
     * voicedata 要发送的语音数据
     * length 语音数据长度
     */
    public abstract int sendVoice(byte[] voicedata, int length);

    /**
     * Receives header and body chunks tagged with their stream type, error codes per stream type,
     * the end of playback, and the audio encoding type of a voice talk.
     */
    public interface PlayerCallback {
        void headData(byte[] head,int length, StreamType type);

        void bodyData(byte[] body,int length,StreamType type);

        void onError(StreamType type, int error);

        void onPlaybackFinish();

        void audioEncodeType(int encodeType);
    }



    /**
     * This default ignores its arguments and reports 0; a subclass that supports options overrides
     * these.
     */
    public int setOption(int type,int key){
        return 0;
    }
    public int setOptionEx(int type,int key,int value){
        return 0;
    }
    public int setOptionEx2(int type,int key,int value1,int value2){
        return 0;
    }
    public int setOptionValue(int type,int value){
        return 0;
    }
}
