/*
 * Scores a nod by how far the up/down head values of the current frame differ from those of each
 * kept frame, keeping the largest difference. featureVerify applies the same gates as the eye
 * check, except that the angle gates leave pitch unchecked and the vertical centre may move twice
 * as far, so nodding itself does not fail them. EASY compares the up-minus-down difference, while
 * every other difficulty compares only the down value.
 */
package com.dalvavex.sdk.live.verify;

import android.graphics.Rect;

import com.dalvavex.sdk.live.enums.ActionDifficult;
import com.veldevia.so.Log;
import com.veldevia.so.struct.FrameInfo;

import java.util.LinkedList;

/**
 * 点头动作
 */
public class HeadNod extends Verification {
    public static final String TAG = "HeadNod";

    // 尺寸对比
    // 尺寸变化范围
    public final float RANGE_SIZE = 0.3f;
    // 位置移动范围(Y轴容差为两倍)
    public final int RANGE_LOCATION_EASY = 20;
    public final int RANGE_LOCATION_HARD = 10;
    // 偏转角度范围
    public final int RANGE_TOWARDS = 15;
    // 点头灵敏度
    public final float NOD = 100;

    public HeadNod(ActionDifficult difficult) {
        super(difficult, 5);
    }

    @Override
    public int featureVerify(ActionDifficult difficult, LinkedList<FrameInfo> features, FrameInfo frameInfo) {
        Log.d("Verify", "HeadNod featureVerify start");
        // 角度超出范围
        if (!toward(frameInfo)) return -10603;
        Rect lastFace = features.getLast().getFaceRect();
        Rect currentFace = frameInfo.getFaceRect();
        // 校验是否在同一个范围
        if (!(sizeCompare(lastFace, currentFace)
                && locationCompare(difficult, lastFace, currentFace)
                && towardCompare(features.getLast(), frameInfo))) {
            Log.d(TAG, "当前帧分数清空");
            // A frame that drifts from the last kept one in size, centre, yaw or roll scores -1,
            // separate from the -10603 angle code.
            return -1;
        }
        return getNodScore(difficult, features, frameInfo);
    }

    @Override
    public int getDTScore() {
        return 99000;
    }

    @Override
    public boolean saveInfoQuality(FrameInfo frameInfo) {
        // A frame qualifies only if both its up and down values are 0, besides the base checks.
        return super.saveInfoQuality(frameInfo) && frameInfo.getHeadUp() == 0 && frameInfo.getHeadDown() == 0;
    }
    
    private int getNodScore(ActionDifficult type, LinkedList<FrameInfo> features, FrameInfo frameInfo) {
        int score = 0;

        // 简单难度使用抬头与低头的差值
        if (type == ActionDifficult.EASY) {
            // Signed difference, so a frame leaning up and one leaning down count as far apart. Up
            // 30000/down 0 gives 30000, and up 0/down 20000 gives -20000, a gap of 50000. That
            // divides by 100 to 500, then integer-divides to a frame score of 50.
            int currentScore = frameInfo.getHeadUp() - frameInfo.getHeadDown();
            for (int i = 0, size = features.size(); i < size; i++) {
                float change = Math.abs(currentScore - (features.get(i).getHeadUp() - features.get(i).getHeadDown())) / NOD;
                int frameScore = Math.round(change) / 10;
                if (frameScore > score) {
                    score = frameScore;
                }
            }
            Log.d(TAG, "当前帧分数：" + score);

        } else {
            // Any difficulty other than EASY lands here and compares only the down value against
            // each kept frame's down value.
            int currentScore = frameInfo.getHeadDown();
            for (int i = 0, size = features.size(); i < size; i++) {
                float change = Math.abs(currentScore - features.get(i).getHeadDown()) / NOD;
                int frameScore = Math.round(change) / 10;
                if (frameScore > score) {
                    score = frameScore;
                }
            }
            Log.d(TAG, "当前帧分数：" + score);
        }
        return score;
    }

    /**
     * 尺寸范围,该动作允许尺寸在此范围内变化
     */
    private float getSizeRange() {
        return RANGE_SIZE;
    }

    /**
     * 检测范围,该动作允许在此范围浮动
     */
    private int getLocationRange(ActionDifficult difficult) {
        switch (difficult) {
            case EASY:
                return RANGE_LOCATION_EASY;
            case HARD:
                return RANGE_LOCATION_HARD;
        }
        // Other difficulties give 0, which makes locationCompare always fail.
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
                && Math.abs((lastFace.top + lastFace.height() / 2) - ((currentFace.top + currentFace.height() / 2))) < rangeLocation * 2) {
            // Reached when the X centre moved strictly less than the range and the Y centre less
            // than twice it, e.g. under 20 and 40 pixels on EASY.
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
        // The absolute value of old area over new area minus one must be at most 0.3; e.g. 10000
        // to 8000 gives 0.25 and passes.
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
        int roll = Math.abs(last.getRoll() - current.getRoll());
        float cell = getTowardsRange();
        // Pitch change is not limited here; only the yaw and roll changes are, each strictly below
        // 15.
        if (yaw < cell
                && roll < cell) {
            return true;
        }
        Log.d(TAG, "towardCompare fail: 水平变化" + yaw + " | 倾斜变化" + roll);
        return false;
    }

    /**
     * 检测角度是否在指定范围内
     */
    private boolean toward(FrameInfo frameInfo) {
        int cell = getTowardsRange();
        if (Math.abs(frameInfo.getYaw()) >= cell
                || Math.abs(frameInfo.getRoll()) >= cell) {
            Log.d(TAG, "toward fail: 水平倾斜" + frameInfo.getYaw() + " |  倾斜倾斜" + frameInfo.getRoll());
            // Only yaw and roll are bounded, either way.
            return false;
        }
        return true;
    }
}
