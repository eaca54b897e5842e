/*
 * Stores key entries as one JSON array string in private shared preferences. Each public method
 * loads the whole array, works on it in memory and, when it changes something, writes all of it
 * back. It holds the instance lock throughout, so two calls on one instance cannot interleave
 * their read-modify-write.
 */
package cn.com.dalrevex.fido.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The key handles kept for the local authenticators: one entry per registered key with its
 * authenticator index, appID, key ID (base64url, as the server knows it), key handle and user name.
 */
public class FidoStorage {
    private static final String KEY_HANDLES = "keyHandles";

    private final SharedPreferences preferences;

    public FidoStorage(Context context) {
        preferences = context.getSharedPreferences("fido_storage", Context.MODE_PRIVATE);
    }

    /**
     * Appends without looking for an existing keyID, so saving twice leaves two entries;
     * findKeyHandles returns both and removeKeyHandle deletes both.
     */
    public synchronized void saveKeyHandle(int authenticatorIndex, String appID, String keyID, String keyHandle,
            String userName) {
        JSONObject entry = new JSONObject();
        entry.put("authenticatorIndex", authenticatorIndex);
        entry.put("appID", appID);
        entry.put("keyID", keyID);
        entry.put("keyHandle", keyHandle);
        entry.put("userName", userName);
        JSONArray entries = load();
        entries.add(entry);
        store(entries);
    }

    /** The entries of an authenticator for an appID. */
    public synchronized List<JSONObject> findKeyHandles(int authenticatorIndex, String appID) {
        List<JSONObject> found = new ArrayList<>();
        for (Object o : load()) {
            JSONObject entry = (JSONObject) o;
            // TextUtils.equals treats two nulls as equal, so a null appID matches entries saved
            // with null.
            if (entry.getIntValue("authenticatorIndex") == authenticatorIndex
                    && TextUtils.equals(appID, entry.getString("appID"))) {
                found.add(entry);
            }
        }
        return found;
    }

    public synchronized void removeKeyHandle(int authenticatorIndex, String keyID) {
        JSONArray entries = load();
        // The iterator's remove lets matches drop out mid-walk; the array is written back even
        // when nothing matched.
        for (Iterator<Object> it = entries.iterator(); it.hasNext(); ) {
            JSONObject entry = (JSONObject) it.next();
            if (entry.getIntValue("authenticatorIndex") == authenticatorIndex
                    && TextUtils.equals(keyID, entry.getString("keyID"))) {
                it.remove();
            }
        }
        store(entries);
    }

    private JSONArray load() {
        // No stored value yet gives an empty array rather than null.
        String json = preferences.getString(KEY_HANDLES, null);
        return json == null ? new JSONArray() : JSON.parseArray(json);
    }

    private void store(JSONArray entries) {
        preferences.edit().putString(KEY_HANDLES, entries.toJSONString()).commit();
    }
}
