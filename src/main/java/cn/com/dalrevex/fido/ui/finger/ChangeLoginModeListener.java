/*
 * Lets the user leave fingerprint login; all state it touches belongs to the activity.
 */
package cn.com.dalrevex.fido.ui.finger;

import android.view.View;

/**
 * Change-login-mode link of SigFingerNActivity: cancels the session, sends 25 and finishes.
 */
final class ChangeLoginModeListener implements View.OnClickListener {

	private SigFingerNActivity activity;

	ChangeLoginModeListener(SigFingerNActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		// Marked before cancelAuthentication, the same order the auth callbacks use when they end
		// a session.
		SigFingerNActivity.markCancelled(activity);
		activity.cancelAuthentication();
		activity.handler.sendEmptyMessage(25);
		activity.finish();
	}
}
