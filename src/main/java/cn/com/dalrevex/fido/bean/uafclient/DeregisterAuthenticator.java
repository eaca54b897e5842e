/*
 * Names one key to deregister by its AAID and key ID strings; both start null.
 */
package cn.com.dalrevex.fido.bean.uafclient;

public class DeregisterAuthenticator {
    private String aaid;
    private String keyID;

    public String getAaid() { return aaid; }
    public void setAaid(String aaid) { this.aaid = aaid; }
    public String getKeyID() { return keyID; }
    public void setKeyID(String keyID) { this.keyID = keyID; }
}
