/*
 * Runs on a worker thread to build the crypto object and start fingerprint authentication for
 * FingerNActivity, then schedules FingerNStartRunnable on the UI thread. Any failure instead sends
 * a handler message and finishes the activity.
 */
package cn.com.dalrevex.fido.ui.finger;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import cn.com.dalrevex.fido.common.CommonException;
import cn.com.dalrevex.fido.util.LogHelper;

/**
 * 指纹认证线程
 *
 */
final class FingerNAuthThread extends Thread {

	/**
	 * FingerNActivity
	 */
	final FingerNActivity activity;

	FingerNAuthThread(FingerNActivity activity) {
		this.activity = activity;
	}

	/**
	 * run
	 */
	@Override
	public final void run() {
		LogHelper.logDebug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~setp into run");
		// Prepares a Looper for this thread before setup; run never calls Looper.loop.
		Looper.prepare();
		try {
			FingerprintManager.CryptoObject cryptokit = FingerNActivity.createCryptoObject(activity);
			activity.authenticate(cryptokit);
			// Waits 300 ms before showAuthError runs on the UI thread.
			Thread.sleep(300);
			// Reached only when createCryptoObject and authenticate both returned without
			// throwing.
			activity.runOnUiThread(new FingerNStartRunnable(this));
		} catch (CommonException e) {
			// Failures map to 22 here, 21 for a permanently invalidated key, and 17 for anything
			// else, an interrupted sleep included. Each branch null-checks the handler before
			// finishing.
			LogHelper.logError("finger_log",
					"~~~~~~~~~~~~~~~~~~~~~~~~setp into SecException");
			if (activity.handler != null) {
				activity.handler
						.sendEmptyMessage(22);
			}
			activity.finish();
		} catch (KeyPermanentlyInvalidatedException e) {
			LogHelper
					.logError(
							"finger_log",
							"~~~~~~~~~~~~~~~~~~~~~~~~~setp into KeyPermanentlyInvalidatedException");
			if (activity.handler != null) {
				activity.handler
						.sendEmptyMessage(21);
			}
			activity.finish();
		} catch (Exception e) {
			LogHelper.logError("finger_log",
					"~~~~~~~~~~~~~~~~~~~~~~~~~setp into Exception"
							+ e.getCause());
			if (activity.handler != null) {
				activity.handler
						.sendEmptyMessage(17);
			}
			activity.finish();
		}
	}
}
