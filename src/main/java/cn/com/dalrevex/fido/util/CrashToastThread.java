/*
 * Shows the crash toast from a new thread. Looper.prepare lets Toast run there, and loop keeps the
 * thread alive to display it.
 */
package cn.com.dalrevex.fido.util;

import android.os.Looper;
import android.widget.Toast;

final class CrashToastThread extends Thread
{
    private LogHelper helper;

    CrashToastThread(LogHelper helper)
    {
        this.helper = helper;
    }

    @Override
    public final void run()
    {
        Looper.prepare();
        Toast.makeText(LogHelper.appContext, "很抱歉,程序出现异常", Toast.LENGTH_LONG).show();
        Looper.loop();
    }
}
