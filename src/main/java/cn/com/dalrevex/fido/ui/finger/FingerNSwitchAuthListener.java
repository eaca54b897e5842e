/*
 * Switch-method button handler for FingerNActivity; it takes the cancel button's steps but sends
 * handler message 25.
 */
package cn.com.dalrevex.fido.ui.finger;

import android.view.View;

import cn.com.dalrevex.fido.util.LogHelper;

/**
 * 切换认证监听器
 */
final class FingerNSwitchAuthListener implements View.OnClickListener {

	private FingerNActivity activity;

	FingerNSwitchAuthListener(FingerNActivity activity) {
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
		// The mark goes through markUserCancelled, the same call the error path makes before
		// reporting.
		FingerNActivity.markUserCancelled(activity);
		activity.cancelAuthentication();
		activity.handler.sendEmptyMessage(25);
		activity.finish();
	}
}
