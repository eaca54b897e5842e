/*
 * Names a protocol and its version, both kept as strings.
 */
package cn.com.dalrevex.fido.bean.model;

public final class ProtocolInfo {
    public String protocol;

    public String protocolVersion;
}
