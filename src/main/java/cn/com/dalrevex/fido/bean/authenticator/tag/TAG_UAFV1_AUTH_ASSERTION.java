/*
 * Builds the authentication assertion bytes: a 2-byte cmd, a 2-byte length, then the serialized
 * signed data, a signature entry and the serialized extension, each included only when present.
 */
package cn.com.dalrevex.fido.bean.authenticator.tag;

import cn.com.dalrevex.fido.util.CodecUtils;
import cn.com.dalrevex.fido.util.Utility;

/**
 * 认证指令的认证响应数据格式。
 */
public class TAG_UAFV1_AUTH_ASSERTION {

    public short cmd = 15874;
    public TAG_UAFV1_SIGNED_DATA signedData;                 //用户认证信息
    public byte[] signature;                                 //数字签名
    public TAG_EXTENSION extension;                          //认证器特定扩展

    public byte[] serialize() {

        byte[] buffer = new byte[2048];

        int idx = 0;
        Utility.shortToByte(buffer, idx, idx += 2, cmd);
        idx += 2;  // 长度字段，最后写入

        int paraLen;
        if (null != signedData) {
            byte[] byteData = signedData.serialize();
            paraLen = byteData.length;
            System.arraycopy(byteData, 0, buffer, idx, paraLen);
            idx += paraLen;
        }

        if (CodecUtils.isNonEmptyBytes(signature)) {
            // The signature is framed here as type, length and bytes, while the two nested objects
            // frame themselves.
            Utility.shortToByte(buffer, idx, idx += 2, 11782);
            paraLen = signature.length;
            Utility.shortToByte(buffer, idx, idx += 2, paraLen);
            System.arraycopy(signature, 0, buffer, idx, paraLen);
            idx += paraLen;
        }

        if (null != extension) {
            byte[] byteData = extension.serialize();
            paraLen = byteData.length;
            System.arraycopy(byteData, 0, buffer, idx, paraLen);
            idx += paraLen;
        }

        // With 20 bytes of signed data, a 64-byte signature and no extension, idx is 4+20+4+64=92
        // and the length field holds 88.
        int cmdLength = idx;
        Utility.shortToByte(buffer, 2, 4, cmdLength - 4);
        byte[] result = new byte[cmdLength];
        System.arraycopy(buffer, 0, result, 0, result.length);
        return result;
    }

}
