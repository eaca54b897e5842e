/*
 * Stand-in for the Flutter embedding's FlutterActivity: a plain Activity that makes its engine in
 * onCreate. There is no Flutter view.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (flutterEngine == null) {
            flutterEngine = new FlutterEngine(this);
        }
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
