/*
 * Runs fingerprint setup off the UI thread and turns each kind of setup failure into its own
 * handler code before closing the screen.
 */
package cn.com.dalrevex.fido.ui.finger;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import cn.com.dalrevex.fido.common.CommonException;

/**
 * Auth thread of SigFingerNActivity: builds the crypto object, starts listening, and after 300 ms
 * lets the UI thread report the pending notice.
 */
final class BackgroundCheckThread extends Thread {

	final SigFingerNActivity activity;

	BackgroundCheckThread(SigFingerNActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Gives this worker thread a Looper before calling code that may need one.
		Looper.prepare();
		try {
			FingerprintManager.CryptoObject cryptoObject = SigFingerNActivity.createCryptoObject(activity);
			activity.startAuthentication(cryptoObject);
			Thread.sleep(300);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SigFingerNActivity.reportAuthFailure(activity);
				}
			});
		} catch (CommonException e) {
			// 22 for CommonException, 21 for a permanently invalidated key, 17 for anything else;
			// the specific catches must stay above the general one, or Java rejects them as
			// unreachable.
			activity.handler.sendEmptyMessage(22);
			activity.finish();
		} catch (KeyPermanentlyInvalidatedException e) {
			activity.handler.sendEmptyMessage(21);
			activity.finish();
		} catch (Exception e) {
			activity.handler.sendEmptyMessage(17);
			activity.finish();
		}
	}
}
