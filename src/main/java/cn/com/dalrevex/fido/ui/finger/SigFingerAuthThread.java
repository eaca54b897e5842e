/*
 * Worker thread that builds SigFingerActivity's crypto object and starts authentication, then
 * schedules SigFingerStartRunnable on the UI thread. Failures send a message and finish the
 * activity.
 */
package cn.com.dalrevex.fido.ui.finger;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import cn.com.dalrevex.fido.common.CommonException;

/**
 * 指纹认证线程
 *
 */
final class SigFingerAuthThread extends Thread {

	/**
	 * SigFingerActivity
	 */
	final SigFingerActivity activity;

	SigFingerAuthThread(SigFingerActivity activity) {
		this.activity = activity;
	}

	/**
	 * run
	 */
	@Override
	public final void run() {
		Looper.prepare();
		try {
			FingerprintManager.CryptoObject cryptokit = SigFingerActivity.createCryptoObject(activity);
			activity.authenticate(cryptokit);
			// Pauses 300 ms, then calls notifyAuthError on the UI thread.
			Thread.sleep(300);
			activity.runOnUiThread(new SigFingerStartRunnable(this));
		} catch (CommonException e) {
			// Sends 22 for CommonException. The branches below send 21 for a permanently
			// invalidated key and 17 for any other exception, each followed by finish.
			activity.handler
					.sendEmptyMessage(22);
			activity.finish();
		} catch (KeyPermanentlyInvalidatedException e) {
			activity.handler
					.sendEmptyMessage(21);
			activity.finish();
		} catch (Exception e) {
			activity.handler
					.sendEmptyMessage(17);
			activity.finish();
		}
	}
}
