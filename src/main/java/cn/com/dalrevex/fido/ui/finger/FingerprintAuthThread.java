/*
 * Worker thread that builds the crypto object and starts fingerprint listening, then after 300 ms
 * posts AuthResultRunnable to the UI thread. A failure during setup reports a code and finishes
 * the activity.
 */
package cn.com.dalrevex.fido.ui.finger;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import cn.com.dalrevex.fido.common.CommonException;

final class FingerprintAuthThread extends Thread {
	final SigFingerOActivity activity;

	FingerprintAuthThread(SigFingerOActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		Looper.prepare();
		try {
			FingerprintManager.CryptoObject co = activity.genCryptoObject();
			activity.startListening(co);
			Thread.sleep(300);
			activity.runOnUiThread(new AuthResultRunnable(this));
		} catch (CommonException ce){
			activity.handler.sendEmptyMessage(22);
			activity.finish();
		} catch(KeyPermanentlyInvalidatedException ike){
			activity.handler.sendEmptyMessage(21);
			activity.finish();
		} catch (Exception e) {
			activity.handler.sendEmptyMessage(17);
			activity.finish();
		}
	}
}
