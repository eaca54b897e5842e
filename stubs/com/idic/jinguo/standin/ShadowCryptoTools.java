/*
 * Stand-in for the vendor's native library "cnsse" behind CryptoTools.secCheck (the declaration
 * stays native). A Robolectric shadow, registered in src/test/resources/robolectric.properties.
 * secCheck signs with the Signature it is given, as its callers expect: the to-be-signed request
 * info (nonce argument) when there is one, giving SecCheckResult.data, and the data (the KRD),
 * giving SecCheckResult.signature.
 */
package com.idic.jinguo.standin;

import android.content.Context;

import cn.com.dalrevex.fido.bean.SecCheckResult;
import cn.com.dalrevex.fido.util.CryptoTools;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.Signature;
import java.security.SignatureException;

@Implements(CryptoTools.class)
public class ShadowCryptoTools {

    @Implementation
    protected static SecCheckResult secCheck(Context context, String keyAlias, Signature signature, String sw64,
            byte[] macBytes, byte[] nonce, byte[] data) throws SignatureException {
        byte[] nonceSignature = null;
        if (nonce != null) {
            signature.update(nonce);
            nonceSignature = signature.sign();
        }
        signature.update(data);
        return new SecCheckResult(nonceSignature, signature.sign());
    }
}
