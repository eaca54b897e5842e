/*
 * Runnable posted to the UI thread that tells the fingerprint thread's activity to show its error
 * layout.
 */
package cn.com.dalrevex.fido.ui.finger;

final class AuthResultRunnable implements Runnable {
	private FingerprintAuthThread authThread;

	AuthResultRunnable(FingerprintAuthThread authThread) {
		this.authThread = authThread;
	}

	@Override
	public final void run() {
		authThread.activity.showErrorLayout();
	}
}
