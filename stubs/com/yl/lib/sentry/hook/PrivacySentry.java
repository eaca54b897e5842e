/*
 * Stand-in for the PrivacySentry privacy library (com.yl.lib.sentry.hook, not on Maven Central):
 * init keeps the first builder, closeVisitorModel turns visitor mode off, updatePrivacyShow
 * records in the app's preferences that the privacy dialog was accepted.
 */
package com.yl.lib.sentry.hook;

import android.app.Application;
import android.content.Context;

public class PrivacySentry {

    public static final class Privacy {
        public static final Privacy INSTANCE = new Privacy();

        private static Application application;
        private static PrivacySentryBuilder builder;

        private Privacy() {
        }

        public synchronized void init(Application app, PrivacySentryBuilder privacyBuilder) {
            if (builder == null) {
                application = app;
                builder = privacyBuilder;
            }
        }

        public static PrivacySentryBuilder getBuilder() {
            return builder;
        }

        public static void updatePrivacyShow() {
            if (application != null) {
                application.getSharedPreferences("privacy_sentry", Context.MODE_PRIVATE)
                        .edit().putBoolean("privacy_show", true).apply();
            }
        }

        public static void closeVisitorModel() {
            if (builder != null) {
                builder.configVisitorModel(false);
            }
        }
    }
}
