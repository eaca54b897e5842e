/*
 * Stand-in for the PrivacySentry privacy library (com.yl.lib.sentry.hook.util): records each
 * sensitive call (function, description, thread) in a list and the log.
 */
package com.yl.lib.sentry.hook.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PrivacyProxyUtil {

    public static final class Util {
        public static final List<String> RECORDS = new ArrayList<>();

        public static synchronized void doFilePrinter(String funName, String desc) {
            String record = funName + " | " + desc + " | " + Thread.currentThread().getName();
            RECORDS.add(record);
            Log.i("PrivacySentry", record);
        }
    }
}
