/*
 * Cancel button handler for SigFingerActivity: marks it cancelled, stops authentication, sends
 * message 18 and finishes.
 */
package cn.com.dalrevex.fido.ui.finger;

import android.view.View;

/**
 * 取消监听器
 *
 */
final class SigFingerCancelListener implements View.OnClickListener {

	private SigFingerActivity activity;

	SigFingerCancelListener(SigFingerActivity activity) {
		this.activity = activity;
	}

	/**
	 * 取消操作
	 *
	 * @param v View
	 */
	@Override
	public final void onClick(View v) {
		SigFingerActivity.markCancelled(activity);
		activity.cancelAuthentication();
		activity.handler
				.sendEmptyMessage(18);
		activity.finish();
	}
}
