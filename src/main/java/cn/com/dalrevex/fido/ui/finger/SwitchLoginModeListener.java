package cn.com.dalrevex.fido.ui.finger;

import android.view.View;

/**
 * Change-login-mode link of SigFingerOActivity: stops the scan, reports code 25 and closes the screen.
 */
final class SwitchLoginModeListener implements View.OnClickListener {
	private SigFingerOActivity activity;

	SwitchLoginModeListener(SigFingerOActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		// The flag is set before stopListening, so anything that checks it while stopping sees the
		// session as cancelled.
		activity.cancelled = true;
		activity.stopListening();
		activity.handler.sendEmptyMessage(25);
		activity.finish();
	}

}
