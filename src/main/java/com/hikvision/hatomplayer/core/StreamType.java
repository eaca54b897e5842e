package com.hikvision.hatomplayer.core;

/**
 * Tags the data handed to the player callback: live play, playback of a recording, voice talk.
 */
public enum StreamType {
    /**
     * Live play, recorded file, voice talk, in that order.
     */
    STREAM_REAL_PLAY,
    STREAM_FILE,
    STREAM_TALK
}
