/*
 * Stand-in for the PrivacySentry privacy library (com.yl.lib.sentry.hook, not on Maven Central):
 * the builder keeps the settings that MyRealApplication gives it.
 */
package com.yl.lib.sentry.hook;

public class PrivacySentryBuilder {
    private String resultFileName;
    private boolean visitorModel;
    private boolean fileResult;
    private boolean readClipBoard;
    private long watchTime;
    private PrivacyResultCallBack resultCallBack;

    public PrivacySentryBuilder configResultFileName(String name) {
        this.resultFileName = name;
        return this;
    }

    public PrivacySentryBuilder configVisitorModel(boolean visitorModel) {
        this.visitorModel = visitorModel;
        return this;
    }

    public PrivacySentryBuilder enableFileResult(boolean enable) {
        this.fileResult = enable;
        return this;
    }

    public PrivacySentryBuilder enableReadClipBoard(boolean enable) {
        this.readClipBoard = enable;
        return this;
    }

    public PrivacySentryBuilder configWatchTime(long watchTime) {
        this.watchTime = watchTime;
        return this;
    }

    public PrivacySentryBuilder configResultCallBack(PrivacyResultCallBack callBack) {
        this.resultCallBack = callBack;
        return this;
    }

    public boolean isVisitorModel() {
        return visitorModel;
    }

    public boolean isEnableReadClipBoard() {
        return readClipBoard;
    }
}
