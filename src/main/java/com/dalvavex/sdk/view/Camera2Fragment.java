/*
 * Opens the camera on a background thread that lives from one resume to the next pause, and shows
 * its preview in the TextureView the presenter supplies. Scaled copies of the shown frames go back
 * to the presenter. Preview needs both an opened device (stateCallback.onOpened) and an available
 * surface (onSurfaceTextureAvailable). Each path calls startPreview, and whichever call finds both
 * ready first creates the capture session; later calls return. cameraDevice and session are shared
 * between threads and read or written under the fragment's monitor. The presenter is initialised
 * in onCreateView, told when the camera opens and closes, and released in onDestroy.
 */
package com.dalvavex.sdk.view;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dalvavex.sdk.CameraType;
import com.dalvavex.sdk.IPresenter;
import com.veldevia.so.Log;

import java.util.Collections;

/**
 * Camera2 preview in the presenter's TextureView. Drives every IPresenter call; frames go to the
 * presenter on a background thread, one at a time.
 */
public class Camera2Fragment extends Fragment implements TextureView.SurfaceTextureListener {
    private static final String TAG = "Camera2Fragment";
    /**
     * Set only by newInstance; every lifecycle method dereferences it, so it must be set before
     * onCreateView.
     */
    IPresenter presenter;
    /**
     * Read only in onResume, so a change takes effect the next time the camera opens.
     */
    private CameraType cameraType = CameraType.FONT;
    private TextureView textureView;
    /**
     * Created in onResume and nulled in onPause; onFrame and onSurfaceTextureAvailable treat null
     * as paused and post nothing.
     */
    private HandlerThread bgThread;
    private Handler bgHandler;
    private CameraDevice cameraDevice;
    private CameraCaptureSession session;
    /**
     * Volatile because onSurfaceTextureUpdated sets it on the UI thread and the posted frame
     * clears it on the camera thread.
     */
    private volatile boolean busy;

    public static Camera2Fragment newInstance(IPresenter presenter) {
        Camera2Fragment fragment = new Camera2Fragment();
        fragment.presenter = presenter;
        return fragment;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        presenter.init(requireContext());
        // The cast requires the presenter's view to be a TextureView; any other view throws
        // ClassCastException here.
        textureView = (TextureView) presenter.getView(inflater, container, savedInstanceState);
        textureView.setSurfaceTextureListener(this);
        return textureView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts with frames accepted, whatever state the last pause left the flag in.
        busy = false;
        // A new thread is built on every resume because onPause quits the previous one, and a quit
        // Looper can't run again.
        bgThread = new HandlerThread("camera");
        bgThread.start();
        bgHandler = new Handler(bgThread.getLooper());
        // Without the permission the thread still runs, but no camera opens, so there is no
        // preview, no frames and no onCameraOpened.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        CameraManager manager = (CameraManager) requireContext().getSystemService(Context.CAMERA_SERVICE);
        try {
            manager.openCamera(cameraType.getCamera2Id(), stateCallback, bgHandler);
        } catch (CameraAccessException | IllegalArgumentException | SecurityException e) {
            Log.e(TAG, "openCamera: " + e);
        }
    }

    @Override
    public void onPause() {
        closeCamera();
        // quitSafely lets messages already due finish before the thread stops; the camera is
        // closed first.
        bgThread.quitSafely();
        bgThread = null;
        bgHandler = null;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        presenter.release();
        super.onDestroy();
    }

    /**
     * Closes the session before the device. onCameraClosed fires only when a device was open, so a
     * second call (for example, onDisconnected followed by onPause) notifies nothing.
     */
    private synchronized void closeCamera() {
        if (session != null) {
            session.close();
            session = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
            presenter.onCameraClosed();
        }
    }

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            synchronized (Camera2Fragment.this) {
                cameraDevice = camera;
            }
            presenter.onCameraOpened();
            // If the surface isn't ready yet, this returns, and onSurfaceTextureAvailable starts
            // the preview later.
            startPreview();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            closeCamera();
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            Log.e(TAG, "camera error " + error);
            closeCamera();
        }
    };

    /**
     * The guard makes the call idempotent: it proceeds only with an open device, an existing
     * surface texture and no session yet.
     */
    private synchronized void startPreview() {
        SurfaceTexture st = textureView == null ? null : textureView.getSurfaceTexture();
        if (cameraDevice == null || st == null || session != null) {
            return;
        }
        try {
            // The output buffer is fixed at 640x480 whatever the view size;
            // onSurfaceTextureUpdated reads frames back scaled to 480x640.
            st.setDefaultBufferSize(640, 480);
            final Surface surface = new Surface(st);
            // The device is captured here so the callback can tell whether the camera was closed
            // or replaced before configuration finished.
            final CameraDevice device = cameraDevice;
            device.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession s) {
                    synchronized (Camera2Fragment.this) {
                        // The device was closed or replaced meanwhile, so this session is not
                        // stored.
                        if (cameraDevice != device) {
                            return;
                        }
                        session = s;
                        try {
                            CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                            builder.addTarget(surface);
                            s.setRepeatingRequest(builder.build(), null, bgHandler);
                        } catch (CameraAccessException | IllegalStateException e) {
                            Log.e(TAG, "preview: " + e);
                        }
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession s) {
                    // session stays null, so a later startPreview call tries again.
                    Log.e(TAG, "session configure failed");
                }
            }, bgHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e(TAG, "createCaptureSession: " + e);
        }
    }

    /**
     * Hands one frame to the presenter on the camera thread; dropped while another is in flight.
     */
    public void onFrame(final Bitmap bitmap) {
        // A local copy, so onPause nulling bgHandler between the check and the post can't cause a
        // NullPointerException.
        Handler handler = bgHandler;
        if (busy || bitmap == null || handler == null) {
            return;
        }
        busy = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    presenter.updatePreview(bitmap);
                } finally {
                    // Cleared in finally, so an exception from updatePreview doesn't block every
                    // later frame.
                    busy = false;
                }
            }
        });
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
        // A surface that arrives while paused is picked up by onOpened after the next resume.
        if (bgHandler != null) {
            bgHandler.post(new Runnable() {
                @Override
                public void run() {
                    // This runs on the camera thread, the same thread that delivers the device and
                    // session callbacks.
                    startPreview();
                }
            });
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
        // The bitmap isn't grabbed while a frame is in flight, since onFrame would drop it anyway.
        if (!busy) {
            onFrame(textureView.getBitmap(480, 640));
        }
    }
}
