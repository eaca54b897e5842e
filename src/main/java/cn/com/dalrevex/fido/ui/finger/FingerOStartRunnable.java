package cn.com.dalrevex.fido.ui.finger;

/**
 * Runs notifyAuthError on the UI thread, once the auth thread has finished setup.
 */
final class FingerOStartRunnable implements Runnable {
	private FingerOAuthThread thread;

	FingerOStartRunnable(FingerOAuthThread thread) {
		this.thread = thread;
	}

	@Override
	public final void run() {
		this.thread.activity.notifyAuthError();
	}
}
