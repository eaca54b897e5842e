/*
 * Registers the error handler with FIDOUISDK, runs one UAF operation through FidoSDK.runOperation,
 * and routes the returned code. Code 0 sends the filled UAFMessage to the callback handler with
 * what 0, code 99 sends nothing, and any other code goes to the error handler as a short under
 * "ERROR".
 */
package cn.com.dalrevex.fido;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.com.dalrevex.fido.bean.uafclient.UAFMessage;
import cn.com.dalrevex.fido.ui.FIDOUISDK;

final class UafRequestTask implements Runnable {
    private Handler callbackHandler;
    private UAFMessage message;
    private FidoSDK sdk;
    private Handler errorHandler;
    private boolean running;

    UafRequestTask(FidoSDK fidoSDK, Handler errorHandler, UAFMessage message, Handler callbackHandler) {
        this.sdk = fidoSDK;
        this.errorHandler = errorHandler;
        this.message = message;
        this.callbackHandler = callbackHandler;

        this.running = true;
    }

    @Override
    final public void run() {
        // The loop runs once, because running is cleared as soon as the operation returns.
        while(running) {
            // Registered before the operation starts, so anything that uses
            // FIDOUISDK.getErrorCallback during it, such as ErrorNotifyTask, reaches this
            // request's error handler.
            FIDOUISDK.setErrorCallback(this.errorHandler);
            UAFMessage result = new UAFMessage();
            // result is filled in by runOperation and is sent only when the returned code is 0.
            short code = FidoSDK.runOperation(this.sdk, this.message, result, this.callbackHandler, this.errorHandler);
            this.running = false;
            if(code != 0) {
                if(code != 99) {
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putShort("ERROR", code);
                    msg.setData(bundle);
                    this.errorHandler.sendMessage(msg);
                }
            }
            else {
                Message msg = this.callbackHandler.obtainMessage(0, result);
                msg.sendToTarget();
            }
        }
    }
}
