/*
 * Header of a UAF message: protocol version, operation name, appID, a serverData string and
 * extensions. The operation is kept as free text, so nothing here ties it to OperationType. Every
 * field is null until set, and no setter checks its value.
 */
package cn.com.dalrevex.fido.bean.uafclient;

import cn.com.dalrevex.fido.bean.Extension;
import cn.com.dalrevex.fido.bean.Version;

import java.util.List;

public class OperationHeader {
    private Version upv;
    private String op;
    private String appID;
    private String serverData;
    private List<Extension> exts;

    public Version getUpv() { return upv; }
    public void setUpv(Version upv) { this.upv = upv; }
    public String getOp() { return op; }
    public void setOp(String op) { this.op = op; }
    public String getAppID() { return appID; }
    public void setAppID(String appID) { this.appID = appID; }
    public String getServerData() { return serverData; }
    public void setServerData(String serverData) { this.serverData = serverData; }
    public List<Extension> getExts() { return exts; }
    public void setExts(List<Extension> exts) { this.exts = exts; }
}
