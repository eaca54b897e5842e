/*
 * Scores a mouth-opening action from a stream of face frames, using the Verification pipeline with
 * a cache of at most five frames. featureVerify first requires the current head pose to be near
 * frontal. It then compares the newest cached frame with the current one for face area,
 * face-center shift and pose change. Only when all three are steady does it return the largest
 * mouth change against any cached frame. Only frames whose mouth value is 0 can become snapshots.
 */
package com.dalvavex.sdk.live.verify;

import android.graphics.Rect;

import com.dalvavex.sdk.live.enums.ActionDifficult;
import com.veldevia.so.Log;
import com.veldevia.so.struct.FrameInfo;

import java.util.LinkedList;

public class MouthOpen extends Verification {
    public final static String TAG = "MouthOpen";

    //size变化范围
    public final float RANGE_SIZE = 0.3f;

    //中心位置变化范围
    public final int RANGE_LOCATION_EASY = 15;
    public final int RANGE_LOCATION_HARD = 10;
    
    //旋转角度变化范围
    public final int RANGE_TOWARDS = 15;

    public MouthOpen(ActionDifficult difficult) {
        // Passes 5 as cachMax, so the base class keeps at most the five most recent cached frames
        // as comparison history.
        super(difficult,5);
    }

    private float getSizeRange(){
        return RANGE_SIZE;
    }

    private int getLocationRange(ActionDifficult difficult){
        switch (difficult){
            case EASY:
                return RANGE_LOCATION_EASY;
            case HARD:
                return RANGE_LOCATION_HARD;
            default:
                // Any other difficulty yields 0, and locationCompare needs an offset strictly
                // below the range, so such a difficulty never passes the position check.
                return 0;
        }
    }

    private int getTowardsRange(){
        return RANGE_TOWARDS;
    }

    //判断脸部size变化范围
    private boolean sizeCompare(Rect last, Rect current){
        if (current.width() == 0 || current.height() == 0) {
            Log.d(TAG, "sizeCompare fail: width or height 为0");
        } else {
            // Measures the area change against the current face. A 100x100 last box and a 90x90
            // current box give |1 - 10000/8100| ≈ 0.23, which passes; an 80x80 current box gives
            // about 0.56, which fails.
            float scaleSize = Math.abs(1 - last.width() * last.height() * 1.f / (current.width() * current.height()));
            if (scaleSize > getSizeRange()) Log.d(TAG, "sizeCompare fail: size变化=" + scaleSize);
            else return true;
        }
        return false;
    }

    //判断脸部中心位置变化范围
    private boolean locationCompare(ActionDifficult difficult, Rect last, Rect current){
        int locationRange = getLocationRange(difficult);
        // Compares integer box centers, and both the X and Y shifts must be strictly below the
        // range. With EASY, a 14-pixel shift passes and a 15-pixel shift fails.
        int cx = last.left + last.width() / 2;
        int tx = current.left + current.width() / 2;
        int cy = last.top + last.height() / 2;
        int ty = current.top + current.height() / 2;
        if (Math.abs(cx - tx) < locationRange) {
            if (Math.abs(cy - ty) < locationRange) {
                return true;
            } else Log.d(TAG, "locationCompare fail: 中心X偏移" + Math.abs(cx - tx)+" | 中心Y偏移"+Math.abs(cy - ty));
        } else Log.d(TAG, "locationCompare fail: 中心X偏移" + Math.abs(cx - tx)+" | 中心Y偏移"+Math.abs(cy - ty));
        return false;
    }

    //判断脸部中心角度变化范围
    private boolean towardCompare(FrameInfo last, FrameInfo current){
        int range = getTowardsRange();
        if (Math.abs(last.getYaw() - current.getYaw()) < range) {
            // Pitch gets twice the tolerance of yaw and roll: a pitch change below 30 passes,
            // while yaw and roll changes must stay below 15.
            if (Math.abs(last.getPitch() - current.getPitch()) < range * 2) {
                if (Math.abs(last.getRoll() - current.getRoll()) < range) {
                    return true;
                }
            }
        }
        Log.d(TAG, "towardCompare fail: 水平变化" + Math.abs(last.getYaw() - current.getYaw())
                + " | 垂直变化" + Math.abs(last.getPitch() - current.getPitch())
                + " | 倾斜变化" + Math.abs(last.getRoll() - current.getRoll()));
        return false;
    }

    //判断角度
    private boolean toward(FrameInfo current){
        // Uses the same limits as towardCompare, but on the current frame's absolute angles, so a
        // head that is steady but turned still fails.
        int range = getTowardsRange();
        // Angles turned either way count by their size.
        if (Math.abs(current.getYaw()) < range ) {
            if (Math.abs(current.getPitch()) < range * 2 ) {
                if (Math.abs(current.getRoll()) < range) {
                    return true;
                }
            }
        }
        Log.d(TAG, "toward fail: 水平倾斜" + current.getYaw() + " | 垂直倾斜" + current.getPitch() + " | 倾斜倾斜" + current.getRoll());
        return false;
    }

    private int getMouthOpenScore(LinkedList<FrameInfo> last, FrameInfo current) {
        int score = 0;
        int currentScore = current.getMouth();
        int size = last.size();
        for (int i = 0; i < size; i++) {
            int lastScore = last.get(i).getMouth();
            // Divides each difference by 100 and rounds it, then integer-divides by 10. A
            // difference of 5000 scores 5, 1400 scores 1, and anything below 950 scores 0. The
            // maximum over the cache is kept, so the result is never negative.
            int frameScore = Math.round(Math.abs(currentScore - lastScore) / (100f));
            frameScore /= 10;
            if (frameScore > score) score = frameScore;
        }
        Log.d(TAG, "当前帧分数：" + score);
        return score;
    }

    @Override
    public int featureVerify(ActionDifficult difficult, LinkedList<FrameInfo> last, FrameInfo current) {
        Log.d(Verification.TAG, TAG + " featureVerify start");
        if (!toward(current)) {
            Log.d(Verification.TAG, TAG + " featureVerify toward fail");
            // This code is below -1, so the base class clears the whole cache.
            return -10603;
        }
        Rect lastRect = last.getLast().getFaceRect();
        Rect currentRect = current.getFaceRect();

        // Because of short-circuiting, only the first failing check logs its reason. VERIFY_FAIL
        // lets the base class keep the current frame cached.
        if (sizeCompare(lastRect, currentRect) && locationCompare(difficult, lastRect, currentRect) && towardCompare(last.getLast(), current)) {
            return getMouthOpenScore(last, current);
        } else {
            return VERIFY_FAIL;
        }
    }

    @Override
    public boolean saveInfoQuality(FrameInfo current) {
        // 用于判断当前帧是否进行保存
        // 闭嘴时才能被保存
        return super.saveInfoQuality(current) && current.getMouth() == 0;
    }

}
