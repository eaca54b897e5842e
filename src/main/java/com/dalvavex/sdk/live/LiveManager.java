/*
 * Wraps the JYManager engine singleton for liveness detection behind one shared instance. init
 * starts the engine only when it is not already initialized. Each data call forwards to the engine
 * only while it is initialized, and otherwise returns -5003 without touching it. Callers get the
 * instance from getInstance, call init, push frames or capture images and read values back, then
 * call release.
 */
package com.dalvavex.sdk.live;

import com.veldevia.so.JYManager;
import com.veldevia.so.struct.BitmapInfo;
import com.veldevia.so.struct.ValueMap;
import com.veldevia.so.struct.jyDataParam;

/**
 * 活体检测接口管理类
 */
public final class LiveManager {

    public static LiveManager liveManager;

    /**
     * Creates the instance on the first call; every later call returns the same object from the
     * public static field.
     */
    public static LiveManager getInstance() {
        if (liveManager == null) {
            liveManager = new LiveManager();
        }
        return liveManager;
    }



    /**
     * 初始化活体检测引擎，已初始化时直接返回 true
     */
    public boolean init(){
            // A second init call does not reinitialize a running engine and simply reports
            // success.
            if (!JYManager.getInstance().isInited()) {
                return JYManager.getInstance().init();
            }
            return true;
    }

    public int pushData(int typeValue,BitmapInfo bitmapInfo){
        if (JYManager.getInstance().isInited()) {
            return JYManager.getInstance().pushData(typeValue,bitmapInfo);
        }
        // Every forwarding method returns this same code when the engine is not initialized.
        return -5003;
    }

    public int getFrameValue(ValueMap valueMap) {
        if (JYManager.getInstance().isInited()) {
            return JYManager.getInstance().getFrameValue(valueMap);
        }
        return -5003;
    }

    public int getPicData(jyDataParam jyDataParam) {
        if (JYManager.getInstance().isInited()) {
            return JYManager.getInstance().getPicDataArray(jyDataParam);
        }
        return -5003;
    }


    public int pushCaptureImg(BitmapInfo bitmapInfo) {
        if (JYManager.getInstance().isInited()) {
            return JYManager.getInstance().pushCaptureImg(bitmapInfo);
        }
        return -5003;
    }

    public int clearAllCaptureImg(){
        if (JYManager.getInstance().isInited()) {
            return JYManager.getInstance().clearAllCaptureImg();
        }
        return -5003;
    }

    public void release(){
        // The capture images are cleared before the engine is released; that call is not guarded
        // by isInited.
        JYManager.getInstance().clearAllCaptureImg();
        JYManager.getInstance().release();
    }


}
