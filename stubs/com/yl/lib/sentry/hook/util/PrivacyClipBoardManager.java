/*
 * Stand-in for the PrivacySentry privacy library (com.yl.lib.sentry.hook.util): allows clipboard reads.
 */
package com.yl.lib.sentry.hook.util;

import com.yl.lib.sentry.hook.PrivacySentry;
import com.yl.lib.sentry.hook.PrivacySentryBuilder;

public class PrivacyClipBoardManager {

    public static void openReadClipboard() {
        PrivacySentryBuilder builder = PrivacySentry.Privacy.getBuilder();
        if (builder != null) {
            builder.enableReadClipBoard(true);
        }
    }
}
