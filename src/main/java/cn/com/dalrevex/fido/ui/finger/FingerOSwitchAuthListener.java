/*
 * Switch-method button handler for FingerOActivity; it ends the session with handler message 25.
 */
package cn.com.dalrevex.fido.ui.finger;

import android.view.View;

import cn.com.dalrevex.fido.util.LogHelper;

/**
 * 切换认证监听器
 *
 */
final class FingerOSwitchAuthListener implements View.OnClickListener {

	private FingerOActivity activity;

	FingerOSwitchAuthListener(FingerOActivity activity) {
		this.activity = activity;
	}

	/**
	 * 切换认证
	 *
	 * @param v View
	 */
	@Override
	public final void onClick(View v) {

		LogHelper.logDebug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~点击了切换认证方式");

		// Set first, so a later onAuthenticationError sends nothing more.
		activity.cancelled = true;
		activity.cancelAuthentication();
		activity.handler.sendEmptyMessage(25);
		activity.finish();
	}
}
