/*
 * Holds process-wide static slots for the UI layer: a result Handler, a separate error Handler and
 * pattern parameters. None of the accessors synchronize or check for null, and each getter returns
 * null until its setter has run.
 */
package cn.com.dalrevex.fido.ui;

import android.os.Handler;

import cn.com.dalrevex.fido.ui.pattern.PatternParameters;

public class FIDOUISDK {
	private static Handler handler;
	private static Handler errorCallback;
	private static PatternParameters parameters;

	public static Handler getHandler() {
		return handler;
	}

	public static void setHandler(Handler handler) {
		FIDOUISDK.handler = handler;
	}

	public static PatternParameters getParameters() {
		return parameters;
	}

	public static void setParameters(PatternParameters parameters) {
		FIDOUISDK.parameters = parameters;
	}

	public static void setErrorCallback(Handler errorHandler){
		FIDOUISDK.errorCallback = errorHandler;
	}

	public static Handler getErrorCallback(){
		return errorCallback;
	}
	
}
