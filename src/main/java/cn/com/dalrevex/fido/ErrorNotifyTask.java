/*
 * Sends the short 30 under the key "ERROR" to the handler returned by
 * FIDOUISDK.getErrorCallback(), so it reaches whatever handler was registered there last; the
 * fragment it is built with is stored but not read here.
 */
package cn.com.dalrevex.fido;

import android.os.Bundle;
import android.os.Message;

import cn.com.dalrevex.fido.ui.FIDOUISDK;

final class ErrorNotifyTask implements Runnable {
    private UafOperationFragment fragment;

    ErrorNotifyTask(UafOperationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    final public void run() {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putShort("ERROR", (short) 30);
        msg.setData(bundle);
        FIDOUISDK.getErrorCallback().sendMessage(msg);
    }
}
