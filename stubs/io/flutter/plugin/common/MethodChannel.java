/*
 * Stand-in for the Flutter embedding: a named channel whose handler the Dart side calls.
 */
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /**
     * There is no error(...) here, unlike Flutter's Result.
     */
    public interface Result {
        void success(Object result);

        /** Tells the Dart side that the handler has no such method. */
        void notImplemented();
    }
}
