/*
 * Turns fingerprint callbacks for FingerNActivity into handler messages and finishes the activity
 * when a session ends. The error, success and failure callbacks each call
 * FingerNActivity.disableErrorDisplay. Success builds a string from the enrolled finger IDs plus
 * ANDROID_ID and passes it, with the result's crypto object, to doRegister or doSign as authType
 * selects. Failures are counted on the activity, shake the scan text and end the session at the
 * third. Errors are mapped to message codes and are reported only while userCancelled is unset.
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
import cn.com.dalrevex.fido.util.LogHelper;
import cn.com.dalrevex.fido.util.PreferenceStore;

import java.lang.reflect.Method;
import java.util.List;

final class FingerNAuthCallback extends FingerprintManager.AuthenticationCallback {
	/**
	 * FingerNActivity
	 */
	private FingerNActivity activity;

	FingerNAuthCallback(FingerNActivity activity) {
		this.activity = activity;
	}

	/**
	 * 指纹认证系统错误，例如，传感器一致性错误
	 */
	@Override
	public final void onAuthenticationError(int errorCode, CharSequence errString) {

		FingerNActivity.disableErrorDisplay(this.activity);

		LogHelper.logDebug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~~~setp into onAuthenticationError  errorCode:" + errorCode);

		// Preset to 17, so any code the switch does not list sends 17; the listed codes become 20,
		// 18 and 19.
		int message = 17;

		switch (errorCode) {
			case FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE:
				message = 20;
				break;
			case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
				message = 18;
				break;
			case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
				message = 19;		 // 指纹认证输入错误次数太多。
				activity.canShowError = false;
				break;
		}

		// Once userCancelled is set, the error is only logged: nothing is sent and finish is not
		// called.
		if (!activity.userCancelled) {
			FingerNActivity.markUserCancelled(activity);
			activity.handler.sendEmptyMessage(message);
			activity.finish();
		}
	}

	/**
	 * 指纹认证成功
	 */
	@Override
	public final void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
		LogHelper.logDebug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~~~onAuthenticationSucceeded");
		StringBuffer sb = new StringBuffer();
		// Reflection calls getEnrolledFingerprints and each entry's getFingerId. An exception is
		// only printed, and the IDs appended before it are kept.
		try {
			Method method = FingerprintManager.class.getDeclaredMethod("getEnrolledFingerprints");
			Object object = method.invoke(activity.fingerprintManager);
			if (object != null) {

				@SuppressWarnings("unchecked")
				List<Object> list = (List<Object>) object;

				Class<?> cls = Class.forName("android.hardware.fingerprint.Fingerprint");
				Method getFingerIdmethod = cls.getDeclaredMethod("getFingerId");

				for (int i = 0; i < list.size(); i++) {
					Object item = list.get(i);
					Object itemObj = getFingerIdmethod.invoke(item);
					// IDs are joined with no separator: IDs 5 and 7 give 57, then ANDROID_ID
					// follows.
					sb.append(itemObj);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Appended even after a reflection failure; a null from getString becomes the text null.
		sb.append(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));

		FingerNActivity.disableErrorDisplay(this.activity);
		Message message = Message.obtain();
		// Sent as 16 with arg1 0 and no data if authType is neither Reg nor Auth. A null response
		// from either step changes it to 22.
		message.what = 16;

		if (activity.authType.equals(OperationType.Reg.name())) {
			// A response rides in the Bundle under registerResponse with arg1 1; the sign branch
			// uses signResponse and arg1 2.
			RegisterResponse regRsp = activity.doRegister(result.getCryptoObject(), sb.toString());
			if (regRsp != null) {
				message.arg1 = 1;
				Bundle bundle = new Bundle();
				bundle.putSerializable("registerResponse", regRsp);
				message.setData(bundle);
			} else {
				message.what = 22;
			}
		}

		if (activity.authType.equals(OperationType.Auth.name())) {
			SignResponse signRsp = activity.doSign(result.getCryptoObject(), sb.toString());
			if (signRsp != null) {
				message.arg1 = 2;
				Bundle bundle = new Bundle();
				bundle.putSerializable("signResponse", signRsp);
				message.setData(bundle);
			} else {
				message.what = 22;
			}
		}

		activity.handler.sendMessage(message);
		activity.finish();
	}

	/**
	 * 指纹认证失败.
	 */
	@Override
	public final void onAuthenticationFailed() {
		LogHelper.logDebug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~~~setp into onAuthenticationFailed  ErrorCount" + activity.attemptCount);

		FingerNActivity.disableErrorDisplay(activity);

		activity.scanTextView.setVisibility(View.VISIBLE);   //扫描提示

		activity.attemptCount += 1;
		// Compared with exactly 3, so the third failure marks the session, cancels authentication,
		// sends 24 and finishes; the shake below still starts.
		if (activity.attemptCount == 3) {
			FingerNActivity.markUserCancelled(activity);
			activity.cancelAuthentication();
			activity.handler.sendEmptyMessage(24);
			activity.finish();
		}

		// The shake moves translationX from the current offset through nine more keyframes in 500
		// ms, about 55 ms per step at constant speed.
		float offset = activity.scanTextView.getTranslationX();
		ObjectAnimator animator = ObjectAnimator.ofFloat(activity.scanTextView, "translationX", offset, 50f, -100f, 80f,
				-60f, -40f, 10f, 8f, -3f, 3f);
		animator.setInterpolator(new LinearInterpolator());
		animator.setDuration(500);
		animator.start();

		// The transaction check reads extensions.get(1), so it runs only when the sign command
		// carries at least two extensions.
		if (activity.authType.equals(OperationType.Auth.name()) && activity.signCommand.extensions.size() > 1 &&
				"transaction".equals(activity.signCommand.extensions.get(1).data)) {
			PreferenceStore preferenceStore = PreferenceStore.getInstance(activity);
			String errorText = preferenceStore.getString("fido_errorText");
			LogHelper.logDebug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~~~setp into  onAuthenticationFailed  errorText" + errorText);
			// A null or empty stored fido_errorText leaves changeModeView and the vertical line as
			// they are.
			if (errorText != null && !errorText.equals("")) {
				activity.changeModeView.setText(errorText);
				activity.changeModeView.setVisibility(View.VISIBLE);
				activity.verticalLine.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 指纹认证错误，可以继续认证
	 */
	@Override
	public final void onAuthenticationHelp(int helpCode, CharSequence helpString) {

	}
}
