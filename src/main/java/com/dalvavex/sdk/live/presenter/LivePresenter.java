/*
 * Connects the camera lifecycle and preview frames to an ActionTask. startWork arms a deferred
 * start that fires once the camera is open. updatePreview turns each bitmap into an RGB buffer and
 * feeds it to the running task, and closing the camera or calling stopWork tears the task down.
 * The started flag and actionTask are guarded by lock, so a frame push cannot overlap task
 * creation or disposal. A new ActionTask is built on every start, so a stopped task is never
 * reused.
 */
package com.dalvavex.sdk.live.presenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.dalvavex.sdk.IPresenter;
import com.dalvavex.sdk.live.LiveManager;
import com.dalvavex.sdk.live.enums.ActionDifficult;
import com.dalvavex.sdk.live.enums.ActionType;
import com.dalvavex.sdk.live.execption.LiveExecption;
import com.dalvavex.sdk.live.task.ActionAdapter;
import com.dalvavex.sdk.live.task.ActionTask;
import com.dalvavex.sdk.utils.BmpUtils;
import com.veldevia.so.Log;
import com.veldevia.so.struct.BitmapInfo;

import java.util.concurrent.Semaphore;

public class LivePresenter implements IPresenter {

    public final String TAG = "LP";

    /**
     * Set by the camera callbacks and read in startWork to choose between starting at once and
     * waiting for onCameraOpened.
     */
    public boolean isCameraOpened;
    public ActionTask actionTask;
    /**
     * Pending start request: non-null after startWork until the posted start actually runs, which
     * lets onCameraOpened trigger a start that was requested while the camera was closed.
     */
    public Runnable taskRunnable;
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the presenter, and startTask runs on that thread.
     */
    public Handler taskHandler = new Handler();
    public Object lock = new Object();
    public ActionAdapter adapter;
    public boolean started;

    /**
     * Supplies defaults for the optional callbacks: threshold 100, timeout 0 (ActionTask posts no
     * timer unless the value is positive), and notification hooks that do nothing and never touch
     * the semaphore.
     */
    public static abstract class SimpleActionAdapter implements ActionAdapter {
        public abstract int getCount();

        public abstract ActionType getActionType(int index);

        public abstract ActionDifficult getActionDifficult(int index);

        public int getThreshold(int index) {
            return 100;
        }

        public int getTimeOutSecound(int index) {
            return 0;
        }

        public void readyToAction(int index, Semaphore lock) {
        }

        public void onWarningByFace(int index, int code, Semaphore lock) {
        }

        public void actionComplete(int index, int threshold, Semaphore lock) {
        }

        public void actionProgress(int index, int score) {
        }

        public abstract void allActionComplete(byte[] pic);

        public abstract void stopByError(int index, LiveExecption e);

        public abstract int prepareTakePicCount();

        public abstract boolean stopWhenWrongAction();
    }

    public LivePresenter(ActionAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Idempotent under lock: a second call while started returns without creating another task.
     */
    private void startTask() {
        Log.d(TAG, "startTask");
        synchronized (lock) {
            if (started) {
                return;
            }
            actionTask = new ActionTask(adapter);
            actionTask.startTask();
            started = true;
        }
    }

    private synchronized void stopTask() {
        Log.d(TAG, "stopTask");
        synchronized (lock) {
            if (!started) {
                return;
            }
            actionTask.stopTask();
            actionTask = null;
            started = false;
        }
    }

    @Override
    public View getView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new TextureView(inflater.getContext());
    }

    @Override
    public void init(Context context) {
        Log.d(TAG, "init");
        LiveManager.getInstance().init();
    }

    @Override
    public void onCameraClosed() {
        Log.d(TAG, "onCameraClosed");
        // Stops the task before clearing the flag; a still-pending taskRunnable stays armed and
        // runs on the next onCameraOpened.
        stopTask();
        isCameraOpened = false;
    }

    @Override
    public void onCameraOpened() {
        Log.d(TAG, "onCameraOpened");
        isCameraOpened = true;
        if (taskRunnable != null) {
            taskRunnable.run();
        }
    }

    @Override
    public void release() {
        Log.d(TAG, "release");
        LiveManager.getInstance().release();
    }

    public void startWork() {
        Log.d(TAG, "startWork");
        // The outer runnable only posts to taskHandler, so whether it is triggered here or from
        // onCameraOpened, the start happens asynchronously on the handler's thread. It clears
        // taskRunnable first, so a later camera reopen does not start the task again unless
        // startWork is called again.
        taskRunnable = new Runnable() {
            @Override
            public void run() {
                taskHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        taskRunnable = null;
                        startTask();
                    }
                });
            }
        };
        if (isCameraOpened) {
            taskRunnable.run();
        }
    }

    public void stopWork() {
        Log.d(TAG, "stopWork");
        stopTask();
    }

    @Override
    public void updatePreview(Bitmap bmp) {
        Log.d(TAG, "updatePreview");
        // Frames that arrive before startTask or after stopTask are dropped. Conversion and the
        // push both happen inside the lock, so stopTask waits for a push that is already in
        // progress.
        synchronized (lock) {
            if (!started) {
                return;
            }
            byte[] rgb = BmpUtils.bmpToRGBBuf(bmp);
            int width = bmp.getWidth();
            int height = bmp.getHeight();
            actionTask.pushData(new BitmapInfo(rgb, width, height));
        }
    }
}
