/*
 * Turns fingerprint callbacks for FingerOActivity into handler messages and finishes the activity
 * when a session ends. Error, success and failure each set the activity's active flag to false.
 * Success builds a string from the enrolled finger IDs plus ANDROID_ID and passes it, with the
 * result's crypto object, to processRegistration or processSignature as type selects. The error
 * path reports only while cancelled is unset; the three-failure path and the cancel and switch
 * listeners set that flag.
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

final class FingerOAuthCallback extends FingerprintManager.AuthenticationCallback {
	/**
	 * FingerOActivity
	 */
	private FingerOActivity activity;

	FingerOAuthCallback(FingerOActivity activity) {
		this.activity = activity;
	}

	/**
	 * 指纹认证系统错误，例如，传感器一致性错误
	 */
	@Override
	public final void onAuthenticationError(int errorCode,
			CharSequence errString) {

		this.activity.active = false;

		LogHelper.logDebug("finger_log",
				"~~~~~~~~~~~~~~~~~~~~~~~~~setp into onAuthenticationError  errorCode:"
						+ errorCode);

		int message;
		// Hardware unavailable sends 20, canceled 18, lockout 19, and any other code 17.
		switch (errorCode) {
		case FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE:
			message = 20;
			break;
		case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
			message = 18;
			break;
		case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
			message = 19;		 // 指纹认证输入错误次数太多。
			activity.active = false;
			break;
		default:
			message = 17;
		}

		// Once cancelled is set, whether here, by the third failure or by either button listener,
		// later errors are only logged.
		if (!activity.cancelled) {
			activity.cancelled = true;
			activity.handler.sendEmptyMessage(message);
			activity.finish();
		}
	}

	/**
	 * 指纹认证成功
	 */
	@Override
	public final void onAuthenticationSucceeded(
			FingerprintManager.AuthenticationResult result) {
		LogHelper
				.logDebug(
						"finger_log",
						"~~~~~~~~~~~~~~~~~~~~~~~~~onAuthenticationSucceeded");
		StringBuffer sb = new StringBuffer();
		try {
			// Reflection calls getEnrolledFingerprints and each entry's getFingerId. An exception
			// is only printed, and the IDs appended before it are kept.
			Method method = FingerprintManager.class
					.getDeclaredMethod("getEnrolledFingerprints");
			Object object = method.invoke(activity.fingerprintManager);
			if (object != null) {

				@SuppressWarnings("unchecked")
				List<Object> list = (List<Object>) object;

				Class<?> cls = Class
						.forName("android.hardware.fingerprint.Fingerprint");
				Method getFingerIdmethod = cls.getDeclaredMethod("getFingerId");

				for (int i = 0; i < list.size(); i++) {
					Object item = list.get(i);
					Object itemObj = getFingerIdmethod.invoke(item);
					// IDs are joined with no separator: IDs 3 and 14 give 314.
					sb.append(itemObj);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Appended even after a reflection failure; a null from getString becomes the text null.
		sb.append(Settings.Secure.getString(activity.getContentResolver(),Settings.Secure.ANDROID_ID));

		this.activity.active = false;
		Message message = Message.obtain();
		// Sent as 16 with arg1 0 and no data if type is neither Reg nor Auth. A null response from
		// either step changes it to 22.
		message.what = 16;

		if (activity.type.equals(OperationType.Reg.name())) {
			// A response rides in the Bundle under registerResponse with arg1 1; the sign branch
			// uses signResponse and arg1 2.
			RegisterResponse regRsp = activity.processRegistration(
					result.getCryptoObject(), sb.toString());
			if (regRsp != null) {
				message.arg1 = 1;
				Bundle bundle = new Bundle();
				bundle.putSerializable("registerResponse", regRsp);
				message.setData(bundle);
			} else {
				message.what = 22;
			}
		}

		if (activity.type.equals(OperationType.Auth.name())) {
			SignResponse signRsp = activity.processSignature(
					result.getCryptoObject(), sb.toString());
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
		LogHelper.logDebug("finger_log",
				"~~~~~~~~~~~~~~~~~~~~~~~~~setp into onAuthenticationFailed  ErrorCount"
						+ activity.retryCount);

		activity.active = false;
		activity.scanText.setVisibility(View.VISIBLE);   //扫描提示

		activity.retryCount += 1;
		// Compared with exactly 3, so the third failure sets cancelled, stops authentication,
		// sends 24 and finishes; the shake below still starts.
		if (activity.retryCount == 3) {
			activity.cancelled = true;
			activity.cancelAuthentication();
			activity.handler.sendEmptyMessage(24);
			activity.finish();
		}

		// translationX moves from the current offset through nine more keyframes in 500 ms, about
		// 55 ms per step.
		float offset = activity.scanText.getTranslationX();
		ObjectAnimator animator = ObjectAnimator.ofFloat(activity.scanText,
				"translationX", offset, 50f, -100f, 80f, -60f, -40f, 10f, 8f,
				-3f, 3f);
		animator.setInterpolator(new LinearInterpolator());
		animator.setDuration(500);
		animator.start();

		// Runs only when the sign command has at least two extensions. An empty or null hint
		// leaves the views unchanged.
		if (activity.type.equals(OperationType.Auth.name()) && activity.signCommand.extensions.size() > 1
				&& "transaction".equals(activity.signCommand.extensions.get(1).data)) {
            // The hint is read from PreferenceStore under fido_errorText each time this branch
            // runs.
            PreferenceStore preferenceStore = PreferenceStore.getInstance(activity);
			String errorText= preferenceStore.getString("fido_errorText");
            LogHelper.logDebug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~~~setp into  onAuthenticationFailed  errorText" + errorText);
            if (errorText != null && !errorText.equals("")) {
                activity.changeLoginModeView.setText(errorText);
                activity.changeLoginModeView.setVisibility(View.VISIBLE);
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
