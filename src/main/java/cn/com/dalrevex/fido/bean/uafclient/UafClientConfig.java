package cn.com.dalrevex.fido.bean.uafclient;

/**
 * The kinds of request handed to a third-party UAF client.
 */
public final class UafClientConfig {
    /**
     * The values must stay distinct, because callers tell request kinds apart by them.
     */
    public static final int DISCOVER = 1;
    public static final int CHECK_POLICY = 2;
    public static final int UAF_OPERATION = 3;
    public static final int UAF_OPERATION_COMPLETION_STATUS = 4;
}
