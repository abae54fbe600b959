// Stand-in for the LeanCloud SDK's AVObject: a row of a class, kept by the in-memory store of
// Cloud.java. Changes (put, increment, setACL) are sent when the row saves; every callback comes
// later on the main thread.
package com.avos.avoscloud;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class AVObject {
    final String className;
    String objectId;
    Date createdAt, updatedAt;
    final Map<String, Object> data = new HashMap<>();
    final Set<String> dirty = new HashSet<>();
    final Map<String, Number> incs = new HashMap<>();
    AVACL acl;

    public AVObject(String className) {
        this.className = className;
    }

    /** A reference to a stored row; the "_User" class gives an AVUser. Fields come with a fetch. */
    public static AVObject createWithoutData(String className, String objectId) {
        AVObject o = "_User".equals(className) ? new AVUser() : new AVObject(className);
        o.objectId = objectId;
        return o;
    }

    /** Values are kept as given: an EditText's Editable stays an Editable, not a String. */
    public void put(String key, Object value) {
        data.put(key, value);
        dirty.add(key);
        incs.remove(key);
    }

    /** Adds n here at once, and to the stored value (whatever it is by then) when the row saves. */
    public void increment(String key, Number n) {
        data.put(key, Cloud.add(data.get(key), n));
        if (!dirty.contains(key)) {
            incs.put(key, Cloud.add(incs.get(key), n));
        }
    }

    public String getString(String key) {
        Object v = data.get(key);
        return v instanceof String ? (String) v : null;
    }

    public int getInt(String key) {
        Object v = data.get(key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public AVFile getAVFile(String key) {
        Object v = data.get(key);
        return v instanceof AVFile ? (AVFile) v : null;
    }

    public AVUser getAVUser(String key) {
        Object v = data.get(key);
        return v instanceof AVUser ? (AVUser) v : null;
    }

    public String getObjectId() {
        return objectId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setACL(AVACL acl) {
        this.acl = acl;
    }

    public void saveInBackground(final SaveCallback callback) {
        Cloud.later(new Runnable() {
            @Override
            public void run() {
                AVException error = null;
                try {
                    Cloud.save(AVObject.this);
                } catch (AVException e) {
                    error = e;
                }
                if (callback != null) {
                    callback.done(error);
                }
            }
        });
    }

    public void fetchInBackground(GetCallback<AVObject> callback) {
        fetchInBackground(null, callback);
    }

    /** Fills this same object from its row; includeKeys (comma-separated) come back filled too. */
    public void fetchInBackground(final String includeKeys, final GetCallback<AVObject> callback) {
        Cloud.later(new Runnable() {
            @Override
            public void run() {
                try {
                    Cloud.fetch(AVObject.this, includeKeys);
                } catch (AVException e) {
                    if (callback != null) {
                        callback.done(null, e);
                    }
                    return;
                }
                if (callback != null) {
                    callback.done(AVObject.this, null);
                }
            }
        });
    }

    public void deleteInBackground() {
        deleteInBackground(null);
    }

    public void deleteInBackground(final DeleteCallback callback) {
        Cloud.later(new Runnable() {
            @Override
            public void run() {
                AVException error = null;
                try {
                    Cloud.delete(AVObject.this);
                } catch (AVException e) {
                    error = e;
                }
                if (callback != null) {
                    callback.done(error);
                }
            }
        });
    }

    /** Fields plus className, objectId, createdAt, updatedAt; pointers are objects with "objectId". */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("className", className);
            json.put("objectId", objectId);
            json.put("createdAt", iso(createdAt));
            json.put("updatedAt", iso(updatedAt));
            for (Map.Entry<String, Object> e : data.entrySet()) {
                json.put(e.getKey(), toJson(e.getValue()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    private static Object toJson(Object v) throws JSONException {
        if (v instanceof AVObject) {
            return ((AVObject) v).toJSONObject().put("__type", "Pointer");
        }
        if (v instanceof AVFile) {
            AVFile f = (AVFile) v;
            return new JSONObject().put("__type", "File").put("objectId", f.objectId).put("url", f.getUrl());
        }
        if (v instanceof Date) {
            return iso((Date) v);
        }
        return v == null ? JSONObject.NULL : v;
    }

    private static String iso(Date d) {
        if (d == null) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }
}
