/*
 * Plays live or recorded streams and runs voice talk through HPSClient native sessions, each
 * identified by an int id. start opens a session, applies the RTSP timeout, then chooses live play
 * or playback by time depending on whether params hold both startTime and endTime. switchQuality
 * opens a second live session and swaps it in only after it has started. Native callbacks compare
 * the session id they carry with the current one and drop data from other sessions, then route
 * through dispatchStreamData and notifyError to the shared callback. Voice talk keeps its own
 * session in talkSessionId with a separate lifecycle.
 */
package com.hikvision.hatomplayer.playback;

import android.text.TextUtils;

import com.hikvision.hatomplayer.core.Quality;
import com.hikvision.hatomplayer.core.StreamType;
import com.hikvision.hatomplayer.util.CheckUtils;
import com.hikvision.hpsclient.AudioParam;
import com.hikvision.hpsclient.HPSClient;
import com.hikvision.hpsclient.HPSDataCallback;
import com.hikvision.hpsclient.HPSVoiceDataCallBack;

import java.util.Map;

/**
 * Android中使用HPS的player
 */
public class HpsPlayer extends BasePlayer {

    /** Ensures the playback finish notification is emitted only once. */
    private boolean playbackFinished = false;

    private int createSession(){
        return HPSClient.createSession();
    }

    /**
     * 将 PlayConfig.timeout 设置为 RTSP 超时。timeout <= 0 时使用 SDK 内部默认值，不调用 SDK。
     */
    private void applyRtspTimeout() {
        // Reads config without a null check; start checks config before it calls this.
        int timeout = config.timeout;
        if (timeout > 0) {
            HPSClient.setRtspTimeout(sessionId, timeout);
        }
    }

    @Override
    public int start() {
        CheckUtils.checkNotNull(config, "playInfo is null ,you should setPlayConfig() before play");
        String url = CheckUtils.checkNotNull(this.url, "url is null,you should setDataSource() before play");
        String startTime = "";
        String endTime = "";
        String token = "";
        // An open session is stopped and destroyed first, so the player never holds two play
        // sessions at once.
        if(sessionId != -1){
            stop();
        }
        // Cleared so this new stream reports its own finish even if the previous stream already
        // reported one.
        playbackFinished = false;
        sessionId = createSession();
        // sessionId stays -1 on failure, so later pause, resume and rate calls return -1.
        if(sessionId == -1){
            return -1;
        }
        // With params null or empty all three values stay "", and a missing key gives null, which
        // hasStartAndEnd treats like empty.
        if (params != null && !params.isEmpty()) {
            startTime = params.get("startTime");
            endTime = params.get("endTime");
            token = params.get("token");
        }
        applyRtspTimeout();
        // For example, startTime set with endTime empty falls through to live play, not to
        // playback.
        if (!hasStartAndEnd(startTime, endTime)) {
            // Passing true makes a failed live start also reset sessionId to -1.
            return startRealPlay(sessionId, url, token, true);
        } else {
            return startPlayback(url, token, startTime, endTime);
        }
    }

    @Override
    public int resume() {
        if(sessionId == -1){
            return -1;
        }
        // On failure the native last error of this session is returned in place of 0.
        boolean success= HPSClient.resume(sessionId);
        return success ? 0 : HPSClient.getLastError(sessionId);
    }

    @Override
    public int stop() {
        if(sessionId == -1){
            // Stopping with no open session is a no-op that still reports success.
            return 0;
        }
        // The results of stop and destroy are not checked, so sessionId is reset to -1 whatever
        // happens.
        HPSClient.stop(sessionId);
        HPSClient.destroySession(sessionId);
        sessionId = -1;
        return 0;
    }

    @Override
    public int stopTalk() {
        if(talkSessionId == -1){
            return 0;
        }
        // If stop or destroy fails, the error is returned and talkSessionId keeps its value, so
        // the talk session still counts as open.
        boolean success = HPSClient.stop(talkSessionId);
        if(!success){
            return HPSClient.getLastError(talkSessionId);
        }
        success = HPSClient.destroySession(talkSessionId);
        if(!success){
            return HPSClient.getLastError(talkSessionId);
        }
        talkSessionId = -1;
        return 0;
    }

    @Override
    public int startTalk() {
        String talkUrl = CheckUtils.checkNotNull(this.talkUrl, "talkUrl is null");
        String token = "";
        // An open talk session is closed first, and the result of that close is not checked before
        // the new session is created.
        if(talkSessionId != -1){
            stopTalk();
        }
        talkSessionId = HPSClient.createSession();
        if(talkSessionId == -1){
            return -1;
        }
        if(talkParams != null && !talkParams.isEmpty()){
            token = talkParams.get("token");
        }
        // The callbacks read the talkSessionId field when they fire, so events from a session that
        // has since been stopped or replaced are dropped.
        boolean success = HPSClient.startVoiceTalk(talkSessionId, new HPSVoiceDataCallBack() {
            @Override
            public void onHPSVoiceData(int sid, int dataType, byte[] data, int length) {
                if(sid != talkSessionId){
                    return;
                }
                if(callback != null){
                    callback.bodyData(data,length,StreamType.STREAM_TALK);
                }
            }

            @Override
            public void onHPSVoiceException(int sid, int errorParam, int error) {
                if (sid != talkSessionId) {
                    return;
                }
                notifyError(StreamType.STREAM_TALK, error);
            }
        }, talkUrl, token);
        // After a failed start only destroy is needed, while the audio-info failure below must
        // also stop the session that did start.
        if(!success){
            int error = HPSClient.getLastError(talkSessionId);
            HPSClient.destroySession(talkSessionId);
            talkSessionId = -1;
            return error;
        }
        AudioParam param = new AudioParam();
        boolean audioInfo = HPSClient.getAudioInfo(talkSessionId,param);
        if(!audioInfo){
            int error = HPSClient.getLastError(talkSessionId);
            HPSClient.stop(talkSessionId);
            HPSClient.destroySession(talkSessionId);
            talkSessionId = -1;
            return error;
        }
        // The encode type from the native audio info is handed to the callback only after talk
        // setup has fully succeeded.
        if(callback != null){
            callback.audioEncodeType(param.encodeType);
        }
        return 0;
    }

    /**
     * Starts live play on the given session id. The callbacks compare the incoming sid with the
     * final parameter, not the field, so during switchQuality the new session's data is delivered
     * even though sessionId still holds the old id. resetSessionOnFailure is false for
     * switchQuality, because the field still holds the old working session and must not be
     * cleared.
     */
    private int startRealPlay(final int sessionId, String url, String token, boolean resetSessionOnFailure) {
        boolean success = HPSClient.startRealPlay(sessionId, new HPSDataCallback() {
            @Override
            public void onHPSStreamData(int sid, int bodyflag, byte[] body, int length) {
                if (sid != sessionId) {
                    return;
                }
                dispatchStreamData(bodyflag, body, length, StreamType.STREAM_REAL_PLAY);
            }

            @Override
            public void onHPSException(int sid, int errorParam, int error) {
                if (sid != sessionId) {
                    return;
                }
                notifyError(StreamType.STREAM_REAL_PLAY, error);
            }
        }, url, token, config.waterConfig);
        if (!success) {
            int error = HPSClient.getLastError(sessionId);
            HPSClient.destroySession(sessionId);
            if (resetSessionOnFailure) {
                this.sessionId = -1;
            }
            return error;
        } else {
            return 0;
        }
    }

    private int startPlayback(String url, String token, String startTime, String endTime) {
        // Unlike in startRealPlay, these callbacks compare against the sessionId field, and a
        // failure here always resets the field to -1.
        boolean success = HPSClient.playbackByTimeEx(sessionId, new HPSDataCallback() {
            @Override
            public void onHPSStreamData(int sid, int bodyflag, byte[] body, int length) {
                if (sid != sessionId) {
                    return;
                }
                dispatchStreamData(bodyflag, body, length, StreamType.STREAM_FILE);
            }

            @Override
            public void onHPSException(int sid, int errorParam, int error) {
                if (sid != sessionId) {
                    return;
                }
                notifyError(StreamType.STREAM_FILE, error);
            }
        }, url, token, startTime, endTime, config.waterConfig);
        if (!success) {
            int error = HPSClient.getLastError(sessionId);
            HPSClient.destroySession(sessionId);
            sessionId = -1;
            return error;
        } else {
            return 0;
        }

    }

    /**
     * switchQuality starts another session;
     * if it succeeds, the old session is stopped and destroyed.
     */
    @Override
    public int switchQuality(Quality quality) {
        CheckUtils.checkNotNull(config, "playInfo is null ,you should setPlayConfig() before changeStream");
        String url = CheckUtils.checkNotNull(this.url, "url is null,you should setDataSource() before changeStream");
        // Only live play switches; a playback by time keeps its recording, range and position.
        if (params != null && hasStartAndEnd(params.get("startTime"), params.get("endTime"))) {
            return -1;
        }
        // The new session is opened before the old one is stopped, so the current live stream
        // keeps running if the switch fails.
        int newSessionId = createSession();
        if(newSessionId == -1){
            return -1;
        }
        String token = "";
        if (params!= null && !params.isEmpty()) {
            token = params.get("token");
        }
        int result = startRealPlay(newSessionId, url,token,false);
        if(result != 0){
            // startRealPlay has already released the new session; the old session and sessionId
            // stay as they were.
            return result;
        }
        // stop reads sessionId, so it must run before the assignment below or it would close the
        // new session instead of the old one.
        stop();
        playbackFinished = false;
        sessionId = newSessionId;
        return 0;
    }


    @Override
    public int setRate(float rate) {
        if(sessionId == -1){
            return -1;
        }
        // rate is passed to the native call unchanged, with no range check in this method.
        boolean success = HPSClient.changeRate(sessionId, rate);
        return success ? 0 : HPSClient.getLastError(sessionId);
    }

    @Override
    public int sendVoice(byte[] voicedata, int length) {
        // Sending voice is refused with -1 until startTalk has opened a talk session.
        if(talkSessionId == -1){
            return -1;
        }
        // The native send result is not checked, so 0 is returned whenever a talk session exists.
        HPSClient.sendVoiceData(talkSessionId, voicedata, length);
        return 0;
    }

    @Override
    public int pause() {
        if(sessionId == -1){
            return -1;
        }
        boolean success = HPSClient.pause(sessionId);
        return success ? 0 : HPSClient.getLastError(sessionId);
    }


    /**
     * 分发数据<br>&nbsp;
     * @param type 数据类型：1 头数据，2 和 18 数据体，100 播放结束
     * @param body 数据
     * @param length 数据长度
     */
    private void dispatchStreamData(int type, byte[] body, int length, StreamType streamType) {
        // With no callback, every chunk is dropped, including the finish event, and
        // playbackFinished is left unset.
        if (callback == null) return;
        // For example, a chunk of type 18 goes to bodyData just as type 2 does, while any type not
        // listed is ignored.
        switch (type) {
            case 2:
            case 18:
                callback.bodyData(body, length, streamType);
                break;
            case 1:
                callback.headData(body, length, streamType);
                break;
            case 100:
                // Only emit once.
                if (!playbackFinished) {
                    // start() and switchQuality clear the flag, so each new stream reports its
                    // finish once.
                    playbackFinished = true;
                    callback.onPlaybackFinish();
                }
                break;
        }
    }

    /**
     * Both values must be non-empty, and TextUtils.isEmpty treats null and "" alike.
     */
    private boolean hasStartAndEnd(String startTime, String endTime) {
        return !TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime);
    }

    private void notifyError(StreamType streamType, int error) {
        // Errors arriving before a callback is set are dropped.
        if (callback != null) {
            callback.onError(streamType, error);
        }
    }
}
