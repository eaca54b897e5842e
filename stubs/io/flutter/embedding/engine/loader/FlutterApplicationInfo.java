/*
 * Stand-in for the Flutter embedding: what the loader knows of the app, here only its AOT library.
 */
package io.flutter.embedding.engine.loader;

public final class FlutterApplicationInfo {
    public final String aotSharedLibraryName;

    public FlutterApplicationInfo(String aotSharedLibraryName) {
        this.aotSharedLibraryName = aotSharedLibraryName;
    }
}
