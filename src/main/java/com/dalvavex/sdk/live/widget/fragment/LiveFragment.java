/*
 * Runs a step-by-step face liveness check. It hosts a camera child fragment driven by a
 * LivePresenter and shows each action's name, step, countdown, voice prompt and warnings. The
 * presenter calls back through the adapter built in createNewView, and each callback posts its
 * view work to the main thread. readyToAction and actionComplete then acquire the presenter's
 * semaphore, which the posted code releases only after the voice prompt ends, or at once when
 * voice is off. startWork and stopWork do nothing until createNewView has set the presenter. The
 * final result or error goes to the optional LiveCallback.
 */
package com.dalvavex.sdk.live.widget.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalvavex.sdk.CameraType;
import com.dalvavex.sdk.live.enums.ActionDifficult;
import com.dalvavex.sdk.live.enums.ActionType;
import com.dalvavex.sdk.live.execption.LiveExecption;
import com.dalvavex.sdk.live.presenter.LivePresenter;
import com.dalvavex.sdk.live.widget.R;
import com.dalvavex.sdk.live.widget.bean.Action;
import com.dalvavex.sdk.live.widget.utils.MediaPlayerUtils;
import com.dalvavex.sdk.live.widget.views.CountDownTextView;
import com.dalvavex.sdk.live.widget.views.FaceFrameView;
import com.dalvavex.sdk.view.Camera2Fragment;
import com.veldevia.so.Log;

import java.util.concurrent.Semaphore;

public class LiveFragment extends Fragment {

    /**
     * Zero or less means no countdown: readyToAction shows empty text and never calls startTime.
     * The same value is used for every step.
     */
    private int timeOutSecond = 0;
    /**
     * Read only in createNewView, so changing it after the view exists does not affect the running
     * camera.
     */
    private CameraType cameraType = CameraType.FONT;
    /**
     * 每一步动作采集图片数量
     */
    private int takePhotoCount = 2;
    /**
     * 是否在检测过程中,出现错误停止
     */
    private boolean stopWhenWrong = false;

    /**
     * Presenter callbacks post to this handler so that view updates run on the main looper
     * whatever thread calls them.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private LivePresenter mlivePresenter;
    private TextView txtError;
    private CountDownTextView countDownTextView;
    private FaceFrameView faceFrameView;
    private Camera2Fragment camera2Fragment;
    private boolean openVoice = true;
    private View help;
    private LiveCallback callback;

    /**
     * Indexed by the presenter's step index. Its length sets both the frame's step count and
     * getCount.
     */
    private Action[] actions;

    /**
     * Used by the system to recreate the fragment; the actions come back from the arguments.
     */
    public LiveFragment() {
    }

    /**
     * Only the array reference is stored, so later changes to the caller's array show up here
     * until the system recreates the fragment from its arguments.
     */
    protected LiveFragment(Action[] actions) {
        this.actions = actions;
        Bundle args = new Bundle();
        args.putSerializable("actions", actions);
        setArguments(args);
    }

    public static LiveFragment newInstance(Action... actions) {
        return new LiveFragment(actions);
    }

    /**
     * 设置超时时间
     */
    public LiveFragment setTimeOutSecond(int timeOutSecond) {
        this.timeOutSecond = timeOutSecond;
        return this;
    }

    /**
     * 如果出现动作错误,必须重新检测,是否启用
     */
    public LiveFragment setStopWhenWrong(boolean stopWhenWrong) {
        this.stopWhenWrong = stopWhenWrong;
        return this;
    }

    public LiveFragment setOpenVoice(boolean openVoice) {
        this.openVoice = openVoice;
        return this;
    }

    public LiveFragment setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
        return this;
    }

    public void setCallback(LiveCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The camera fragment is made anew, with a new presenter, in createNewView, and the help
        // dialog on a tap, so the saved ones are not restored.
        super.onCreate(null);
        // Only the actions survive recreation through the arguments. The timeout, voice, camera
        // type, stop-on-wrong and callback set through the setters return to their field defaults.
        // requireArguments throws when the no-argument constructor was used without arguments.
        actions = (Action[]) requireArguments().getSerializable("actions");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.jy_live_fragment, null);
        faceFrameView = view.findViewById(R.id.face_frame);
        faceFrameView.setMaxStep(actions.length);
        countDownTextView = view.findViewById(R.id.txt_second);
        txtError = view.findViewById(R.id.txt_error);
        help = view.findViewById(R.id.img_help);
        // The tag carries the current step index, starting at 0. readyToAction updates it, and the
        // help dialog opens at that step.
        help.setTag(0);
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling stops a second dialog from opening, and onStart reads this enabled
                // state to tell whether the dialog is still open.
                v.setEnabled(false);
                stopWork();
                ActionType[] types = new ActionType[actions.length];
                for (int i = 0; i < actions.length; i++) {
                    types[i] = actions[i].getType();
                }
                int currentIndex = (int) help.getTag();
                HelpFragment.newInstance(new HelpFragment.HelpCallback() {
                    @Override
                    public void onClosePressed() {
                        // Detection resumes before the button is enabled again, so the button
                        // cannot open a new dialog while work is still paused.
                        startWork();
                        v.setEnabled(true);
                    }
                }).setTypes(types).setCurrentIndex(currentIndex).show(getChildFragmentManager(), "dialog");
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The presenter must exist before startWork, which would otherwise do nothing.
        createNewView();
        startWork();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restarts what onStop stopped; while the help dialog is open, closing it restarts.
        if (help.isEnabled()) {
            startWork();
        }
    }

    @Override
    public void onStop() {
        // The presenter is stopped before the fragment's own stop runs. onStart restarts it unless
        // the help dialog is open.
        stopWork();
        super.onStop();
    }


    public void startWork() {
        if (mlivePresenter != null) {
            mlivePresenter.startWork();
        }
    }

    public void stopWork() {
        if (mlivePresenter != null) {
            mlivePresenter.stopWork();
        }
    }

    /**
     * Builds a new presenter around an adapter that supplies the action settings and turns
     * progress into UI. It wraps the presenter in a new camera fragment and then stores the
     * presenter as the one that start and stop use.
     */
    void createNewView() {
        final LivePresenter presenter = new LivePresenter(new LivePresenter.SimpleActionAdapter() {
            @Override
            public int prepareTakePicCount() {
                // Fixed at 2, because no setter changes it.
                return takePhotoCount;
            }

            @Override
            public ActionType getActionType(int index) {
                return actions[index].getType();
            }

            @Override
            public ActionDifficult getActionDifficult(int index) {
                return actions[index].getDifficult();
            }

            @Override
            public int getTimeOutSecound(int index) {
                return timeOutSecond;
            }

            @Override
            public void readyToAction(final int position, final Semaphore semaphore) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        help.setTag(position);
                        faceFrameView.setActionName(actions[position].getType().getLabel());
                        faceFrameView.setCurrentStepIndex(position);
                        // With timeOutSecond 10, the text shows "10" now, and counting starts
                        // after the prompt. With 0, the text is cleared.
                        if (timeOutSecond > 0) {
                            countDownTextView.setText("" + timeOutSecond);
                        } else {
                            countDownTextView.setText("");
                        }
                        if (openVoice) {
                            MediaPlayerUtils.play(getContext(), getResId(position), new MediaPlayerUtils.CompletionListener() {
                                @Override
                                public void onCompletion() {
                                    // The permit is released before the countdown starts, so the
                                    // presenter resumes as the timer begins.
                                    semaphore.release();
                                    if (timeOutSecond > 0) {
                                        countDownTextView.startTime(timeOutSecond);
                                    }
                                }
                            });
                        } else {
                            semaphore.release();
                            if (timeOutSecond > 0) {
                                countDownTextView.startTime(timeOutSecond);
                            }
                        }
                    }
                });
                // If interrupted, the stack trace is printed and the method returns without a
                // permit, so the presenter continues without waiting for the prompt.
                try {
                    semaphore.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void actionProgress(final int index, final int score) {
                // The log shows the step 1-based: index 0 prints as 1.
                Log.e("LivePresenter", "当前第" + (index + 1) + "个, 打分:" + score);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        faceFrameView.updatePass(true);
                        faceFrameView.setProgressWithAnimation(score);
                        // Cancels any pending delayed clear, then clears the text at once so an
                        // old warning does not linger over progress.
                        txtError.removeCallbacks(clearErrRun);
                        txtError.setText("");
                    }
                });
            }

            @Override
            public void actionComplete(int index, final int score, final Semaphore semaphore) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        txtError.removeCallbacks(clearErrRun);
                        txtError.setText("");
                        if (timeOutSecond > 0) {
                            countDownTextView.stopTime();
                        }
                        if (openVoice) {
                            MediaPlayerUtils.play(getContext(), R.raw.jy_succeed, new MediaPlayerUtils.CompletionListener() {
                                @Override
                                public void onCompletion() {
                                    semaphore.release();
                                }
                            });
                        } else {
                            semaphore.release();
                        }
                    }
                });
                try {
                    semaphore.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onWarningByFace(final int index, final int code, final Semaphore semaphore) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        faceFrameView.updatePass(false);
                        faceFrameView.setProgressWithAnimation(0);
                        txtError.removeCallbacks(clearErrRun);
                        txtError.setText("人脸不达标：" + LiveExecption.getMessageByCode(code));
                        // Each new warning cancels the previous clear. For warnings at 0 ms and
                        // 500 ms, the text is cleared at 1500 ms.
                        txtError.postDelayed(clearErrRun, 1000);
                    }
                });
            }

            @Override
            public int getCount() {
                return actions.length;
            }

            @Override
            public void allActionComplete(final byte[] resultData) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        countDownTextView.stopTime();
                        countDownTextView.setText("检测完成");
                        if (callback != null) {
                            callback.allActionComplete(resultData);
                        }
                    }
                });
            }

            @Override
            public void stopByError(int index, final LiveExecption execption) {
                Log.e("stopByError", execption.getMessage());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        txtError.removeCallbacks(clearErrRun);
                        countDownTextView.stopTime();
                        countDownTextView.setText("");
                        txtError.setText("异常停止:" + execption.getMessage());
                    }
                });
                if (callback != null) {
                    callback.stopByError(execption.getErrorCode());
                }
            }

            @Override
            public boolean stopWhenWrongAction() {
                return stopWhenWrong;
            }

        });
        // The camera fragment holds the presenter that drives detection.
        camera2Fragment = Camera2Fragment.newInstance(presenter);
        camera2Fragment.setCameraType(cameraType);
        // replace removes any earlier camera fragment in the container. The commit is
        // asynchronous, so the camera attaches after this returns.
        getChildFragmentManager().beginTransaction().replace(R.id.container, camera2Fragment).commit();
        mlivePresenter = presenter;
    }

    /**
     * Maps a step's action type to its voice prompt. It returns 0 for a null action or for any
     * type other than the four listed.
     */
    int getResId(int index) {
        Action action = actions[index];
        if (action == null) {
            return 0;
        }
        switch (action.getType()) {
            case EYE:
                return R.raw.jy_eye;
            case MOUTH:
                return R.raw.jy_mouth;
            case SHAKE:
                return R.raw.jy_shake;
            case NOD:
                return R.raw.jy_nod;
            default:
                return 0;
        }
    }


    /**
     * Clears the error text only when it is not already empty.
     */
    private Runnable clearErrRun = new Runnable() {
        @Override
        public void run() {
            if (!TextUtils.isEmpty(txtError.getText())) {
                txtError.setText("");
            }
        }
    };


    /**
     * allActionComplete arrives on the main thread, while stopByError arrives on whatever thread
     * the presenter uses.
     */
    public interface LiveCallback {

        void allActionComplete(byte[] resultData);

        void stopByError(int errCode);
    }
}
