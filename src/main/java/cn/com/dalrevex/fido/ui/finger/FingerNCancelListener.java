/*
 * Cancel button handler for FingerNActivity: marks the session cancelled, stops authentication,
 * sends handler message 18 and finishes the activity.
 */
package cn.com.dalrevex.fido.ui.finger;

import android.view.View;

import cn.com.dalrevex.fido.util.LogHelper;

/**
 * 取消监听器
 *
 */
final class FingerNCancelListener implements View.OnClickListener {

	private FingerNActivity activity;

	FingerNCancelListener(FingerNActivity activity) {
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
		// Marked before cancelAuthentication, the same order the three-failure path uses.
		FingerNActivity.markUserCancelled(activity);
		activity.cancelAuthentication();
		activity.handler
				.sendEmptyMessage(18);
		activity.finish();
	}
}
