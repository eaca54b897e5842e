package cn.com.dalrevex.fido.bean;

/**
 * A UAF extension: id, data and whether an authenticator that does not know it must fail.
 */
public class Extension {
    private String id;
    private String data;
    /**
     * The getter and setter keep the underscore, so the JSON property name is fail_if_unknown; it
     * defaults to false.
     */
    private boolean fail_if_unknown;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
    public boolean getFail_if_unknown() { return fail_if_unknown; }
    public void setFail_if_unknown(boolean fail_if_unknown) { this.fail_if_unknown = fail_if_unknown; }
}
