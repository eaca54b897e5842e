/*
 * Stand-in for the Sophix hot-fix SDK's manager and its patch server. setContext sets the SDK's
 * context (com.taobao.sophix.b.b.b); queryAndLoadNewPatch probes the network on a worker thread and
 * takes a new patch from a folder on this machine named by the system property "sophix.patch.dir"
 * (one sub-folder per patch version number holding libapp.so), writing it to files/sophix/<version>/.
 */
package com.taobao.sophix;

import android.content.Context;
import android.util.Log;

import com.taobao.sophix.b.b;
import com.taobao.sophix.d.c.a;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class SophixManager {
    private static final String TAG = "Sophix";
    private static final SophixManager INSTANCE = new SophixManager();

    private Context context;
    private boolean initialized;
    private List<String> tags = new ArrayList<>();

    public static SophixManager getInstance() {
        return INSTANCE;
    }

    public SophixManager setContext(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        b.b = context;
        return this;
    }

    public synchronized void initialize() {
        if (context == null) {
            throw new IllegalStateException("setContext first");
        }
        initialized = true;
    }

    public void setTags(List<String> tags) {
        this.tags = new ArrayList<>(tags);
    }

    /** The query runs on its own thread. */
    public synchronized void queryAndLoadNewPatch() {
        if (!initialized) {
            throw new IllegalStateException("initialize first");
        }
        final List<String> queryTags = tags;
        new Thread(() -> query(queryTags), "sophix-query").start();
    }

    private void query(List<String> queryTags) {
        a.a().a(context);
        Log.i(TAG, "query tags=" + queryTags + " network=" + a.a().d());
        String source = System.getProperty("sophix.patch.dir");
        File[] versions = source == null ? null : new File(source).listFiles(File::isDirectory);
        if (versions == null) {
            return;
        }
        File newest = null;
        for (File version : versions) {
            if (version.getName().matches("\\d+") && new File(version, "libapp.so").isFile()
                    && (newest == null || Long.parseLong(version.getName()) > Long.parseLong(newest.getName()))) {
                newest = version;
            }
        }
        if (newest == null) {
            return;
        }
        File target = new File(context.getFilesDir(), "sophix/" + newest.getName() + "/libapp.so");
        if (target.isFile()) {
            return;
        }
        try {
            target.getParentFile().mkdirs();
            Files.copy(new File(newest, "libapp.so").toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Log.i(TAG, "patch " + newest.getName() + " loaded, applied on next start");
        } catch (IOException e) {
            Log.e(TAG, "patch " + newest.getName() + " failed", e);
        }
    }
}
