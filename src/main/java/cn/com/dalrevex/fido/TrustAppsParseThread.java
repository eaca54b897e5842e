/*
 * Background thread that fetches text once from the SDK's trustAppsSource and parses it into
 * TrustApps on the SDK when it mentions "trustedFacets". FidoSDK.markTrustAppsFinished is called
 * on every pass, so the finished mark is set even when the fetch returns null or text without
 * trustedFacets, and sdk.trustApps then keeps its previous value.
 */
package cn.com.dalrevex.fido;

import cn.com.dalrevex.fido.bean.uafclient.TrustApps;
import cn.com.dalrevex.fido.util.CodecUtils;

import com.alibaba.fastjson.JSON;

final class TrustAppsParseThread extends Thread {
    private FidoSDK sdk;

    private boolean running;

    TrustAppsParseThread(FidoSDK fidoSDK) {
        super();
        this.running = true;
        this.sdk = fidoSDK;
    }

    @Override
    final public void run() {
        // The body runs once, because running is cleared at the end of the first pass.
        while (running) {
            String trustApps = CodecUtils.httpGetString(this.sdk.trustAppsSource);
            this.sdk.logger.logDebug("FidoSDK", "##########trustApps = " + trustApps);
            if (trustApps != null && trustApps.contains("trustedFacets")) {
                // A body that arrives as a quoted, escaped JSON string has every backslash removed
                // and its first and last characters trimmed before parsing, so
                // "{\"trustedFacets\":[]}" with its outer quotes becomes {"trustedFacets":[]}.
                if (trustApps.contains("\\")
                        && trustApps.startsWith("\"")) {
                    trustApps = trustApps.replace("\\", "");
                    trustApps = trustApps.substring(1, trustApps.length() - 1);
                    this.sdk.trustApps = JSON.parseObject(trustApps, TrustApps.class);
                } else {
                    this.sdk.trustApps = JSON.parseObject(trustApps, TrustApps.class);
                }
            }
            FidoSDK.markTrustAppsFinished(this.sdk);
            this.running = false;
        }

    }
}
