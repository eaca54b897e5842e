package com.dalvavex.sdk.live.widget.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows the seconds left of a step, counting down once a second to 0. Safe to call from any
 * thread: all view work is posted.
 */
public class CountDownTextView extends TextView {
    private int seconds;

    /**
     * Each tick shows the current value and then counts down, so startTime(3) shows 3, 2, 1, 0
     * over three seconds and stops once 0 is shown.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            setText(String.valueOf(seconds));
            if (seconds > 0) {
                seconds--;
                postDelayed(this, 1000);
            }
        }
    };

    public CountDownTextView(Context context) {
        super(context);
    }

    public CountDownTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startTime(final int second) {
        post(new Runnable() {
            @Override
            public void run() {
                // Dropping a pending tick first keeps a restart from running two countdowns on the
                // same text.
                removeCallbacks(tick);
                seconds = second;
                tick.run();
            }
        });
    }

    /**
     * Stops counting; the text stays as it is.
     */
    public void stopTime() {
        removeCallbacks(tick);
    }
}
