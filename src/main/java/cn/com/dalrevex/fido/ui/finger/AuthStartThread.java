/*
 * Worker thread that builds the fingerprint crypto object from its activity, starts listening,
 * waits briefly and then posts the view update to the UI thread. A failure is reported through the
 * activity's handler as a numeric code: 22 for CommonException, 21 for a permanently invalidated
 * key and 17 for any other exception. The activity is then finished. Every path returns or ends
 * right after its own branch, so at most one code is sent.
 */
package cn.com.dalrevex.fido.ui.finger;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import cn.com.dalrevex.fido.common.CommonException;
import cn.com.dalrevex.fido.util.LogHelper;

/**
 * Prepares the crypto object and starts fingerprint listening.
 */
final class AuthStartThread extends Thread {

    final FingerActivity activity;

    AuthStartThread(FingerActivity context) {
        this.activity = context;
    }

    @Override
    public final void run() {
        LogHelper.logDebug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~setp into run");
        Looper.prepare();
        try {
            //得到一个CryptoObject
            FingerprintManager.CryptoObject cryptoObject = activity.genCryptoObject();
            //开始指纹扫描器监听
            activity.startListening(cryptoObject);
            // An interrupt during this 300 ms wait lands in the generic Exception branch, so it is
            // reported as 17.
            Thread.sleep(300);
            // View changes must run on the UI thread, so the display step is posted there rather
            // than done on this worker.
            activity.runOnUiThread(new ViewDisplayRunnable(this));
            return;
        } catch (CommonException fidoException) {
            LogHelper.logError("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~~setp into SecException");
            if (activity.handler != null) {
                activity.handler.sendEmptyMessage(22);
            }

            activity.finish();
            return;
        } catch (KeyPermanentlyInvalidatedException keyPermanentlyInvalidated) {
            LogHelper.logError("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~~~setp into KeyPermanentlyInvalidatedException");
            if (activity.handler != null) {
                //FIDO 提供的 Android M 指纹 KEY 失效异常
                activity.handler.sendEmptyMessage(21);
            }

            activity.finish();
            return;
        } catch (Exception e) {
            // Only logs; control falls through to the code below, which sends 17 and finishes.
            LogHelper.logError("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~~~setp into Exception" + e.getCause());
        }

        if (activity.handler != null) {
            //FIDO 提供的 Fingerprint 调用失败异常
            activity.handler.sendEmptyMessage(17);
        }

        activity.finish();
    }
}
