/*
 * Hosts the liveness flow in one container. After the SDK checks pass it shows the tip fragment.
 * When start is pressed it swaps in a LiveFragment with two randomly picked distinct actions. It
 * ends with setResult from the live callbacks. The camera permission request runs alongside the
 * tip, and a refusal closes the screen.
 */
package com.dalvavex.sdk.live.widget;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.dalvavex.sdk.CameraType;
import com.dalvavex.sdk.live.LiveManager;
import com.dalvavex.sdk.live.enums.ActionDifficult;
import com.dalvavex.sdk.live.enums.ActionType;
import com.dalvavex.sdk.live.widget.bean.Action;
import com.dalvavex.sdk.live.widget.fragment.LiveFragment;
import com.dalvavex.sdk.live.widget.fragment.TipFragment;
import com.veldevia.so.JYManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Liveness check screen: tip, then two random actions. Returns result code 1 with the final
 * picture (byte[] extra "data"); anything else means no picture.
 */
public class LiveActivity extends FragmentActivity implements TipFragment.TipCallback, LiveFragment.LiveCallback {
    /**
     * The licence the app holds: none.
     */
    public static final String LICENSE = "";
    /**
     * Equal to Activity.RESULT_FIRST_USER, so it cannot be mistaken for RESULT_OK (-1) or
     * RESULT_CANCELED (0).
     */
    public static final int RESULT_PICTURE = 1;
    private static final int REQUEST_CAMERA = 1;
    private static final int TIMEOUT_SECOND = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The engine is initialised with LICENSE before LiveManager.init; a false return or an
        // IllegalStateException both count as not authorised, shown as a toast before the screen
        // closes.
        JYManager.initialize(getApplicationContext(), LICENSE);
        boolean ok;
        try {
            ok = LiveManager.getInstance().init();
        } catch (IllegalStateException e) {
            ok = false;
        }
        if (!ok) {
            Toast.makeText(this, "未获得授权", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, TipFragment.newInstance(this)).commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grant array, as when the request is interrupted, counts as refusal.
        if (requestCode == REQUEST_CAMERA
                && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            finish();
        }
    }

    @Override
    public void onStartClicked() {
        // Shuffles every action type and takes the first two, so the two actions always differ;
        // this needs at least two ActionType values.
        List<ActionType> types = new ArrayList<>();
        Collections.addAll(types, ActionType.values());
        Collections.shuffle(types);
        // Both steps are EASY, with TIMEOUT_SECOND as the timeout, voice prompts on and the
        // CameraType.FONT camera.
        LiveFragment fragment = LiveFragment.newInstance(
                        new Action(types.get(0), ActionDifficult.EASY),
                        new Action(types.get(1), ActionDifficult.EASY))
                .setTimeOutSecond(TIMEOUT_SECOND)
                .setOpenVoice(true)
                .setCameraType(CameraType.FONT);
        fragment.setCallback(this);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    public void allActionComplete(byte[] resultData) {
        setResult(RESULT_PICTURE, new Intent().putExtra("data", resultData));
        finish();
    }

    @Override
    public void stopByError(int errCode) {
        // setResult and finish run on the UI thread whichever thread reports the error; the caller
        // gets RESULT_CANCELED and no picture.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
