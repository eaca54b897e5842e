/*
 * Runs the chosen action's check as the main one and, on the same frames, also runs the nod, shake
 * and mouth checks that were not chosen. featureVerify returns -10618 when any side check reaches
 * 100 while the main score is below 100; otherwise it returns the main score.
 */
package com.dalvavex.sdk.live.verify;

import com.dalvavex.sdk.live.enums.ActionDifficult;
import com.dalvavex.sdk.live.enums.ActionType;
import com.veldevia.so.Log;
import com.veldevia.so.struct.FrameInfo;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * 全部动作活体的检测封装，其实就是将各个动种做缝合并且加以简单处理
 * 内部会将指定的动作(接口入参)交给指定的动作验证，其他动作同时参与检测
 * 若指定的动作未达标而其他动作达标，则均为未采集到有效信息。
 */
public class AllType extends Verification {
    // 生成其他对象
    public ArrayList<Verification> otherVerify = new ArrayList<>();
    // 将指定的动作交给指定的验证(实际住验证的是该类)
    public Verification currentVerify = null;

    public AllType(ActionDifficult type,ActionType actionType) {
        super(type, 5);
        // Eye has no else branch, so the eye check only runs when it is the chosen action and is
        // never a side check.
        if(actionType == ActionType.EYE) {
            currentVerify = new EyeClose(type);
        }

        if(actionType == ActionType.NOD) {
            currentVerify = new HeadNod(type);
        } else {
            otherVerify.add(new HeadNod(type));
        }
        if(actionType == ActionType.SHAKE) {
            currentVerify = new HeadShake(type);
        } else {
            otherVerify.add(new HeadShake(type));
        }
        if(actionType == ActionType.MOUTH) {
            currentVerify = new MouthOpen(type);
        } else {
            otherVerify.add(new MouthOpen(type));
        }
    }

    @Override
    public int featureVerify(ActionDifficult type, LinkedList<FrameInfo> features, FrameInfo frameInfo) {
        // 切换到取该动作的对象去拿分数
        int currentScore = currentVerify.featureVerify(type,features,frameInfo);
        // 将其他的也跑一次,查看其他的分数,若指定动作未达标而其他动作达标则返回未采集到有效信息
        int size = otherVerify.size();
        // Stops at the first side check that passes while the main one fails, so the remaining
        // side checks do not run for that frame.
        for (int i = 0; i < size; i++) {
            int otherScore = otherVerify.get(i).featureVerify(type,features,frameInfo);
            Log.d("Verify","other featureVerify:" + otherScore);
            if(currentScore < 100 && otherScore >= 100){
                return -10618;
            }
        }
        // Any negative code from the main check, such as -10603, collapses to -1 here; a score of
        // 0 or more passes through unchanged.
        return Math.max(-1,currentScore);
    }

    @Override
    public boolean saveInfoQuality(FrameInfo frameInfo) {
        return currentVerify.saveInfoQuality(frameInfo);

    }
}
