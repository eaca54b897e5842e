/*
 * Cancel button handler for FingerOActivity; it ends the session with handler message 18.
 */
package cn.com.dalrevex.fido.ui.finger;

import android.view.View;

import cn.com.dalrevex.fido.util.LogHelper;

/**
 * 取消监听器
 *
 */
final class FingerOCancelListener implements View.OnClickListener {

	private FingerOActivity activity;

	FingerOCancelListener(FingerOActivity activity) {
		this.activity = activity;
	}

	/**
	 * 取消操作
	 *
	 * @param v View
	 */
	@Override
	public final void onClick(View v) {
		LogHelper.logDebug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~点击了取消按钮");
		// Set before cancelAuthentication, so any onAuthenticationError that arrives afterwards
		// sends no second message.
		activity.cancelled = true;
		activity.cancelAuthentication();
		activity.handler.sendEmptyMessage(18);
		activity.finish();
	}
}
