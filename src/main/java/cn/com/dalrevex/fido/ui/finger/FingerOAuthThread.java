/*
 * Runs on a worker thread to build the crypto object with genCryptoObject and start fingerprint
 * authentication for FingerOActivity, then schedules FingerOStartRunnable on the UI thread.
 * Failures send a handler message instead and finish the activity.
 */
package cn.com.dalrevex.fido.ui.finger;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.util.Log;

import cn.com.dalrevex.fido.common.CommonException;
import cn.com.dalrevex.fido.util.LogHelper;

/**
 * 指纹认证线程
 *
 */
final class FingerOAuthThread extends Thread {

	/**
	 * FingerOActivity
	 */
	final FingerOActivity activity;

	FingerOAuthThread(final FingerOActivity activity){
		this.activity = activity;
	}

	/**
	 * run
	 */
	@Override
	public final void run() {
		LogHelper.logDebug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~setp into run");
		Looper.prepare();
		try {
			FingerprintManager.CryptoObject cryptokit = activity.genCryptoObject();
			activity.authenticate(cryptokit);
			// After a 300 ms pause, notifyAuthError runs on the UI thread.
			Thread.sleep(300);
			activity.runOnUiThread(new FingerOStartRunnable(this));
			// Returning here keeps the successful path away from the finish at the end of run.
			return;
		} catch (CommonException e) {
			LogHelper.logError("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~~setp into SecException");
			// Sends 22, then falls through to the shared finish below.
			activity.handler.sendEmptyMessage(22);
		} catch (KeyPermanentlyInvalidatedException e) {
			LogHelper.logError("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~~~setp into KeyPermanentlyInvalidatedException");
			if (activity.handler != null) {
				activity.handler.sendEmptyMessage(21);
			}
			activity.finish();
			return;
		} catch (Exception e) {
			// Logs the full stack trace, then sends 17 and falls through to the finish, as the
			// CommonException branch does.
			LogHelper.logError("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~~~setp into Exception" + Log.getStackTraceString(e));
			if (activity.handler != null) {
				activity.handler.sendEmptyMessage(17);
			}
		}
		activity.finish();
	}
}
