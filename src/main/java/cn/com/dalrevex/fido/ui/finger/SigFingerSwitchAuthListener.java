/*
 * Switch-method button handler for SigFingerActivity: marks it cancelled, stops authentication,
 * sends message 25 and finishes.
 */
package cn.com.dalrevex.fido.ui.finger;

import android.view.View;

/**
 * 切换认证监听器
 *
 */
final class SigFingerSwitchAuthListener implements View.OnClickListener {

	private SigFingerActivity activity;

	SigFingerSwitchAuthListener(SigFingerActivity activity) {
		this.activity = activity;
	}

	/**
	 * 切换认证
	 *
	 * @param v View
	 */
	@Override
	public final void onClick(View v) {
		// Same steps as the cancel listener; only the message code differs.
		SigFingerActivity.markCancelled(activity);
		activity.cancelAuthentication();
		activity.handler.sendEmptyMessage(25);
		activity.finish();
	}
}
