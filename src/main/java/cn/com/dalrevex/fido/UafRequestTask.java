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
    private Handler handler;
    private boolean running;

    UafRequestTask(FidoSDK fidoSDK, Handler handler, UAFMessage message, Handler callbackHandler) {
        this.sdk = fidoSDK;
        this.handler = handler;
        this.message = message;
        this.callbackHandler = callbackHandler;

        this.running = true;
    }

    @Override
    final public void run() {
        while(running) {
            FIDOUISDK.setErrorCallback(this.handler);
            UAFMessage result = new UAFMessage();
            short code = FidoSDK.runOperation(this.sdk, this.message, result, this.callbackHandler, this.handler);
            this.running = false;
            if(code != 0) {
                if(code != 99) {
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putShort("ERROR", code);
                    msg.setData(bundle);
                    this.handler.sendMessage(msg);
                }
            }
            else {
                Message msg = this.callbackHandler.obtainMessage(0, result);
                msg.sendToTarget();
            }
        }
    }
}
