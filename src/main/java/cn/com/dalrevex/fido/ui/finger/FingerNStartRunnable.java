package cn.com.dalrevex.fido.ui.finger;

/**
 * Calls showAuthError on the UI thread once the auth thread has finished setting up.
 */
final class FingerNStartRunnable implements Runnable {
    private FingerNAuthThread thread;

    FingerNStartRunnable(FingerNAuthThread thread) {
        this.thread = thread;
    }

    @Override
    public final void run() {
        FingerNActivity.showAuthError(this.thread.activity);
    }
}
