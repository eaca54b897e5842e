/*
 * Robolectric tests for the liveness LiveActivity and two of its custom views. In the test
 * environment the licence check in onCreate is refused. Tests that need the screens therefore
 * write a passing init's state straight into the JYManager singleton after create, then place the
 * TipFragment by hand. Recreation is simulated by saving state from one controller and creating a
 * new activity from that Bundle. The view tests advance the main looper's clock to check the
 * progress ring animation and the countdown.
 */
package com.dalvavex.sdk.live.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.dalvavex.sdk.live.widget.fragment.LiveFragment;
import com.dalvavex.sdk.live.widget.fragment.TipFragment;
import com.dalvavex.sdk.live.widget.views.CountDownTextView;
import com.dalvavex.sdk.live.widget.views.FaceFrameView;
import com.veldevia.so.JYManager;
import com.veldevia.so.veldeViaVVSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {

    @Test
    public void licenceIsRefusedAndTheActivityEndsWithoutAPicture() {
        // Creating the activity alone runs the licence check, which is refused here.
        LiveActivity activity = Robolectric.buildActivity(LiveActivity.class).create().get();
        assertTrue(activity.isFinishing());
        assertNotEquals(1, shadowOf(activity).getResultCode());
        // The latest toast must be the refusal text, and the manager must stay uninitialised.
        assertEquals("未获得授权", ShadowToast.getTextOfLatestToast());
        assertFalse(JYManager.getInstance().isInited());
    }

    @Test
    public void startOnTheTipScreenOpensDetection() {
        ActivityController<LiveActivity> controller = Robolectric.buildActivity(LiveActivity.class).create();
        LiveActivity activity = controller.get();
        // Behind the licence check: the state a passing init leaves, then the tip screen it shows.
        behindTheLicenceCheck();
        // commitNow applies the swap at once, so the tip screen's button exists before the
        // activity resumes.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, TipFragment.newInstance(activity)).commitNow();
        controller.start().resume();

        // Clicking start posts the switch, so the looper is idled before the LiveFragment is
        // checked.
        activity.findViewById(R.id.btn_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof LiveFragment);
        assertNotNull(activity.findViewById(R.id.face_frame));
    }

    /** The state a passing init leaves. */
    private static void behindTheLicenceCheck() {
        // Sets the two singleton fields directly, giving it an SDK instance and the inited flag.
        JYManager.getInstance().instance = veldeViaVVSDK.getInstance().createInstance();
        JYManager.getInstance().isInited = true;
    }

    /**
     * As after a rotation: the state is saved and a new activity is made from it. Its own init is
     * refused here, so it keeps the restored fragment instead of showing a new tip screen.
     */
    private static ActivityController<LiveActivity> recreate(ActivityController<LiveActivity> controller) {
        Bundle saved = new Bundle();
        // The lifecycle runs in the order a rotation uses, with state saved into the Bundle before
        // destroy.
        controller.pause().stop().saveInstanceState(saved).destroy();
        ActivityController<LiveActivity> next = Robolectric.buildActivity(LiveActivity.class).create(saved);
        behindTheLicenceCheck();
        return next.start().resume();
    }

    @Test
    public void tipAndDetectionScreensAreRecreated() {
        ActivityController<LiveActivity> controller = Robolectric.buildActivity(LiveActivity.class).create();
        behindTheLicenceCheck();
        controller.get().getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, TipFragment.newInstance(controller.get())).commitNow();
        // The first recreation starts from the tip screen, so the restored fragment must be a
        // TipFragment.
        controller = recreate(controller.start().resume());
        LiveActivity activity = controller.get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof TipFragment);

        // A new TipFragment built with the recreated activity replaces the restored one before
        // start is clicked.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, TipFragment.newInstance(activity)).commitNow();
        activity.findViewById(R.id.btn_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity = recreate(controller).get();
        // Idling after the recreation lets the restored LiveFragment finish its view setup before
        // its views are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof LiveFragment);
        assertNotNull(activity.findViewById(R.id.face_frame));
        assertNotNull(activity.findViewById(R.id.container));
    }

    @Test
    public void progressRingAnimatesOnFromWhereItIs() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FaceFrameView view = new FaceFrameView(activity);
        activity.setContentView(view);
        // The animation reaches 60 within 400 ms of looper time.
        view.setProgressWithAnimation(60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(60, view.getProgress());
        view.setProgressWithAnimation(80);
        // Right after the new target is set, the value is still 60, so the animation starts from
        // the current value, not from zero.
        assertEquals(60, view.getProgress());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(80, view.getProgress());
    }

    @Test
    public void countdownCountsDownToZero() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CountDownTextView view = new CountDownTextView(activity);
        activity.setContentView(view);
        view.startTime(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", view.getText().toString());
        // Each second of looper time lowers the text by one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("2", view.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five more seconds leave "0", so the count stops at zero instead of going negative.
        assertEquals("0", view.getText().toString());
        view.startTime(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Stopping after one second of a 5 count freezes the text at "4" through the next two
        // seconds.
        view.stopTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("4", view.getText().toString());
    }
}
