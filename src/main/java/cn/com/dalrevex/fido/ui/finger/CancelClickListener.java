/*
 * Cancel-button listener that stops fingerprint listening, reports message code 18 through the
 * activity's handler and closes the activity.
 */
package cn.com.dalrevex.fido.ui.finger;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {
	private SigFingerOActivity activity;

	CancelClickListener(SigFingerOActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		// Set before stopListening, so any error callback the stop triggers sees the flag and
		// sends no second message.
		activity.cancelled = true;
		activity.stopListening();
		activity.handler.sendEmptyMessage(18);
		activity.finish();
	}

}
