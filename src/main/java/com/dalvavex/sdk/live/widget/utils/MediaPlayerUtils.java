/*
 * Plays one raw audio resource through a static MediaPlayer. When playback ends, it releases that
 * player and then calls an optional callback.
 */
package com.dalvavex.sdk.live.widget.utils;

import android.content.Context;
import android.media.MediaPlayer;

public class MediaPlayerUtils {
    /**
     * Holds the most recently created player, so each call to play replaces the one stored before
     * it.
     */
    static MediaPlayer player;

    /**
     * 播放音频
     *
     * @param res : 音频资源ID
     */
    public static void play(Context context, int res, CompletionListener completionListener) {
        player = MediaPlayer.create(context, res);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
                // The listener runs on a new background thread rather than the thread that
                // delivered completion, so a listener that touches views must post back to the
                // main thread.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        if (completionListener != null) {
                            completionListener.onCompletion();
                        }
                    }
                }.start();
            }
        });
        player.start();
    }

    public interface CompletionListener {
        void onCompletion();
    }
}
