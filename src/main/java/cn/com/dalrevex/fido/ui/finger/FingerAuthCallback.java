/*
 * Turns fingerprint callbacks for FingerActivity into handler messages and finishes the activity
 * when a session ends. On success it builds a string from the enrolled finger IDs plus ANDROID_ID.
 * It hands that string, with the result's crypto object, to registration or signing as
 * operationType selects. Failures are counted, shake the scan text and end the session at the
 * third. The error path reports only while backPressed is unset, and the third failure sets that
 * flag.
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

final class FingerAuthCallback extends FingerprintManager.AuthenticationCallback {
	/**
	 * FingerActivity
	 */
	private FingerActivity activity;

	FingerAuthCallback(FingerActivity activity) {
		this.activity = activity;
	}


	@Override
	public final void onAuthenticationError(int errorCode, CharSequence errString) {

		activity.errorPending = false;

		LogHelper.logDebug("finger_log", "~~~~~~~~~~~~~~~~~~~~~~~~~setp into onAuthenticationError  errorCode:"
				+ errorCode);

		int message;
		// Maps codes to messages: hardware unavailable to 20, canceled to 18, lockout to 19, and
		// any other code to 17.
		switch (errorCode) {
			case FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE:
				message = 20;
				break;
			case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
				message = 18;
				break;
			case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
				message = 19;
				activity.errorPending = false;
				break;
			default:
				message = 17;
		}

		// If backPressed is already set, for example by the third failure, the error is only
		// logged: nothing is sent and finish is not called.
		if (!activity.backPressed) {
			activity.backPressed = true;
			activity.handler.sendEmptyMessage(message);
			activity.finish();
		}
	}

	@Override
	public final void onAuthenticationSucceeded(
			FingerprintManager.AuthenticationResult result) {
		LogHelper
				.logDebug(
						"finger_log",
						"~~~~~~~~~~~~~~~~~~~~~~~~~onAuthenticationSucceeded");
		StringBuffer sb = new StringBuffer();
		// Reflection calls getEnrolledFingerprints on the activity's manager and getFingerId on
		// each entry. Any exception is only printed, and the IDs appended before it are kept.
		try {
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
					// IDs are joined with no separator, so enrolled IDs 12 and 34 give 1234 before
					// ANDROID_ID is added.
					sb.append(itemObj);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Added even when reflection failed, so the string holds at least the ANDROID_ID;
		// StringBuffer appends a null value as the text null.
		sb.append(Settings.Secure.getString(activity.getContentResolver(),Settings.Secure.ANDROID_ID));

		activity.errorPending = false;
		Message message = Message.obtain();
		// Starts as 16 with arg1 0 and no data, which is sent unchanged if operationType is
		// neither Reg nor Auth. A null response from either step turns it into 22.
		message.what = 16;

		if (activity.operationType.equals(OperationType.Reg.name())) {
			// A non-null response sets arg1 to 1 and travels in the Bundle under registerResponse;
			// the sign branch uses signResponse and arg1 2.
			RegisterResponse regRsp = activity.doRegProcess(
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

		if (activity.operationType.equals(OperationType.Auth.name())) {
			SignResponse signRsp = activity.doSignProcess(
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

	@Override
	public final void onAuthenticationHelp(int helpCode, CharSequence helpString) {

	}

	@Override
	public final void onAuthenticationFailed() {
		LogHelper.logDebug("finger_log",
				"~~~~~~~~~~~~~~~~~~~~~~~~~setp into onAuthenticationFailed  ErrorCount"
						+ activity.attemptCount);

		activity.errorPending = false;
		activity.userScanText.setVisibility(View.VISIBLE);
		// The count lives on the activity and is compared with exactly 3, so the third failure
		// stops listening, sends 24 and finishes.
		activity.attemptCount += 1;
		if (activity.attemptCount == 3) {
			activity.backPressed = true;
			activity.stopListening();
			activity.handler.sendEmptyMessage(24);
			activity.finish();
		}

		// The shake runs translationX from the current offset through nine more keyframes in 500
		// ms at constant speed, so each of the nine steps lasts about 55 ms.
		float offset = activity.userScanText.getTranslationX();
		ObjectAnimator animator = ObjectAnimator.ofFloat(activity.userScanText,
				"translationX", offset, 50f, -100f, 80f, -60f, -40f, 10f, 8f,
				-3f, 3f);
		animator.setInterpolator(new LinearInterpolator());
		animator.setDuration(500L);
		animator.start();

		// Reading extensions.get(1) needs at least two sign extensions on Auth. With fewer, no
		// hint is shown.
		if (activity.operationType.equals(OperationType.Auth.name())
				&& activity.signCommand.extensions.size() > 1
				&& "transaction".equals(activity.signCommand.extensions.get(1).data)) {
			PreferenceStore preferenceStore = PreferenceStore
					.getInstance(activity);
			String errorText = preferenceStore
					.getString("fido_errorText");
			LogHelper
					.logDebug(
							"finger_log",
							"~~~~~~~~~~~~~~~~~~~~~~~~~setp into  onAuthenticationFailed  errorText"
									+ errorText);
			// Only a stored, non-empty fido_errorText is shown, in changeLoginModeText along with
			// the vertical line.
			if (errorText != null && !errorText.equals("")) {
				activity.changeLoginModeText.setText(errorText);
				activity.changeLoginModeText.setVisibility(View.VISIBLE);
				activity.verticalLineView.setVisibility(View.VISIBLE);
			}
		}
	}
}
