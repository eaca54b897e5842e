/*
 * Stand-in for the PrivacySentry privacy library (com.yl.lib.sentry.hook): the result callback.
 */
package com.yl.lib.sentry.hook;

public interface PrivacyResultCallBack {
    void onResultCallBack(String result);
}
