/*
 * Handler that records the outcome of a sample authentication into the FidoSDK it was built with.
 * A message with what 0 stores an index and marks the step finished, what 3 stores -1 and marks it
 * finished, and any other code is ignored.
 */
package cn.com.dalrevex.fido;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

final class FidoMessageHandler extends Handler {
    private FidoSDK sdk;

    FidoMessageHandler(FidoSDK fidoSDK) {
        super();
        this.sdk = fidoSDK;
    }

    @Override
    final public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0: {
                Bundle data = msg.getData();
                // "userId" takes precedence when present; otherwise "sampleAuthIndex" is read, and
                // Bundle.getInt returns 0 if that key is absent too.
                this.sdk.sampleAuthIndex = data.containsKey("userId") ? data.getInt("userId") : data.getInt("sampleAuthIndex");
                this.sdk.sampleAuthFinished = true;
                return;
            }
            case 3: {
                this.sdk.sampleAuthIndex = -1;
                this.sdk.sampleAuthFinished = true;
            }
        }
    }
}
