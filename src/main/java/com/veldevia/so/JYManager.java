/*
 * Wraps an SDK singleton, obtained from veldeViaVVSDK.getInstance(), behind one process-wide
 * manager that must be created with initialize before getInstance is used. init checks the package
 * name, signing SHA1 and license through the SDK. It then loads five model files from the app
 * assets and creates an instance handle; isInited becomes true only when that handle is
 * non-negative. Every SDK call except getSOVersion holds the shared mLock, so these calls are
 * serialized against init and release. getFrameValue, pushData and release pass the stored handle,
 * so they rely on a successful init.
 */
package com.veldevia.so;

import android.content.Context;

import com.dalvavex.sdk.live.enums.ActionType;
import com.dalvavex.sdk.utils.AppInfoUtils;
import com.veldevia.so.struct.BitmapInfo;
import com.veldevia.so.struct.BufParam;
import com.veldevia.so.struct.ValueMap;
import com.veldevia.so.struct.jyDataParam;
import com.veldevia.so.struct.jyVersionParam;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class JYManager {
    public static final String TAG = "JYManager";
    public final int MODEL_TYPE_DT = 1;
    public static final Object mLock = new Object();
    public static final String SDK_VERSION = "1.5.2";
    /**
     * Handle returned by createInstance; a negative value means creation failed.
     */
    public int instance; //实例句柄
    public Context context;
    public String license;
    public ArrayList<byte[]> photos;
    public boolean isInited;
    /**
     * 获取单例
     */
    public static final JYManager getInstance() {
        // The manager is not created lazily because its constructor needs a Context and a license.
        if (jyManager == null) {
            throw new IllegalStateException("未执行 JYManager.initialize方法");
        }
        return jyManager;
    }

    public static JYManager jyManager;

    public static void initialize(Context context, String license) {
        // Each call replaces the stored manager with a new one whose isInited is false, so init
        // must be run again on it.
        jyManager = new JYManager(context, license);
    }

    /**
     * 初始化
     */
    public JYManager(Context context, String license) {
        this.context = context;
        this.license = license;
        photos = new ArrayList<>();
    }

    /**
     * The SDK singleton is looked up on every call rather than stored in a field.
     */
    private veldeViaVVSDK instance() {
        return veldeViaVVSDK.getInstance();
    }

    public String getSDKVersion() {
        return SDK_VERSION;
    }

    public String getSOVersion() {
        // Returns null before a successful init, and also whenever getVersion returns non-zero.
        if (!isInited) {
            return null;
        }
        jyVersionParam version = new jyVersionParam();
        if (instance().getVersion(version) == 0) {
            return version.getVersion();
        }
        return null;
    }

    /**
     * 验证包名SHA1值及授权码
     *
     * @return true：成功，false：失败
     */
    private boolean virefyLicense() {
        // Clearing first means values from an earlier init attempt do not carry over. The package
        // name and SHA1 are both set under key 0 and the license under key 100, and a zero result
        // from package_virefy counts as success.
        instance().package_clear();
        instance().package_setValue(0, context.getPackageName().getBytes());
        instance().package_setValue(0, AppInfoUtils.getSingInfo(context, context.getPackageName(), "SHA1").getBytes());
        instance().package_setValue(100, this.license.getBytes());
        int nRt = instance().package_virefy(new BufParam());
        return nRt == 0;
    }

    /**
     * 初始化
     *
     * @return true：成功，false：失败
     */
    public boolean init() {
        synchronized (mLock) {
            try {
                if (!virefyLicense()) {
                    // This exception is not an IOException, so it escapes init to the caller
                    // instead of becoming a false return.
                    throw new IllegalStateException("未获得授权");
                }
                //DT
                InputStream stream = context.getAssets().open("jyDT_HalfFloatModel.dat");
                // The size reported by available() is used as the buffer length for the whole
                // asset.
                byte[] dt_module = new byte[stream.available()];
                stream.read(dt_module);
                stream.close();
                instance().pushModel(MODEL_TYPE_DT, dt_module);

                //眨眼 ActionType.EYE.getValue()
                stream = context.getAssets().open("jyEyeClose_HalfFloatModel.dat");
                byte[] eye_module = new byte[stream.available()];
                stream.read(eye_module);
                stream.close();
                // A negative result aborts init with false before createInstance runs, leaving
                // isInited unchanged.
                if (instance().pushModel(ActionType.EYE.getValue(), eye_module) < 0) {
                    return false;
                }

                //点头
                stream = context.getAssets().open("jyHeadNod_HalfFloatModel.dat");
                byte[] head_nod = new byte[stream.available()];
                stream.read(head_nod);
                stream.close();
                if (instance().pushModel(ActionType.NOD.getValue(), head_nod) < 0) {
                    return false;
                }

                //摇头
                stream = context.getAssets().open("jyHeadShake_HalfFloatModel.dat");
                byte[] head_shake = new byte[stream.available()];
                stream.read(head_shake);
                stream.close();
                if (instance().pushModel(ActionType.SHAKE.getValue(), head_shake) < 0) {
                    return false;
                }

                //张嘴
                stream = context.getAssets().open("jyOpenMouth_HalfFloatModel.dat");
                byte[] mouth_open = new byte[stream.available()];
                stream.read(mouth_open);
                stream.close();
                if (instance().pushModel(ActionType.MOUTH.getValue(), mouth_open) < 0) {
                    return false;
                }

                instance = instance().createInstance();
                // init still returns true when the handle is negative, so only isInited tells
                // callers whether an instance exists.
                isInited = instance >= 0;
            } catch (IOException e) {
                // A missing asset or a failed read makes init return false.
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }

    /**
     * SDK是否被成功初始化
     *
     * @return true：已初始化，false：未初始化
     */
    public boolean isInited() {
        return isInited;
    }

    /**
     * 释放SDK
     */
    public void release() {
        synchronized (mLock) {
            // releaseInstance runs only while initialized, and the flag is cleared either way, so
            // a second release call skips the SDK.
            if (isInited) {
                instance().releaseInstance(instance);
            }
            isInited = false;
        }
    }

    /**
     * 清除之前所有上传到SDK的图片数据
     */
    public int clearAllCaptureImg() {
        synchronized (mLock) {
            return instance().clearAllCaptureImg();
        }
    }

    /**
     * 上传一帧图片数据
     *
     * @param bitmapInfo 图像数据
     */
    public int pushCaptureImg(BitmapInfo bitmapInfo) {
        synchronized (mLock) {
            // Unlike pushData, this call does not pass the instance handle, only the RGB data with
            // its width and height.
            return instance().pushCaptureImg(bitmapInfo.getRgb(), bitmapInfo.getWidth(), bitmapInfo.getHeight());
        }
    }

    /**
     * 从SDK获取详细的分析结果
     */
    public int getFrameValue(ValueMap valueMap) {
        synchronized (mLock) {
            return instance().getFrameValue(instance, valueMap);
        }
    }

    /**
     * 从SDK获取图片数据
     */
    public int getPicDataArray(jyDataParam dataParam) {
        synchronized (mLock) {
            return instance().getPicDataArray(dataParam);
        }
    }

    public ArrayList<byte[]> getPhotos() {
        // Returns the list itself, not a copy, so changes made by one caller are seen by all later
        // callers.
        return photos;
    }

    public int pushData(int type, final BitmapInfo bitmapInfo) {
        synchronized (mLock) {
            // The type is forwarded unchanged, together with the instance handle and the frame's
            // RGB data and size.
            return instance().pushData(instance, type, bitmapInfo.getRgb(), bitmapInfo.getWidth(), bitmapInfo.getHeight());
        }
    }
}
