package cn.com.dalrevex.fido.bean.uafclient;

/**
 * A UAF message as the client API passes it: the protocol message JSON and optional data.
 */
public class UAFMessage {
    public String uafProtocolMessage;
    /**
     * Both are plain strings, and additionalData may stay null.
     */
    public String additionalData;
}
