package cn.com.dalrevex.fido.ui.finger;

import android.view.View;

/**
 * Cancel button of SigFingerNActivity: cancels the session, sends 18 and finishes.
 */
final class CancelClickListener3 implements View.OnClickListener {

	private SigFingerNActivity activity;

	CancelClickListener3(SigFingerNActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		// Marked cancelled before cancelling, so the error callback that cancelling raises sends
		// no code of its own.
		SigFingerNActivity.markCancelled(activity);
		activity.cancelAuthentication();
		activity.handler.sendEmptyMessage(18);
		activity.finish();
	}
}
