// Stand-in for the LeanCloud SDK's AVQuery: a query run on the in-memory store of Cloud.java.
// Only rows the current user may read are found; the results come later on the main thread.
package com.avos.avoscloud;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AVQuery<T extends AVObject> {
    final String className;
    final Map<String, Object> where = new HashMap<>();
    final Set<String> include = new HashSet<>();
    String order;
    boolean descending;
    int skip;
    int limit = -1;

    public AVQuery(String className) {
        this.className = className;
    }

    /** At most n rows; LeanCloud's default when not set is 100. */
    public AVQuery<T> limit(int n) {
        limit = n;
        return this;
    }

    public AVQuery<T> skip(int n) {
        skip = n;
        return this;
    }

    /** The pointer in this field comes back filled. */
    public AVQuery<T> include(String key) {
        include.add(key);
        return this;
    }

    /** An AVObject or AVUser matches the pointer with its objectId; null matches a missing field. */
    public AVQuery<T> whereEqualTo(String key, Object value) {
        where.put(key, value);
        return this;
    }

    /** Any field, createdAt and updatedAt too; replaces an earlier order. */
    public AVQuery<T> orderByAscending(String key) {
        order = key;
        descending = false;
        return this;
    }

    public AVQuery<T> orderByDescending(String key) {
        order = key;
        descending = true;
        return this;
    }

    public void findInBackground(final FindCallback<T> callback) {
        Cloud.later(new Runnable() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                List<T> list = null;
                AVException error = null;
                try {
                    list = (List<T>) Cloud.find(AVQuery.this);
                } catch (AVException e) {
                    error = e;
                }
                if (callback != null) {
                    callback.done(list, error);
                }
            }
        });
    }
}
