/*
 * Maps liveness-detection result codes to Chinese descriptions, and carries one failure as a plain
 * object (not a Throwable) that pairs a step label with a code. ActionTask builds one when it
 * aborts and passes it to the adapter's stopByError. getMessage joins the step label to the
 * description. The three positive constants are task-level codes; every other code is looked up in
 * the negative-code table of getMessageByCode.
 */
package com.dalvavex.sdk.live.execption;

public class LiveExecption {

    /**
     * 活体动作检测相关错误
     */
    public static final int ERROR_TIMEOUT = 10000; //动作检测超时（在规定的时间内未完成活体检测动作）
    public static final int ERROR_ILLEGALACTION = 10002; //错误动作（做了其他非指令动作）
    /**
     * All case labels in getMessageByCode are negative, so these positive task-level codes never
     * collide with them and getErrorDesc can test them first.
     */
    public static final int ERROR_SYSTEM = 10001; //系统错误

    public int stepCode;
    public String actionStep;

    public LiveExecption(String actionStep, int code) {
        this.stepCode = code;
        this.actionStep = actionStep;
    }

    /**
     * Tests the three task-level constants first and otherwise falls back to the shared table:
     * code 10000 yields the timeout text, while -5002 yields the parameter-error text.
     */
    private String getErrorDesc() {
        if (stepCode == ERROR_TIMEOUT) {
            return  "活体检测动作超时";
        } else if (stepCode == ERROR_ILLEGALACTION) {
            return  "错误动作（做了其他非指令动作）";
        } else if (stepCode == ERROR_SYSTEM) {
            return  "系统错误";
        }else {
            return getMessageByCode(stepCode);
        }
    }

    /**
     * Static, so a caller can describe a raw native return code without building an instance.
     * Unlisted codes, including 0 and any positive value, reach the default branch, which appends
     * the number: -9999 becomes the unknown-error prefix followed by -9999.
     */
    public static String getMessageByCode(int code){
        String msg = "";

        // Each case sets msg and breaks, so nothing falls through and the order of the cases does
        // not affect the result.
        switch (code){
            case -1:
                msg = "一般性错误";
                break;
            case -10500:
                msg = "jni 调用函数错误(GetMethodID)";
                break;
            case -10501:
                msg = "jni 调用函数错误(GetObjectClass)";
                break;

            case -5000:
                msg = "License初始化失败";
                break;
            case -5001:
                msg = "模块加载失败";
                break;
            case -5002:
                msg = "参数错误";
                break;
            case -5003:
                msg = "未初始化";
                break;
            case -5004:
                msg = "请保持正确人脸位置，请勿遮挡";
                break;
            case -5005:
                msg = "重复初始化";
                break;
            case -5006:
                msg = "算法初始化失败";
                break;
            case -5007:
                msg = "算法调用失败";
                break;
            case -5008:
                msg = "任务超时";
                break;
            case -7001:
                msg = "License无效";
                break;
            case -7002:
                msg = "不支持此操作";
                break;
            case -7003:
                msg = "License过期";
                break;
            case -6006:
                msg = "数据解析失败";
                break;
            case -6005:
                msg = "数据包里面没有活体抓拍照";
                break;
            case -6004:
                msg = "数据包里面没有自拍照";
                break;
            case -6003:
                msg = "数据包格式不正确";
                break;
            case -6002:
                msg = "数据包类型不正确";
                break;
            case -6001:
                msg = "数据包大小不正确";
                break;

            case -10600:
                msg = "人脸过大";
                break;
            case -10601:
                msg = "人脸过小";
                break;
            case -10602:
                msg = "人脸姿态不正确";
                break;
            case -10603:
                msg = "请正对摄像头";
                break;
            case -10604:
                msg = "检测到多张人脸";
                break;
            case -10605:
                msg = "眼睛不水平";
                break;
            case -10606:
                msg = "光线昏暗";
                break;
            case -10607:
                msg = "阴阳脸";
                break;
            case -10618:
                msg = "错误动作（做了其他非指令动作）";
                break;

            case -10103:
                msg = "没有Begin";
                break;
            case -10105:
                msg = "流程状态发生错误";
                break;

            case -10104:
                msg = "没有最优人脸帧";
                break;
            case -8000:
                msg = "要创建的内存 DB 的 ID 已经存在";
                break;
            case -8001:
                msg = "内存 DB 的 ID 不存在";
                break;
            case -8002:
                msg = "要创建的内存 Item 的 ID 已经存在";
                break;
            case -8003:
                msg = "内存 Item 的 ID 不存在";
                break;
            case -8004:
                msg = "特征值大小不正确";
                break;
            // The missing break is harmless because this is the last label.
            default:
                msg = "未知错误:"+code;
        }
        return msg;
    }

    public int getErrorCode() {
        return stepCode;
    }

    /**
     * No separator is inserted: step "Step Timeout" with code 10000 gives "Step Timeout" followed
     * directly by the timeout text.
     */
    public String getMessage() {
        return actionStep + getErrorDesc();
    }
}
