/*
 * Posted to the UI thread by AuthStartThread; it calls viewDisplay on that thread's activity.
 */
package cn.com.dalrevex.fido.ui.finger;

final class ViewDisplayRunnable implements Runnable {

    private AuthStartThread thread;


    ViewDisplayRunnable(AuthStartThread authStartThread) {
        this.thread = authStartThread;
    }

    @Override
    public final void run() {

        thread.activity.viewDisplay();
    }
}
