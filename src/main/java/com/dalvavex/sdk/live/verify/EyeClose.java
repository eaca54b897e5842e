/*
 * Scores an eye-closing action by comparing the eye value of the newest frame with each frame
 * already kept. featureVerify first requires small absolute head angles, giving -10603 otherwise.
 * It then requires the face to hold its size, centre and angles relative to the last kept frame,
 * giving -1 otherwise, and only then computes a score. The score is the largest change against any
 * kept frame, so one strongly different earlier frame is enough.
 */
package com.dalvavex.sdk.live.verify;

import android.graphics.Rect;

import com.dalvavex.sdk.live.enums.ActionDifficult;
import com.veldevia.so.Log;
import com.veldevia.so.struct.FrameInfo;

import java.util.LinkedList;

/**
 * 闭眼动作
 */
public class EyeClose extends Verification {

    public static final String TAG = "EyeClose";
    // 尺寸对比
    // 尺寸变化范围
    public final float RANGE_SIZE = 0.3f;
    // 位置移动范围
    public final int RANGE_LOCATION_EASY = 10;
    public final int RANGE_LOCATION_HARD = 5;
    // 偏转角度范围
    public final int RANGE_TOWARDS = 15;

    public EyeClose(ActionDifficult difficult) {
        super(difficult, 5);
    }

    @Override
    public int featureVerify(ActionDifficult difficult, LinkedList<FrameInfo> features, FrameInfo frameInfo) {
        // 角度超出范围
        if (!toward(frameInfo)) return -10603;
        // getLast on an empty LinkedList throws NoSuchElementException, so at least one frame must
        // already be kept when the angle gate passes.
        Rect lastFace = features.getLast().getFaceRect();
        Rect currentFace = frameInfo.getFaceRect();
        // 校验是否在同一个范围
        if (!(sizeCompare(lastFace, currentFace)
                && locationCompare(difficult, lastFace, currentFace)
                && towardCompare(features.getLast(), frameInfo))) {
            return -1;
        }
        return getEyeCloseScore(features, frameInfo);
    }

    private int getEyeCloseScore(LinkedList<FrameInfo> features, FrameInfo frameInfo) {
        int score = 0;
        int currentScore = frameInfo.getEyeClose();
        for (int i = 0, size = features.size(); i < size; i++) {
            // Worked example: eye values of 60000 now and 10000 in a kept frame give 50000 / 100 =
            // 500, rounded to 500, then integer-divided to a frame score of 50. A difference of at
            // least 99950 is needed to reach 100.
            float change = Math.abs(currentScore - features.get(i).getEyeClose()) / 100f;
            int frameScore = Math.round(change) / 10;
            if (frameScore > score) {
                score = frameScore;
            }
        }
        Log.d(TAG, "当前帧分数：" + currentScore);
        return score;
    }

    @Override
    public boolean saveInfoQuality(FrameInfo frameInfo) {
        // Only a frame whose eye value is exactly 0 passes, on top of the base checks.
        return super.saveInfoQuality(frameInfo) && frameInfo.getEyeClose() == 0;
    }

    /**
     * 尺寸范围,该动作允许尺寸在此范围内变化
     */
    private float getSizeRange() {
        return RANGE_SIZE;
    }

    /**
     * 当前质检范围,该动作允许在此范围浮动
     */
    private int getLocationRange(ActionDifficult difficult) {
        switch (difficult) {
            case EASY:
                return RANGE_LOCATION_EASY;
            case HARD:
                return RANGE_LOCATION_HARD;
        }
        // Any difficulty other than EASY or HARD gives 0, and since no offset is below 0,
        // locationCompare then always fails.
        return 0;
    }

    /**
     * 角度范围,该动作允许偏转角度在此范围内
     */
    private int getTowardsRange() {
        return RANGE_TOWARDS;
    }

    /*
    检测坐标位置是否在对应的位置
     */
    private boolean locationCompare(ActionDifficult type, Rect lastFace, Rect currentFace) {
        // 坐标偏差
        int rangeLocation = getLocationRange(type);
        // 坐标偏差正确
        if (Math.abs((lastFace.left + lastFace.width() / 2) - (currentFace.left + (currentFace.width() / 2))) < rangeLocation
                && Math.abs((lastFace.top + lastFace.height() / 2) - ((currentFace.top + currentFace.height() / 2))) < rangeLocation) {
            return true;
        }
        Log.d(TAG, "locationCompare fail: 中心X偏移" + Math.abs((lastFace.left + lastFace.width() / 2) - (currentFace.left + (currentFace.width() / 2))) + " | 中心Y偏移" + Math.abs((lastFace.top + lastFace.height() / 2) - ((currentFace.top + currentFace.height() / 2))));
        return false;
    }

    /*
     判断尺寸是否处于规定范围内
     */
    private boolean sizeCompare(Rect lastFace, Rect currentFace) {
        // 尺寸变化百分比
        if (currentFace.width() == 0 || currentFace.height() == 0) {
            Log.d(TAG, "sizeCompare fail: width or height 为0");
            return false;
        }
        // Old area over new area minus one: 100x100 to 90x100 gives 10000/9000 - 1 ≈ 0.11 and
        // passes. 100x100 to 120x120 gives about -0.31, whose absolute value exceeds the 0.3 limit
        // and fails.
        float scaleSize = Math.abs(((float) (lastFace.width() * lastFace.height())) / (currentFace.width() * currentFace.height()) - 1);
        // 面积变化在范围内则通过
        if (scaleSize <= getSizeRange()) {
            return true;
        }
        Log.d(TAG, "sizeCompare fail: size变化=" + scaleSize);
        return false;
    }

    /**
     * 使用帧角度进行比较，（相同而保持一致）
     */
    private boolean towardCompare(FrameInfo last, FrameInfo current) {
        int yaw = Math.abs(last.getYaw() - current.getYaw());
        int pitch = Math.abs(last.getPitch() - current.getPitch());
        int roll = Math.abs(last.getRoll() - current.getRoll());
        float cell = getTowardsRange();
        // All three angle changes against the last kept frame must be strictly below 15.
        if (yaw < cell
                && pitch < cell
                && roll < cell) {
            return true;
        }
        Log.d(TAG, "towardCompare fail: 水平变化" + yaw + " | 垂直变化" + pitch + " | 倾斜变化" + roll);
        return false;
    }

    /**
     * 检测角度是否在指定范围内
     */
    private boolean toward(FrameInfo frameInfo) {
        int cell = getTowardsRange();
        if (Math.abs(frameInfo.getYaw()) >= cell
                || Math.abs(frameInfo.getPitch()) >= cell
                || Math.abs(frameInfo.getRoll()) >= cell) {
            Log.d(TAG, "toward fail: 水平倾斜" + frameInfo.getYaw() + " | 垂直倾斜"+frameInfo.getPitch() + " | 倾斜倾斜" + frameInfo.getRoll());
            return false;
        }
        // Each angle, turned either way, must stay under 15.
        return true;
    }
}
