/*
 * Stand-in for the Flutter embedding's FlutterApplication: starts the loader, as the real one does.
 */
package io.flutter.app;

import android.app.Application;

import io.flutter.FlutterInjector;

public class FlutterApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FlutterInjector.instance().flutterLoader().startInitialization(this);
    }
}
