/*
 * Maps each fingerprint callback for SigFingerNActivity to a handler message and finishes the
 * activity once the outcome is final. A match turns the authenticated crypto object plus a
 * finger-id string into a registration or sign response; an error becomes a code by kind; a miss
 * shakes the prompt and ends the session on the third. Error, success and failure each start by
 * clearing the pending-auth flag.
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
import cn.com.dalrevex.fido.util.PreferenceStore;

import java.lang.reflect.Method;
import java.util.List;

final class FingerprintAuthCallback2 extends FingerprintManager.AuthenticationCallback {
	private SigFingerNActivity activity;

	FingerprintAuthCallback2(SigFingerNActivity aActivity) {
		super();
		this.activity = aActivity;
	}

	@Override
	public final void onAuthenticationError(int errMsgId, CharSequence errString) {
		SigFingerNActivity.clearAuthPending(activity);
		int messageCode;
		// HW_UNAVAILABLE and CANCELED give 18, LOCKOUT 19, any other error 17; a timeout error,
		// say, falls to 17.
		switch (errMsgId) {
			case FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE:
			case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
				messageCode = 18;
				break;
			case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
				messageCode = 19;
				SigFingerNActivity.clearAuthPending(activity);
				break;
			default:
				messageCode = 17;
		}
		//只有没有调用过取消函数，这里才去取消
		if (!activity.cancelled) {
			// Reached only while cancelled is false, so an error after the session was marked
			// cancelled sends nothing.
			SigFingerNActivity.markCancelled(activity);
			activity.handler.sendEmptyMessage(messageCode);
			activity.finish();
		}
	}

	@Override
	public final void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {

		/**获取指纹信息*/
		StringBuffer buffer=new StringBuffer();
		try {
			// Enrolled finger ids are read by reflection and joined without separators, e.g. ids 3
			// and 11 give "311", then ANDROID_ID is appended; if reflection fails the string is
			// ANDROID_ID alone.
			Method getList = FingerprintManager.class.getDeclaredMethod("getEnrolledFingerprints");
			Object obj = getList.invoke(activity.fmgr);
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

		SigFingerNActivity.clearAuthPending(activity);
		Message msg = Message.obtain();
		// Starts as 16 and turns into 22 if the response builder returns null; arg1 1 or 2 tells
		// the receiver to read registerResponse or signResponse.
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

		// An operationType matching neither name still sends a bare 16.
		activity.handler.sendMessage(msg);
		activity.finish();
	}

	@Override
	public final void onAuthenticationFailed() {
		SigFingerNActivity.clearAuthPending(activity);
		activity.titleText.setVisibility(View.VISIBLE);
		activity.scanText.setVisibility(View.VISIBLE);
		activity.titleTop.setVisibility(View.INVISIBLE);
		// Only the third miss ends the session with 24; the shake below still runs for it.
		activity.attemptCount++;
		if (activity.attemptCount == 3) {
			SigFingerNActivity.markCancelled(activity);
			activity.cancelAuthentication();
			activity.handler.sendEmptyMessage(24);
			activity.finish();
		}
		final float start = activity.scanText.getTranslationX();
		final ObjectAnimator mAnimator = ObjectAnimator.ofFloat(
				activity.scanText, "translationX", start, 50, -100, 80, -60,
				-40, 10, 8, -3, 3);
		mAnimator.setInterpolator(new LinearInterpolator());
		mAnimator.setDuration(500);
		mAnimator.start();

		// The alternative-login link appears only when authenticating and a non-empty
		// fido_errorText is stored.
		if (activity.operationType.equals(OperationType.Auth.name())) {
			String errorText = PreferenceStore.getInstance(activity).getString("fido_errorText");
			if(errorText != null && !errorText.equals("")){
				activity.changeLoginModeText.setText(errorText);
				activity.changeLoginModeText.setVisibility(View.VISIBLE);
				activity.verticalLine.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public final void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
	}

}
