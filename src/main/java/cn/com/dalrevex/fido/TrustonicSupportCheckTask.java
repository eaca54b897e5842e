/*
 * Calls a reflected method on the given receiver with a Context, stores its boolean result in
 * GlobalConfiguration.isSupportedTrustonic, then loads authenticator info. loadAuthenticatorInfo
 * runs on both the success path and the exception path. When the invocation fails, the flag keeps
 * its previous value and the info is still loaded.
 */
package cn.com.dalrevex.fido;

import android.content.Context;

import cn.com.dalrevex.fido.common.GlobalConfiguration;
import cn.com.dalrevex.fido.util.LogHelper;

import java.lang.reflect.Method;

final class TrustonicSupportCheckTask implements Runnable {
    private Object receiver;
    private Method method;
    private Context context;

    TrustonicSupportCheckTask(Method method, Object receiver, Context context) {
        this.method = method;
        this.receiver = receiver;
        this.context = context;
    }

    @Override
    final public void run() {
        try {
            // The cast unboxes the returned Object: a null result throws NullPointerException and
            // a non-Boolean throws ClassCastException, and both land in the catch along with any
            // invocation failure.
            GlobalConfiguration.isSupportedTrustonic = (boolean) this.method
                    .invoke(this.receiver, this.context);
            LogHelper.logError("################", "1");
            GlobalConfiguration.loadAuthenticatorInfo(context);
        } catch (Exception e) {
            LogHelper.logError("############getAuthenticatorInfo####", "2");
            GlobalConfiguration.loadAuthenticatorInfo(context);
        }
    }
}
