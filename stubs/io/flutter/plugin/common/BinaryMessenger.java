/*
 * Stand-in for the Flutter embedding: the messenger that method channels register their handlers on.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);
}
