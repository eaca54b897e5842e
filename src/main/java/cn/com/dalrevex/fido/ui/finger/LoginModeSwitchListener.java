/*
 * Click handler with the same steps as the cancel listener: flag the exit, stop listening, notify
 * the handler and finish. The only difference is that it sends message 25 instead of 18.
 */
package cn.com.dalrevex.fido.ui.finger;

import android.view.View;

import cn.com.dalrevex.fido.util.LogHelper;

/**
 * Login mode switcher，click to switch authenticator.
 */
final class LoginModeSwitchListener implements View.OnClickListener {

    private FingerActivity activity;

    LoginModeSwitchListener(FingerActivity context) {

        this.activity = context;
    }

    @Override
    public final void onClick(View v) {
        LogHelper.logDebug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~点击了切换认证方式");
        activity.backPressed = true;
        activity.stopListening();
        // The handler is not null-checked, so it must already be set when this view is clicked.
        activity.handler.sendEmptyMessage(25);

        activity.finish();
    }
}
