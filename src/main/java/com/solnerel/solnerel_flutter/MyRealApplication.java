/*
 * Sets up the application process: privacy monitoring is configured while the base context is
 * attached, and after onCreate a library file found under the app's files directory is handed to
 * FlutterPatch.
 */
package com.solnerel.solnerel_flutter;

import android.app.Application;
import android.content.Context;

import com.yl.lib.sentry.hook.PrivacyResultCallBack;
import com.yl.lib.sentry.hook.PrivacySentry;
import com.yl.lib.sentry.hook.PrivacySentryBuilder;

import io.flutter.app.FlutterApplication;

public class MyRealApplication extends FlutterApplication {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This runs before onCreate, so monitoring is already in place when the rest of startup
        // happens.
        initPrivacySentry(this);
    }
    @Override
    public void onCreate() {
        super.onCreate();
//        查找Sophix目录下的libapp.so并交给FlutterPatch
            String sophixDir = this.getBaseContext().getFilesDir().getAbsolutePath() + "/sophix";
        // The folder searched is the sophix directory inside the app's private files directory.
        FlutterPatch.reflect(FlutterPatch.findLibraryFromSophix(this.getBaseContext(), sophixDir, "libapp.so"));
    }

    private void initPrivacySentry(Application application){
        // File output and clipboard reading are turned off. The watch time is 1000 * 60 * 30L =
        // 1,800,000 ms, which is 30 minutes. The result callback ignores its string.
        PrivacySentryBuilder builder = new PrivacySentryBuilder()
                .configResultFileName("buyer_privacy")
                .configVisitorModel(true)
                .enableFileResult(false)
                .enableReadClipBoard(false)
                .configWatchTime(1000 * 60 * 30L)
                .configResultCallBack(new PrivacyResultCallBack() {
                    @Override
                    public void onResultCallBack(String s) {
                        //nothing
                    }
                });
        PrivacySentry.Privacy.INSTANCE.init(application, builder);
    }


}
