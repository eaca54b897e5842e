/*
 * Stand-in for a class of the Sophix hot-fix SDK: the application context that the SDK keeps
 * and its network probe (com.taobao.sophix.d.c.a) reads. SophixManager.setContext sets it.
 */
package com.taobao.sophix.b;

import android.content.Context;

public class b {
    public static Context b;
}
