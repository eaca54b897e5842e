/*
 * Stand-in for the Flutter engine: it finishes the loader's initialization and keeps the shell
 * arguments (among them the AOT library it would load); no Dart code runs.
 */
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final String[] shellArgs;

    public FlutterEngine(Context context) {
        shellArgs = FlutterInjector.instance().flutterLoader()
                .ensureInitializationComplete(context.getApplicationContext(), null);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public String[] getShellArgs() {
        return shellArgs.clone();
    }
}
