/*
 * Names the two cameras by an int code and maps each to a Camera2 id string: code 0 gives "1", any
 * other code gives "0".
 */
package com.dalvavex.sdk;

public enum CameraType {
    /**
     * 前置摄像头
     */
    FONT(0),
    /**
     * 后置摄像头
     */
    BACKGROUND(1);
    public final int value;

    CameraType(int value) {
        this.value = value;
    }

    public String getCamera2Id() {
        if (value == 0) {
            return "1";
        } else {
            return "0";
        }
    }
}
