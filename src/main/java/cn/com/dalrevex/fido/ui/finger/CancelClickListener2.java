/*
 * Click handler that ends the fingerprint screen as a cancel: it flags the activity as exited by
 * the user, stops listening, sends message 18 through the activity handler and finishes.
 */
package cn.com.dalrevex.fido.ui.finger;

import android.view.View;

import cn.com.dalrevex.fido.util.LogHelper;

/**
 * Cancel button listener，click to cancel authentication.
 */
final class CancelClickListener2 implements View.OnClickListener {

    private FingerActivity activity;

    CancelClickListener2(FingerActivity context) {

        this.activity = context;
    }

    @Override
    public final void onClick(View v) {
        LogHelper.logDebug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~点击了取消按钮");
        activity.backPressed = true;
        activity.stopListening();
        // Unlike AuthStartThread, this does not null-check the handler, so it must be set before
        // the button is clicked.
        activity.handler.sendEmptyMessage(18);
        activity.finish();
    }
}
