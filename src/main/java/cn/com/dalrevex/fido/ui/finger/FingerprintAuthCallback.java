/*
 * Receives FingerprintManager results for SigFingerOActivity and turns them into handler messages.
 * Errors map to a message code and close the activity once, guarded by the shared cancelled flag.
 * Success builds an identity string, asks the activity for a register or sign response that
 * matches operationType, and sends it in a Bundle. Failure updates the views, shakes the prompt
 * text and ends the session on the third miss.
 */
package cn.com.dalrevex.fido.ui.finger;

import android.animation.ObjectAnimator;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.animation.LinearInterpolator;

import cn.com.dalrevex.fido.bean.authenticator.command.RegisterResponse;
import cn.com.dalrevex.fido.bean.authenticator.command.SignResponse;
import cn.com.dalrevex.fido.bean.uafclient.OperationType;
import cn.com.dalrevex.fido.util.CodecUtils;
import cn.com.dalrevex.fido.util.PreferenceStore;

import java.lang.reflect.Method;
import java.util.List;

final class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {
	private SigFingerOActivity activity;

	FingerprintAuthCallback(SigFingerOActivity aActivity) {
		super();
		this.activity = aActivity;
	}

	@Override
	public final void onAuthenticationError(int errMsgId, CharSequence errString) {
		activity.active = false;
		int messageCode;
		// Hardware-unavailable and canceled errors both map to 18, lockout maps to 19, and every
		// other error code maps to 17.
		switch (errMsgId) {
			case FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE:
			case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
				messageCode = 18;
				break;
			case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
				messageCode = 19;
				activity.active = false;
				break;
			default:
				messageCode = 17;
		}
		//只有没有调用过取消函数，这里才去取消
		if (!activity.cancelled) {
			activity.cancelled = true;
			activity.handler.sendEmptyMessage(messageCode);
			activity.finish();
		}
	}

	@Override
	public final void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {

		/**获取指纹信息*/
		StringBuffer buffer=new StringBuffer();
		// getEnrolledFingerprints and getFingerId are reached by reflection; any exception is
		// printed and swallowed, and the ids appended before it are kept.
		try {
			Method getList = FingerprintManager.class.getDeclaredMethod("getEnrolledFingerprints");
			Object obj = getList.invoke(activity.fingerprintManager);
			if(obj !=null){
				Class fclass = Class.forName("android.hardware.fingerprint.Fingerprint");
				Method getid = fclass.getDeclaredMethod("getFingerId");
				for(int i=0;i<((List<?>)obj).size();i++){
					Object fobj = ((List<?>)obj).get(i);
					Object id = getid.invoke(fobj);
					buffer.append(id);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		buffer.append(Settings.Secure.getString(activity.getContentResolver(),Settings.Secure.ANDROID_ID));

		activity.active = false;
		Message msg = Message.obtain();
		// The default result is 16 with arg1 0. Reg sets arg1 to 1 and Auth sets it to 2, each
		// with the response in the Bundle, and a null response switches what to 22. Any other
		// operationType sends 16 with no data.
		msg.what = 16;
		/* 注册 */
		if (activity.operationType.equals(OperationType.Reg.name())) {
			RegisterResponse response = activity.buildRegisterResponse(result.getCryptoObject(),buffer.toString());
			if (response != null) {
				msg.arg1 = 1;
				Bundle b = new Bundle();
				b.putSerializable("registerResponse", response);
				msg.setData(b);
			}
			else {
				msg.what = 22;
			}
		}
		/* 校验 */
		if (activity.operationType.equals(OperationType.Auth.name())) {
			SignResponse response = activity.buildSignResponse(result.getCryptoObject(),buffer.toString());
			if (response != null) {
				msg.arg1 = 2;
				Bundle b = new Bundle();
				b.putSerializable("signResponse", response);
				msg.setData(b);
			} else {
				msg.what = 22;
			}
		}

		activity.handler.sendMessage(msg);
		activity.finish();
	}

	@Override
	public final void onAuthenticationFailed() {
		activity.active = false;
		activity.authTitleView.setVisibility(View.VISIBLE);
		activity.userScanText.setVisibility(View.VISIBLE);
		activity.authTitleTop.setVisibility(View.INVISIBLE);
		// attemptCount lives on the activity across callbacks, so the third failure in a session
		// stops listening and reports 24.
		activity.attemptCount++;
		if (activity.attemptCount == 3) {
			activity.cancelled = true;
			activity.stopListening();
			activity.handler.sendEmptyMessage(24);
			activity.finish();
		}
		// The shake runs from the current offset through the listed translationX values over 500
		// ms at constant speed.
		final float start = activity.userScanText.getTranslationX();
		final ObjectAnimator mAnimator = ObjectAnimator.ofFloat(
				activity.userScanText, "translationX", start, 50, -100, 80, -60,
				-40, 10, 8, -3, 3);
		mAnimator.setInterpolator(new LinearInterpolator());
		mAnimator.setDuration(500);
		mAnimator.start();

		// Only in the Auth flow is a non-empty stored fido_errorText shown with its divider; a
		// null or empty value leaves those views unchanged.
		if (activity.operationType.equals(OperationType.Auth.name())) {
			String errorText = PreferenceStore.getInstance(activity).getString("fido_errorText");
			if(errorText != null && !errorText.equals("")){
				activity.changeLoginModeView.setText(errorText);
				activity.changeLoginModeView.setVisibility(View.VISIBLE);
				activity.verticalLine.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public final void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
	}

}
