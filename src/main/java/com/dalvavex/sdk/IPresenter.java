/*
 * Declares what a presenter must do: build its view from an inflater, a container and saved state,
 * take preview bitmaps, react when the camera opens or closes, and release its resources.
 */
package com.dalvavex.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface IPresenter {
    void init(Context context);
    View getView(LayoutInflater inflater,
                                      ViewGroup container,
                                      Bundle savedInstanceState);
    void updatePreview(Bitmap bitmap);

    /**
     * 当相机成功打开时回调
     */
    void onCameraOpened();

    /**
     * 当相机关闭时回调
     */
    void onCameraClosed();

    /**
     * 释放资源
     */
    void release();
}
