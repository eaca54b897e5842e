package cn.com.dalrevex.fido.bean.record;

/**
 * Signature counter of one key, keyed by AAID, key ID and user name. A new record holds 1: the
 * callers report 1 for a new key and the stored value plus one on every later use.
 */
public class CounterRecord {
    private final String aaid;
    private final String keyID;
    private final String userName;
    private int counter = 1;

    /**
     * Nothing is checked here. AuthRecordStore joins the three parts into its preference key, with
     * a null part written as "null".
     */
    public CounterRecord(String aaid, String keyID, String userName) {
        this.aaid = aaid;
        this.keyID = keyID;
        this.userName = userName;
    }

    public String getAaid() {
        return aaid;
    }

    public String getKeyID() {
        return keyID;
    }

    public String getUserName() {
        return userName;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }
}
