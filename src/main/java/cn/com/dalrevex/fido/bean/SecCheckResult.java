/*
 * Pairs a data byte array with its signature bytes, stored as given without copying.
 */
package cn.com.dalrevex.fido.bean;

public class SecCheckResult {
    
    public byte[] data;
    
    public byte[] signature;

    public SecCheckResult(byte[] data, byte[] signature) {
        super();
        this.data = data;
        this.signature = signature;
    }
}
