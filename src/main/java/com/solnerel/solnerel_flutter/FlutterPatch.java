package com.solnerel.solnerel_flutter;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.taobao.sophix.SophixManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.loader.FlutterLoader;

/**
 * Hands a patched Flutter library from the Sophix folder to the Flutter loader.
 */
public class FlutterPatch {
    private static final String TAG = "FlutterPatch";
    /**
     * Guarded by the class lock, so initialize runs once per process even when calls overlap.
     */
    private static boolean sophixInitialized;

    /**
     * Looks under dir (recursively) for a file called name. With several, a path with the
     * device's first ABI wins, then the newest. Null when there is none.
     */
    public static String findLibraryFromSophix(Context context, String dir, String name) {
        File found = find(new File(dir), name, null);
        return found == null ? null : found.getAbsolutePath();
    }

    /**
     * best carries the current pick through the recursion. A directory that can't be listed keeps
     * it unchanged.
     */
    private static File find(File dir, String name, File best) {
        File[] files = dir.listFiles();
        if (files == null) {
            return best;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                best = find(file, name, best);
            } else if (file.getName().equals(name) && (best == null || better(file, best))) {
                best = file;
            }
        }
        return best;
    }

    private static boolean better(File file, File best) {
        // The ABI is matched as a substring of the whole path. With "arm64-v8a" first,
        // ".../arm64-v8a/libapp.so" beats ".../armeabi-v7a/libapp.so" whatever their ages.
        // Otherwise the later lastModified wins, and a tie keeps the file found first.
        String abi = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
        boolean fileAbi = !abi.isEmpty() && file.getPath().contains(abi);
        boolean bestAbi = !abi.isEmpty() && best.getPath().contains(abi);
        if (fileAbi != bestAbi) {
            return fileAbi;
        }
        return file.lastModified() > best.lastModified();
    }

    /**
     * Makes the Flutter loader load libPath instead of the bundled library. No path or no file
     * leaves it as it is; a failure is logged, never thrown.
     */
    public static void reflect(String libPath) {
        // A missing or non-file path returns before the loader is touched.
        if (TextUtils.isEmpty(libPath) || !new File(libPath).isFile()) {
            return;
        }
        try {
            FlutterLoader flutterLoader = FlutterInjector.instance().flutterLoader();
            // The private field names are looked up by reflection. If either is absent, the lookup
            // throws, the error is logged and the bundled library stays.
            Field field = FlutterLoader.class.getDeclaredField("flutterApplicationInfo");
            field.setAccessible(true);
            Object flutterApplicationInfo = field.get(flutterLoader);
            Field aotField = flutterApplicationInfo.getClass().getDeclaredField("aotSharedLibraryName");
            aotField.setAccessible(true);
            aotField.set(flutterApplicationInfo, libPath);
            Log.i(TAG, "Flutter library: " + libPath);
        } catch (Exception e) {
            Log.e(TAG, "reflect failed", e);
        }
    }

    /**
     * Asks the hot-fix service for a new patch for this user; the query runs on its own thread.
     */
    public static void findNewPatch(Context context, String userId) {
        SophixManager manager = SophixManager.getInstance();
        synchronized (FlutterPatch.class) {
            if (!sophixInitialized) {
                manager.setContext(context.getApplicationContext());
                manager.initialize();
                sophixInitialized = true;
            }
        }
        // The user id is sent as the only tag on every query.
        manager.setTags(Collections.singletonList(userId));
        manager.queryAndLoadNewPatch();
    }
}
