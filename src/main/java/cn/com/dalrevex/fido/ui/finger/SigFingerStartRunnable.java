package cn.com.dalrevex.fido.ui.finger;

/**
 * Calls notifyAuthError on the UI thread for the sig auth thread's activity.
 */
final class SigFingerStartRunnable implements Runnable {
	private SigFingerAuthThread thread;

	SigFingerStartRunnable(SigFingerAuthThread thread) {
		this.thread = thread;
	}

	@Override
	public final void run() {
		SigFingerActivity.notifyAuthError(this.thread.activity);
	}
}
