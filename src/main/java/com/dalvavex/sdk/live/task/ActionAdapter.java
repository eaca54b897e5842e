package com.dalvavex.sdk.live.task;

import com.dalvavex.sdk.live.enums.ActionDifficult;
import com.dalvavex.sdk.live.enums.ActionType;
import com.dalvavex.sdk.live.execption.LiveExecption;

import java.util.concurrent.Semaphore;

/**
 * Callbacks for one liveness task. The lock Semaphore passed to the step callbacks is released by
 * ActionTask.stopTask, and it starts with zero permits.
 */
public interface ActionAdapter {

    /**
     * 返回此次任务的动作个数
     *
     * @return
     */
    int getCount();

    /**
     * 返回第index个动作的类型
     *
     * @param index
     * @return
     */
    ActionType getActionType(int index);

    /**
     * 返回第index个动作的难度（影响开闭眼难度以及检测位置）
     *
     * @param index
     * @return
     */
    ActionDifficult getActionDifficult(int index);

    /**
     * 在检测成功一个动作之前，是否通过100(阈值)分(值可小于100)来进行通过
     *
     * @param index
     * @return
     */
    int getThreshold(int index);

    /**
     * timeoutSecond中的超时时间（0 为无限等待）
     *
     * @param index
     * @return
     */
    int getTimeOutSecound(int index);

    /**
     * 某个动作完成之前，退出此任务
     *
     * @param index 动作索引
     * @param e 退出异常
     */
    void stopByError(int index, LiveExecption e);

    /**
     * 进行下一个动作的准备工作
     *
     * @param index
     * @param lock
     */
    void readyToAction(int index, Semaphore lock);

    /**
     * 用于警告用户（不能摘下口罩、请不要遮挡人脸等等）
     *
     * @param index
     * @param code
     * @param lock
     */
    void onWarningByFace(int index, int code, Semaphore lock);

    /**
     * 是否在用户做错动作时停止
     * @return
     */
    boolean stopWhenWrongAction();

    /**
     * 某个动作完成之时
     * @param index
     * @param threshold 当前动作达到的分值
     * @param lock
     */
    void actionComplete(int index, int threshold, Semaphore lock);

    /**
     * 用户当前动作进度（0 - 100）
     * @param index
     * @param score
     */
    void actionProgress(int index, int score);

    /**
     * 所有动作以及照片采集完成后，返回最终的数据
     * @param videoData
     */
    void allActionComplete(byte[] videoData);

    /**
     * 上报前需要抓去多少张照片
     * @return
     */
    int prepareTakePicCount();
}
