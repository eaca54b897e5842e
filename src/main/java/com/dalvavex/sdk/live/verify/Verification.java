/*
 * Runs the shared per-frame checks for a liveness action and keeps a rolling cache of frames plus
 * two snapshot bitmaps. verify fills the single currentInfo object from LiveManager, then checks
 * face centering, face size and the averaged anti-attack score; any failure clears the cache. A
 * passing frame goes to the subclass's featureVerify once the cache holds a frame, and the
 * returned code decides whether the frame is cached or the cache is cleared.
 */
package com.dalvavex.sdk.live.verify;

import android.graphics.Rect;

import com.dalvavex.sdk.live.LiveManager;
import com.dalvavex.sdk.live.enums.ActionDifficult;
import com.veldevia.so.Log;
import com.veldevia.so.struct.BitmapInfo;
import com.veldevia.so.struct.FrameInfo;

import java.util.ArrayList;
import java.util.LinkedList;

public abstract class Verification {

    public static final String TAG = "Verify";

    // 检验标示
    public static final int VERIFY_PASS = 0;
    public static final int VERIFY_FAIL = -1;

    // 最大缓存帧数
    public final int cachMax;

    public final int DT_SCORE_EASY = 99000;
    public final int DT_SCORE_HARD = 99800;

    // 检验难度
    public final ActionDifficult difficult;
    // 连续帧信息队列
    public final LinkedList<FrameInfo> cachInfos;
    // 当前帧信息
    public final FrameInfo currentInfo;
    // 相对稳定的bitmap
    public int firstDtScore;
    /**
     * Holds at most two snapshots: slot 0 keeps the frame with the highest DT score so far, and
     * slot 1 keeps the most recent other qualifying frame.
     */
    public final ArrayList<BitmapInfo> saveInfos;

    //构造函数
    public Verification(ActionDifficult difficult, int cachMax) {
        this.difficult = difficult;
        this.cachInfos = new LinkedList<>();
        this.currentInfo = new FrameInfo();
        this.cachMax = cachMax;
        saveInfos = new ArrayList<>();
    }

    /**
     * 判断当前帧是否符合保存质量要求
     */
    public boolean saveInfoQuality(FrameInfo currentInfo) {

        // 水平倾斜小于SAVE_TOWARD
        if (Math.abs(currentInfo.getYaw()) < SAVE_TOWARD) {
            // 垂直倾斜小于SAVE_TOWARD
            if (Math.abs(currentInfo.getPitch()) < SAVE_TOWARD) {
                // 翻滚角度小于SAVE_TOWARD
                return Math.abs(currentInfo.getRoll()) < SAVE_TOWARD;
            }
        }
        return false;
    }

    /**
     * 各个动作特征检验方法,只检验动作特征
     */
    public abstract int featureVerify(final ActionDifficult difficult,
                                      final LinkedList<FrameInfo> cachInfos,
                                      final FrameInfo currentInfo);


    /**
     * 检验动作存在的方法,对外调用.
     * 所有不合格返回码小于0
     * 合格返回码大于等于0(分数)
     */
    public int verify(BitmapInfo bitmapInfo) {

        final int width = bitmapInfo.getWidth();
        final int height = bitmapInfo.getHeight();

        // 获取当前帧信息
        int frameResult = LiveManager.getInstance().getFrameValue(currentInfo);
        // Only -5003 counts as failure here; any other result goes on to the checks.
        if (frameResult == -5003) {
            Log.d(TAG, "getFrameValue fail");
            return VERIFY_FAIL;
        }
        final Rect faceRect = currentInfo.getFaceRect();
        int score;
        // 中心位置检验
        if ((score = faceCenter(faceRect, width, height)) != VERIFY_PASS) {
            Log.d(TAG, "faceCenter fail");

            // 清空缓存帧
            throwFrame();
            return score;
        }
        // 脸部size检验
        if ((score = checkSize(faceRect, width, height)) != VERIFY_PASS) {
            Log.d(TAG, "checkSize fail");

            // 清空缓存帧
            throwFrame();
            return score;
        }
        // 防攻击检验
        if (!dtPass()) {
            Log.d(TAG, "dtPass fail");
            // 清空缓存帧
            throwFrame();
            return VERIFY_FAIL;
        }
        // 特征检验
        if (cachInfos.isEmpty()) {
            // 无缓存帧时先保存当前帧
            saveFrame();
            // A frame arriving at an empty cache is stored only as a reference and scores
            // VERIFY_FAIL, because the feature checks need a previous frame.
            score = VERIFY_FAIL;
        } else {
            score = featureVerify(difficult, cachInfos, currentInfo);
            // 根据检验结果保存或清空缓存帧
            coverFrameInfo(score);
        }
        saveBitmapInfo(bitmapInfo);
        return score;
    }

    /**
     * 中心位置检验
     *
     * @param rect   脸部框Rect
     * @param width  图像宽度
     * @param height 图像高度
     */
    private int faceCenter(Rect rect, int width, int height) {
        final int Z = 3;
        // The face center must lie strictly within a third of the shorter image side of the image
        // center on both axes. For a 640x480 image the offset is 160, so x must be in (160, 480)
        // and y in (80, 400).
        if (rect.width() == 0 || rect.height() == 0) return -5004;
        int min = Math.min(width, height);
        int maxOffset = min / Z;
        int tx = rect.left + rect.width() / 2;
        int ty = rect.top + rect.height() / 2;
        int wx = width / 2;
        int hy = height / 2;

        if (tx > wx - maxOffset && tx < wx + maxOffset) {

            if (ty > hy - maxOffset && ty < hy + maxOffset) {

                return VERIFY_PASS;
            }
        }
        return -5004;
    }

    /**
     * 脸部size检验
     *
     * @param rect   脸部框Rect
     * @param width  图像宽度
     * @param height 图像高度
     */
    private int checkSize(Rect rect, int width, int height) {
        // Portrait frames compare face width to image width; other frames compare face height to
        // image height. A 120-pixel-wide face in a 480-wide portrait frame gives 0.25 and returns
        // -10601.
        if (width < height) {
            // 人脸比例小于FACE_MIN
            if ((rect.width() * 1.f / width) < FACE_MIN)
                return -10601;

            // 人脸比例大于FACE_MAX
            if ((rect.width() * 1.f / width) > FACE_MAX)
                return -10600;
        } else {

            if ((rect.height() * 1.f / height) < FACE_MIN)
                return -10601;
            if ((rect.height() * 1.f / height) > FACE_MAX)
                return -10600;
        }

        return VERIFY_PASS;
    }

    /**
     * 连续检验防攻击分数是否合格(当前帧分数和所有缓存帧分数平均以后是否合格)
     */
    private boolean dtPass() {

        int totalScore = currentInfo.getDTScore();
        for (FrameInfo info : cachInfos) {
            // 累积防攻击分数
            totalScore += info.getDTScore();
        }

        // Takes an integer average over the current frame and all cached frames. For example,
        // 99500, 98000 and 99900 average to 99133, which passes EASY but fails HARD.
        int avgScore = totalScore / (cachInfos.size() + 1);
        Log.d(TAG, "dtPass fail:" + avgScore);
        return avgScore >= getDTScore();
    }

    public int getDTScore() {
        switch (difficult) {
            case EASY:
                return DT_SCORE_EASY;
            case HARD:
                return DT_SCORE_HARD;
            default:
                return 0;
        }
    }

    /**
     * 保存当前帧到缓存,已满就去掉最旧的
     */
    public void saveFrame() {
        // A new FrameInfo is stored because getFrameValue refills currentInfo on every verify
        // call.
        FrameInfo info = new FrameInfo();
        info.copy(currentInfo);
        //左侧移除右侧填充
        if (cachInfos.size() == cachMax) {
            cachInfos.removeFirst();
        }
        cachInfos.add(info);
    }

    public void throwFrame() {
        cachInfos.clear();
    }

    /**
     * 根据feature verify结果更新缓存:
     * 返回码小于-1则清空所有缓存帧, 否则保存当前帧
     */
    private void coverFrameInfo(int score) {
        // Codes below -1, such as -10603, clear the cache, while VERIFY_FAIL (-1) and any score of
        // 0 or more keep the current frame.
        if (score < VERIFY_PASS - 1) {
            throwFrame();
        } else {
            saveFrame();
        }
    }

    public final int SAVE_TOWARD = 15;

    public final double FACE_MAX = 0.5;
    public final double FACE_MIN = 0.3f;

    private void saveBitmapInfo(BitmapInfo bitmapInfo) {
        // The first two frames are stored unconditionally, and the first sets firstDtScore. After
        // that, a frame passing saveInfoQuality replaces slot 0 and raises firstDtScore when its
        // DT score is higher; otherwise it replaces slot 1.
        if (saveInfos.size() < 2) {
            if (saveInfos.isEmpty()) {
                firstDtScore = currentInfo.getDTScore();
            }
            saveInfos.add(bitmapInfo);
        } else if (saveInfoQuality(currentInfo)) {
            if (currentInfo.getDTScore() > firstDtScore) {
                saveInfos.set(0, bitmapInfo);
                firstDtScore = currentInfo.getDTScore();
            } else {
                saveInfos.set(1, bitmapInfo);
            }
        }
    }

    public ArrayList<BitmapInfo> getSaveInfos(){
        // Returns the internal list itself, so callers see later replacements.
        return saveInfos;
    }
}
