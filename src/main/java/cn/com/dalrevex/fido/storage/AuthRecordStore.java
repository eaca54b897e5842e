package cn.com.dalrevex.fido.storage;

import android.content.Context;
import android.content.SharedPreferences;

import cn.com.dalrevex.fido.bean.record.CounterRecord;

/**
 * Keeps the signature counter of each key (AAID, key ID, user name) in the app's preferences.
 */
public class AuthRecordStore {
    private final SharedPreferences preferences;

    public AuthRecordStore(Context context) {
        // MODE_PRIVATE keeps the counters readable by this app only.
        preferences = context.getSharedPreferences("fido_counters", Context.MODE_PRIVATE);
    }

    /** The stored record, or null when the key has none. */
    public CounterRecord findRecord(String aaid, String keyID, String userName) {
        String key = key(aaid, keyID, userName);
        if (!preferences.contains(key)) {
            return null;
        }
        CounterRecord record = new CounterRecord(aaid, keyID, userName);
        // The default 1 is never used, because contains was checked above.
        record.setCounter(preferences.getInt(key, 1));
        return record;
    }

    public void insertRecord(CounterRecord record) {
        // Insert and update are the same write, so inserting over an existing key overwrites its
        // counter.
        updateRecord(record);
    }

    public void updateRecord(CounterRecord record) {
        // commit blocks until the write is on disk, unlike apply.
        preferences.edit().putInt(key(record.getAaid(), record.getKeyID(), record.getUserName()),
                record.getCounter()).commit();
    }

    private static String key(String aaid, String keyID, String userName) {
        // No part may contain "|", or keys collide: ("a|b","c","d") and ("a","b|c","d") both give
        // "a|b|c|d".
        return aaid + "|" + keyID + "|" + userName;
    }
}
