package com.dalvavex.sdk.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dalvavex.sdk.live.enums.ActionDifficult;
import com.dalvavex.sdk.live.enums.ActionType;
import com.dalvavex.sdk.live.execption.LiveExecption;
import com.dalvavex.sdk.live.presenter.LivePresenter;
import com.dalvavex.sdk.live.task.ActionTask;
import com.dalvavex.sdk.live.verify.EyeClose;
import com.dalvavex.sdk.live.verify.HeadNod;
import com.dalvavex.sdk.live.verify.HeadShake;
import com.dalvavex.sdk.live.verify.MouthOpen;
import com.dalvavex.sdk.live.verify.Verification;
import com.dalvavex.sdk.live.widget.LiveActivity;
import com.dalvavex.sdk.live.widget.R;
import com.dalvavex.sdk.live.widget.bean.Action;
import com.dalvavex.sdk.live.widget.fragment.HelpFragment;
import com.dalvavex.sdk.live.widget.fragment.LiveFragment;
import com.dalvavex.sdk.live.widget.views.MouthView;
import com.veldevia.so.JYManager;
import com.veldevia.so.struct.FrameInfo;
import com.veldevia.so.veldeViaVVSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.LinkedList;
import java.util.function.BooleanSupplier;

/**
 * Detection behind the licence check: JYManager is set up as a passing init would leave it, and
 * LiveFragment runs in a plain host activity; frames are drawn faces fed to the presenter.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveDetectionTest {
    /**
     * Frames are 480x640, and the first test checks that the decoded result picture has these same
     * sizes.
     */
    private static final int W = 480, H = 640;
    /**
     * Opaque ARGB colours for the background, the face and the dark eyes and mouth drawn on it.
     */
    private static final int BG = 0xff283c78, SKIN = 0xffe0ac8c, DARK = 0xff141414;

    /**
     * The fields are volatile because the fragment may call back from another thread while the
     * test thread polls them.
     */
    public static class Host extends FragmentActivity implements LiveFragment.LiveCallback {
        volatile byte[] picture;
        /**
         * This stays 0 until stopByError runs, and the tests read 0 as "no error".
         */
        volatile int errorCode;

        @Override
        public void allActionComplete(byte[] resultData) {
            picture = resultData;
        }

        @Override
        public void stopByError(int errCode) {
            errorCode = errCode;
        }
    }

    private ActivityController<Host> controller;
    private Host host;
    private LiveFragment fragment;
    private LivePresenter presenter;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This leaves JYManager in the state a passing initialize would leave it. Both instance
        // and isInited are set by hand.
        JYManager.initialize(app, LiveActivity.LICENSE);
        JYManager.getInstance().instance = veldeViaVVSDK.getInstance().createInstance();
        JYManager.getInstance().isInited = true;
        // The camera permission and a camera with id "1" let the camera fragment open.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getSystemService(CameraManager.class))
                .addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics());
    }

    private void start(LiveFragment f) throws InterruptedException {
        fragment = f;
        // setup() brings the host to resumed before the fragment is added.
        controller = Robolectric.buildActivity(Host.class).setup();
        host = controller.get();
        // The callback is set before the fragment is attached, so every result reaches host.
        f.setCallback(host);
        // commitNow runs the transaction at once, so the camera fragment can be looked up on the
        // next line.
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, f).commitNow();
        Camera2Fragment camera = (Camera2Fragment) f.getChildFragmentManager().findFragmentById(R.id.container);
        presenter = (LivePresenter) camera.presenter;
        // Every test begins with step 0 running.
        awaitStep(0);
    }

    private static LiveFragment easy(ActionType... types) {
        Action[] actions = new Action[types.length];
        for (int i = 0; i < types.length; i++) {
            actions[i] = new Action(types[i], ActionDifficult.EASY);
        }
        // Voice is off so no media player is needed. The first test turns it back on and gives
        // MediaPlayer a media info.
        return LiveFragment.newInstance(actions).setOpenVoice(false);
    }

    private static void pump() {
        // The main looper is paused, so its time advances only through idleFor, by 20 ms per pump.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // This allows up to 1500 rounds of 20 ms looper time, about 30 s. The 2 ms real sleep
        // gives worker threads time to run.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            pump();
            Thread.sleep(2);
        }
        assertTrue(condition.getAsBoolean());
        // One more pump lets any work posted by the change run before the test goes on.
        pump();
    }

    private void awaitStep(int index) throws InterruptedException {
        await(() -> {
            ActionTask task = presenter.actionTask;
            // The task must also be inAction, not just positioned on the index.
            return task != null && task.index == index && task.inAction;
        });
    }

    /** Feeds one frame the way the camera thread does, off the main thread, and waits for it. */
    private void push(Bitmap frame) throws InterruptedException {
        // updatePreview runs off the main thread, as on the camera thread. Anything it posts to
        // the main looper only runs while pumped, hence the join(2) loop.
        Thread t = new Thread(() -> presenter.updatePreview(frame));
        t.start();
        while (t.isAlive()) {
            pump();
            t.join(2);
        }
        pump();
    }

    /** A front face of the given width; features move by (dx, dy); eyes closed or mouth open. */
    private static Bitmap face(int fw, boolean eyesOpen, boolean mouthOpen, int dx, int dy) {
        // The face is 13:10 tall to wide. For fw 192: fh = 249, cy = 320, top = 320 - 124 = 196.
        int fh = fw * 13 / 10, cx = W / 2, cy = H / 2, top = cy - fh / 2;
        int[] px = new int[W * H];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int c = in(x, y, cx, cy, fw / 2, fh / 2) ? SKIN : BG;
                // Only the eyes and mouth move by dx, dy; the face outline stays centred.
                int fx = cx + dx, fy = top + dy;
                // The eyes are 24x12 ellipses, 34 px either side of centre and 100 px below top.
                // Leaving them out reads as closed eyes.
                if (eyesOpen && (in(x, y, fx - 34, fy + 100, 12, 6) || in(x, y, fx + 34, fy + 100, 12, 6))) {
                    c = DARK;
                }
                // An open mouth is a 48x44 ellipse 192 px below top. A closed mouth is a 29x3 px
                // line.
                if (mouthOpen ? in(x, y, fx, fy + 192, 24, 22)
                        : Math.abs(x - fx) < 15 && Math.abs(y - fy - 192) < 2) {
                    c = DARK;
                }
                px[y * W + x] = c;
            }
        }
        return Bitmap.createBitmap(px, W, H, Bitmap.Config.ARGB_8888);
    }

    private static Bitmap face() {
        return face(192, true, false, 0, 0);
    }

    private static boolean in(int x, int y, int cx, int cy, int ax, int ay) {
        // A point is inside the ellipse with semi-axes ax, ay centred on (cx, cy) when (dx/ax)^2 +
        // (dy/ay)^2 <= 1.
        double ex = (x - cx) / (double) ax, ey = (y - cy) / (double) ay;
        return ex * ex + ey * ey <= 1;
    }

    private String error() {
        return ((TextView) fragment.requireView().findViewById(R.id.txt_error)).getText().toString();
    }

    @Test
    public void eachActionPassesAndThePictureComesBackAsJpeg() throws Exception {
        // Each prompt reports a 300 ms duration and no preparation delay, so voice prompts end
        // quickly.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
        start(easy(ActionType.EYE, ActionType.MOUTH, ActionType.NOD, ActionType.SHAKE).setOpenVoice(true));
        // Each step gets a neutral frame and then the action frame.
        push(face());
        push(face(192, false, false, 0, 0));
        awaitStep(1);
        push(face());
        push(face(192, true, true, 0, 0));
        awaitStep(2);
        push(face());
        // A nod is the features moved 40 px down.
        push(face(192, true, false, 0, 40));
        awaitStep(3);
        // A shake is the features moved 40 px left, then 20 px right.
        push(face(192, true, false, -40, 0));
        push(face(192, true, false, 20, 0));
        await(() -> host.picture != null);

        byte[] jpg = host.picture;
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, jpg[0]);
        assertEquals((byte) 0xD8, jpg[1]);
        Bitmap decoded = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
        assertEquals(W, decoded.getWidth());
        assertEquals(H, decoded.getHeight());
        assertEquals("检测完成", ((TextView) fragment.requireView().findViewById(R.id.txt_second)).getText().toString());

        // LiveActivity returns result code 1 with the picture in the "data" extra.
        LiveActivity activity = Robolectric.buildActivity(LiveActivity.class).create().get();
        activity.allActionComplete(jpg);
        assertEquals(1, shadowOf(activity).getResultCode());
        assertArrayEquals(jpg, shadowOf(activity).getResultIntent().getByteArrayExtra("data"));
    }

    @Test
    public void badFacesGiveWarnings() throws Exception {
        start(easy(ActionType.EYE));
        // An all-zero bitmap holds no face. The message carries the text for code -5004.
        push(Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888));
        assertEquals("人脸不达标：" + LiveExecption.getMessageByCode(-5004), error());
        // Width 110 is too small and 280 too large; face() uses 192, which passes.
        push(face(110, true, false, 0, 0));
        assertEquals("人脸不达标：人脸过小", error());
        push(face(280, true, false, 0, 0));
        assertEquals("人脸不达标：人脸过大", error());
        // Warnings alone leave no error code, and the step is still running.
        assertEquals(0, host.errorCode);
        assertTrue(presenter.actionTask.inAction);
    }

    @Test
    public void wrongActionStopsWhenAsked() throws Exception {
        // With HARD and stop-when-wrong, opening the mouth during the eye step ends with
        // ERROR_ILLEGALACTION.
        start(LiveFragment.newInstance(new Action(ActionType.EYE, ActionDifficult.HARD))
                .setStopWhenWrong(true).setOpenVoice(false));
        push(face());
        push(face(192, true, true, 0, 0));
        await(() -> host.errorCode != 0);
        assertEquals(LiveExecption.ERROR_ILLEGALACTION, host.errorCode);
        assertTrue(error().startsWith("异常停止:wrong action"));
    }

    @Test
    public void stepTimesOut() throws Exception {
        start(easy(ActionType.NOD).setTimeOutSecond(1));
        // 1100 ms of looper time passes the 1 s step limit with no frame sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        await(() -> host.errorCode != 0);
        assertEquals(LiveExecption.ERROR_TIMEOUT, host.errorCode);
        assertEquals("异常停止:Step Timeout活体检测动作超时", error());
    }

    @Test
    public void helpStopsDetectionShowsCurrentActionAndRestarts() throws Exception {
        start(easy(ActionType.EYE, ActionType.MOUTH));
        push(face());
        push(face(192, false, false, 0, 0));
        awaitStep(1);
        ActionTask before = presenter.actionTask;

        // Help stops detection and interrupts the task. The dialog shows the current step, here
        // step 1, the mouth.
        fragment.requireView().findViewById(R.id.img_help).performClick();
        pump();
        assertFalse(presenter.started);
        assertTrue(before.interrupted);
        HelpFragment help = (HelpFragment) fragment.getChildFragmentManager().findFragmentByTag("dialog");
        AlertDialog dialog = (AlertDialog) help.getDialog();
        assertEquals("请张张嘴", shadowOf(dialog).getTitle().toString());
        MouthView view = (MouthView) shadowOf(dialog).getView();
        assertTrue(((AnimationDrawable) view.getBackground()).isRunning());

        // Confirming restarts from step 0 with a new task; it does not resume step 1.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitStep(0);
        assertNotSame(before, presenter.actionTask);
        assertTrue(fragment.requireView().findViewById(R.id.img_help).isEnabled());
        assertNotNull(presenter.actionTask);
    }

    @Test
    public void detectionRestartsWhenTheScreenComesBack() throws Exception {
        start(easy(ActionType.EYE, ActionType.MOUTH));
        ActionTask before = presenter.actionTask;
        // Stopping the screen stops detection, and coming back starts a new task at step 0.
        controller.pause().stop();
        assertFalse(presenter.started);
        controller.restart().resume();
        awaitStep(0);
        assertNotSame(before, presenter.actionTask);

        // Left with the help dialog open: detection waits for the dialog to close.
        fragment.requireView().findViewById(R.id.img_help).performClick();
        pump();
        controller.pause().stop();
        controller.restart().resume();
        // This waits for the camera rather than a step, because no step starts while the dialog is
        // open.
        await(() -> presenter.isCameraOpened);
        assertFalse(presenter.started);
        HelpFragment help = (HelpFragment) fragment.getChildFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) help.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitStep(0);
    }

    @Test
    public void facesTurnedEitherWayFailTheAngleChecks() {
        // The cache holds one earlier frame for the verifiers.
        LinkedList<FrameInfo> cache = new LinkedList<>();
        cache.add(new FrameInfo());
        Verification[] verifiers = {new EyeClose(ActionDifficult.EASY), new HeadNod(ActionDifficult.EASY),
                new HeadShake(ActionDifficult.EASY), new MouthOpen(ActionDifficult.EASY)};
        for (Verification verification : verifiers) {
            FrameInfo frame = new FrameInfo();
            // A roll of -40 fails every verifier with -10603, and the frame is not kept as a
            // quality frame.
            frame.values[FrameInfo.ROLL] = -40;
            assertEquals(-10603, verification.featureVerify(ActionDifficult.EASY, cache, frame));
            assertFalse(verification.saveInfoQuality(frame));
        }
        FrameInfo frame = new FrameInfo();
        // Yaw and pitch of -40 fail the same way; these two are checked on MouthOpen only.
        frame.values[FrameInfo.YAW] = -40;
        assertEquals(-10603, new MouthOpen(ActionDifficult.EASY).featureVerify(ActionDifficult.EASY, cache, frame));
        frame.values[FrameInfo.YAW] = 0;
        frame.values[FrameInfo.PITCH] = -40;
        assertEquals(-10603, new MouthOpen(ActionDifficult.EASY).featureVerify(ActionDifficult.EASY, cache, frame));
    }
}
