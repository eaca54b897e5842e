/*
 * Runs a multi-action liveness check as a state machine driven by camera frames. startTask resets
 * index and, if the adapter lists any actions, starts a thread that calls the adapter's
 * readyToAction and then startAction, which picks a Verification and arms an optional timeout.
 * pushData runs each frame through native detection and the verifier and reports progress; at the
 * threshold it advances index to the next action or to allActionComplete, which encodes the saved
 * frames and fetches the data package. Failures go through stopError, and each stage rechecks
 * interrupted because callbacks and stopTask run on other threads.
 */
package com.dalvavex.sdk.live.task;

import android.os.Handler;

import com.dalvavex.sdk.live.LiveManager;
import com.dalvavex.sdk.live.enums.ActionDifficult;
import com.dalvavex.sdk.live.enums.ActionType;
import com.dalvavex.sdk.live.execption.LiveExecption;
import com.dalvavex.sdk.live.verify.AllType;
import com.dalvavex.sdk.live.verify.EyeClose;
import com.dalvavex.sdk.live.verify.HeadNod;
import com.dalvavex.sdk.live.verify.HeadShake;
import com.dalvavex.sdk.live.verify.MouthOpen;
import com.dalvavex.sdk.live.verify.Verification;
import com.veldevia.so.JYJpgUtil;
import com.veldevia.so.JYManager;
import com.veldevia.so.Log;
import com.veldevia.so.struct.BitmapInfo;
import com.veldevia.so.struct.BufParam;
import com.veldevia.so.struct.jyDataParam;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

/**
 * 一次活体检测任务（可包含多个动作）
 */
public class ActionTask {
    public final String TAG = "LP_ActionTask";

    /**
     * Fair semaphore with zero starting permits, handed to the adapter hooks; a hook that acquires
     * it blocks until a permit is released, and within this class only stopTask releases one.
     */
    public Semaphore mLock;
    public boolean isStarted; //任务已经开始
    public boolean interrupted; //任务已经被中断
    /**
     * True only from the end of startAction until the score reaches the threshold; pushData
     * ignores frames otherwise, including while the adapter's readyToAction is still running.
     */
    public boolean inAction;

    public int index = 0; //动作 index;
    public Verification verification;// 当前动作验证者
    public final ArrayList<BitmapInfo> bmps; // 当前任务保存的照片
    public ActionDifficult currentDiff;
    public ActionType currentType;
    public boolean facePass;//人脸是否正常
    /**
     * Remaining tolerated face-loss events for the current action: EASY gets Integer.MAX_VALUE, so
     * it effectively never reaches zero, and every other difficulty gets 2.
     */
    public int faceError; //人脸错误达到一定次数直接中止检测
    public ActionAdapter adapter;
    /**
     * Bound to the looper of the thread that constructs the task; timeoutRunnable runs there,
     * while pushData and the worker threads run elsewhere.
     */
    public Handler handler = new Handler();

    public ActionTask(ActionAdapter adapter) {
        // Capacity is only a hint, since actionComplete keeps at most two frames.
        bmps = new ArrayList<>(adapter.prepareTakePicCount());
        this.adapter = adapter;
        LiveManager.getInstance().clearAllCaptureImg();
    }

    /**
     * OR of the four action type values, passed to native pushData for non-EASY actions instead of
     * the single current type.
     */
    public int ALL_MODEL_TYPE_MASK = ActionType.EYE.getValue()
            | ActionType.NOD.getValue()
            | ActionType.SHAKE.getValue()
            | ActionType.MOUTH.getValue();

    public final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (interrupted) {
                return;
            }
            // Reads index when the timer fires, which is the action that was still in progress.
            stopError(index, "Step Timeout", LiveExecption.ERROR_TIMEOUT);
        }
    };

    private void stopError(final int index, final String step, final int code) {
        Log.d(TAG, "stopError: code=" + code);
        handler.removeCallbacks(timeoutRunnable);
        // The adapter is notified on its own thread, so a blocking stopByError does not hold up
        // the caller, which may be the frame thread inside the presenter's lock.
        new Thread() {
            @Override
            public void run() {
                adapter.stopByError(index, new LiveExecption(step, code));
            }
        }.start();

        stopTask();
    }

    private void readyToAction() {
        Log.d(TAG, "readyToAction");
        // The adapter's readyToAction runs on this worker thread and may block on mLock;
        // startAction follows on the same thread only after it returns.
        new Thread() {
            @Override
            public void run() {
                super.run();
                if (interrupted) {
                    return;
                }
                adapter.readyToAction(index, mLock);
                startAction();
            }
        }.start();
    }

    private void startAction() {
        Log.d(TAG, "startAction "+ index);
        if (interrupted) {
            return;
        }
        currentType = adapter.getActionType(index);
        currentDiff = adapter.getActionDifficult(index);
        // EASY actions never abort on repeated face loss, while other difficulties allow two
        // losses.
        faceError = currentDiff == ActionDifficult.EASY ? Integer.MAX_VALUE : 2;
        long timeoutSecond = adapter.getTimeOutSecound(index);

        verification = getVerification();
        if (verification == null) {
            stopError(index, "verify", LiveExecption.ERROR_SYSTEM);
            return;
        }
        // A timeout of 0 or less posts nothing, so the action waits indefinitely.
        if (timeoutSecond > 0) {
            handler.postDelayed(timeoutRunnable, timeoutSecond * 1000);
        }
        // Set last, so pushData starts handling frames only once the verifier and the timer are in
        // place.
        inAction = true;
    }

    /**
     * Counts transitions, not frames: only a -5004 that arrives while facePass is true uses up one
     * unit, and any other code sets facePass again. With faceError 2, the sequence good, -5004,
     * -5004, good, -5004 uses two units and stops on the last frame, while an unbroken run of
     * -5004 uses one. facePass starts false, so -5004 frames before any good frame cost nothing.
     */
    private void checkFaceError(int code) {
        if (code != -5004) {
            facePass = true;
            return;
        }
        if (!facePass) {
            return;
        }
        facePass = false;
        if (--faceError <= 0) {
            stopError(index, "wrong action", code);
        }
    }

    private void allActionComplete() {
        Log.d(TAG, "allActionComplete " + index);
        handler.removeCallbacks(timeoutRunnable);
        // Runs on a worker thread because JPEG encoding (quality 100) and getPicData can take
        // time, and interrupted is rechecked so a task stopped meanwhile reports nothing.
        new Thread(){
            @Override
            public void run() {
                if (interrupted) {
                    return;
                }
                JYManager.getInstance().getPhotos().clear();
                //清理抓拍照片的内存，并添加所有照片到内存
                if (!bmps.isEmpty()) {
                    for (BitmapInfo bitmapInfo : bmps) {
                        BufParam jpg = new BufParam();
                        JYJpgUtil.getJpgBuf(bitmapInfo.getRgb(),
                                bitmapInfo.getWidth(),
                                bitmapInfo.getHeight(),
                                100, 0, jpg);
                        JYManager.getInstance().getPhotos().add(jpg.DataBuf);
                        LiveManager.getInstance().pushCaptureImg(bitmapInfo);
                    }
                }
                //获取数据包
                jyDataParam data = new jyDataParam();
                int errorCode = LiveManager.getInstance().getPicData(data);
                //本任务被中断
                if (interrupted) {
                    return;
                }
                // A nonzero native result is reported through stopError with that same code, which
                // LiveExecption.getMessageByCode can describe.
                if (errorCode != 0) {
                    stopError(index, "getPicData", errorCode);
                    return;
                }
                adapter.allActionComplete(data.DataBuf);
                stopTask();
            }
        }.start();
    }

    private Verification getVerification() {
        // HARD difficulty combined with stopWhenWrongAction uses the combined AllType verifier;
        // any type outside the switch yields null, and startAction then stops with ERROR_SYSTEM.
        if (currentDiff == ActionDifficult.HARD && adapter.stopWhenWrongAction()) {
            return new AllType(currentDiff, currentType);
        }
        switch (currentType) {
            case EYE:
                return new EyeClose(currentDiff);
            case NOD:
                return new HeadNod(currentDiff);
            case SHAKE:
                return new HeadShake(currentDiff);
            case MOUTH:
                return new MouthOpen(currentDiff);
        }
        return null;
    }

    /**
     * These four codes are treated as face-position warnings rather than fatal errors.
     */
    private boolean isWrongByFace(int code) {
        return code == -10600
                || code == -10601
                || code == -10603
                || code == -5004;
    }

    /**
     * Also cancels any pending timeout. It is called after index is incremented, so getCount() >
     * index means an action has not yet started: with 3 actions, finishing index 2 gives index 3
     * and false.
     */
    private boolean hasNextAction() {
        Log.d(TAG, "hasNextAction");
        handler.removeCallbacks(timeoutRunnable);
        if (interrupted) {
            return false;
        }
        return adapter.getCount() > index;
    }

    public void pushData(BitmapInfo bmpinfo) {
        if (interrupted) {
            return;
        }
        if (!isStarted) {
            return;
        }
        if (!inAction) {
            return;
        }
        Log.d(TAG, "pushData start");
        int errorCode = LiveManager.getInstance().pushData(
                currentDiff == ActionDifficult.EASY ? currentType.getValue() : ALL_MODEL_TYPE_MASK,
                bmpinfo);
        Log.d(TAG, "pushData end");
        if (interrupted) {
            return;
        }

        // On a negative native result the frame is dropped from the verifier and the adapter is
        // warned; only -5004 can count toward faceError, and other codes here never stop the task.
        if (errorCode < 0) {
            verification.throwFrame();
            adapter.onWarningByFace(index, errorCode, mLock);
            checkFaceError(errorCode);
            return;
        }

        errorCode = verification.verify(bmpinfo);
        if (interrupted) {
            return;
        }

        // A non-negative verify result is a score. Progress is clamped to 0..100, but the
        // threshold check uses the raw value: with threshold 100, a score of 80 only reports
        // progress, while 100 completes the action.
        if (errorCode >= 0) {
            facePass = true;
            actionProgress(index, errorCode);
            if (interrupted) {
                return;
            }
            if (adapter.getThreshold(index) > errorCode) {
                return;
            }
            inAction = false;
            actionComplete(index, errorCode);
            if (interrupted) {
                return;
            }
            ++index;
            if (hasNextAction()) {
                readyToAction();
            } else {
                allActionComplete();
            }
        } else if (errorCode == -1) {
            actionProgress(index, 0);
        } else if (errorCode == -10618) { // 错误动作
            if (adapter.stopWhenWrongAction()) {
                stopError(index, "wrong action", LiveExecption.ERROR_ILLEGALACTION);
            } else {
                // actionProgress clamps the negative code to 0, so the adapter sees zero progress.
                facePass = true;
                actionProgress(index, errorCode);
            }
        } else if (isWrongByFace(errorCode)) {
            adapter.onWarningByFace(index, errorCode, mLock);
            checkFaceError(errorCode);
        } else {
            // Any other negative code ends the task with that code.
            stopError(index, "pushData", errorCode);
        }
    }

    /**
     * threshold is the score, clamped to 0..100 for the adapter. bmps keeps the first saved frame
     * of the first action that saved any, and in slot 1 the last saved frame of the latest such
     * action, so it never holds more than two entries.
     */
    private void actionComplete(int index, int threshold) {
        if (interrupted) {
            return;
        }
        adapter.actionComplete(index,
                Math.max(0, Math.min(100, threshold)),
                mLock);
        // 保存首张照片和最新一张照片
        if (!verification.getSaveInfos().isEmpty()) {
            if (bmps.isEmpty()) {
                bmps.add(verification.getSaveInfos().get(0));
            }
            if (bmps.size() == 2) {
                bmps.set(1, verification.getSaveInfos().get(verification.getSaveInfos().size()-1));
            } else {
                bmps.add(verification.getSaveInfos().get(verification.getSaveInfos().size()-1));
            }
        }
    }

    private void actionProgress(int index, int score) {
        if (interrupted) {
            return;
        }
        adapter.actionProgress(index,
                Math.max(0, Math.min(100, score)));
    }

    /**
     * A task can be started only once, and a second call throws. If getCount() is 0, no action
     * begins and inAction stays false, so every frame is ignored.
     */
    public void startTask() {
        Log.d(TAG, "startTask");
        if (isStarted) {
            throw new RuntimeException("任务已经开始");
        }
        isStarted = true;
        this.index = 0;
        mLock = new Semaphore(0, true);
        if (hasNextAction()) {
            readyToAction();
        }
    }

    /**
     * May run more than once, since stopError and allActionComplete both call it; each call
     * releases another permit, which unblocks a hook waiting on mLock. It also cancels the timer
     * and, once started, marks the task interrupted.
     */
    public void stopTask() {
        Log.d(TAG, "stopTask");
        mLock.release();
        handler.removeCallbacks(timeoutRunnable);
        if(isStarted) {
            interrupted = true;
        }
    }
}
