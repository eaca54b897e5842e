/*
 * Stand-in for the Flutter embedding's loader: startInitialization reads the app's info (bundled
 * AOT library libapp.so), ensureInitializationComplete builds the engine's shell arguments from it.
 * There is no Dart VM here.
 */
package io.flutter.embedding.engine.loader;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FlutterLoader {
    private FlutterApplicationInfo flutterApplicationInfo;

    public void startInitialization(Context applicationContext) {
        if (flutterApplicationInfo == null) {
            flutterApplicationInfo = new FlutterApplicationInfo("libapp.so");
        }
    }

    /**
     * Starts initialization itself, whereas Flutter's loader throws if startInitialization never
     * ran.
     */
    public String[] ensureInitializationComplete(Context applicationContext, String[] args) {
        startInitialization(applicationContext);
        List<String> shellArgs = new ArrayList<>();
        shellArgs.add("--aot-shared-library-name=" + flutterApplicationInfo.aotSharedLibraryName);
        if (args != null) {
            shellArgs.addAll(Arrays.asList(args));
        }
        return shellArgs.toArray(new String[0]);
    }
}
