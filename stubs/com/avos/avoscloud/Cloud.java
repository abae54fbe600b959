// Stand-in for the LeanCloud cloud: an in-memory store kept in the app's process. Rows live in
// tables by class name, files in a file table with a copy on disk (java.io.tmpdir/avfiles), users'
// passwords apart from their rows. The SDK classes here call it from runnables posted to the main
// Looper, so every operation and its callback happen later on the main thread, in call order.
package com.avos.avoscloud;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Cloud {
    /** A stored reference to a row (or to a file, class "_File"). */
    static final class Ptr {
        final String cls, id;

        Ptr(String cls, String id) {
            this.cls = cls;
            this.id = id;
        }
    }

    static final class Row {
        String id;
        Date created, updated;
        final Map<String, Object> fields = new HashMap<>();
        AVACL acl;
    }

    static final class FileRec {
        byte[] data;
        File disk;
    }

    private static final Map<String, Map<String, Row>> tables = new HashMap<>();
    private static final Map<String, FileRec> files = new HashMap<>();
    private static final Map<String, String> passwords = new HashMap<>();
    static AVUser current;
    private static long lastTime;

    /**
     * Both the operation and its callback run on the main thread here, whereas the LeanCloud SDK
     * does the network work off the main thread and only posts the result back, so a test sees
     * nothing happen until the main Looper is idled.
     */
    static void later(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    /** Strictly increasing, so rows saved in the same millisecond still sort by time. */
    private static Date now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return new Date(lastTime);
    }

    private static Map<String, Row> table(String cls) {
        if (!tables.containsKey(cls)) {
            tables.put(cls, new LinkedHashMap<String, Row>());
        }
        return tables.get(cls);
    }

    private static boolean allowed(Row r, boolean write) {
        return r.acl == null || r.acl.allows(write, current == null ? null : current.getObjectId());
    }

    private static AVException notFound() {
        return new AVException(101, "Object is not found.");
    }

    /** App value to stored value: objects and files become pointers, the rest is kept as it is. */
    private static Object encode(Object v, boolean saveFiles) throws AVException {
        if (v instanceof AVObject) {
            return new Ptr(((AVObject) v).className, ((AVObject) v).objectId);
        }
        if (v instanceof AVFile) {
            AVFile f = (AVFile) v;
            if (f.objectId == null && saveFiles) {
                saveFile(f);
            }
            return new Ptr("_File", f.objectId);
        }
        return v;
    }

    private static Object decode(Object v, boolean fill) {
        if (!(v instanceof Ptr)) {
            return v;
        }
        Ptr p = (Ptr) v;
        if ("_File".equals(p.cls)) {
            AVFile f = new AVFile(null, null);
            f.objectId = p.id;
            return f;
        }
        AVObject o = AVObject.createWithoutData(p.cls, p.id);
        Row r = p.id == null ? null : table(p.cls).get(p.id);
        if (fill && r != null && allowed(r, false)) {
            fill(o, r, null);
        }
        return o;
    }

    /** Replaces o's content with the row's; the pointers named in include come back filled. */
    private static void fill(AVObject o, Row r, Set<String> include) {
        o.data.clear();
        o.dirty.clear();
        o.incs.clear();
        o.acl = null;
        for (Map.Entry<String, Object> e : r.fields.entrySet()) {
            o.data.put(e.getKey(), decode(e.getValue(), include != null && include.contains(e.getKey())));
        }
        o.objectId = r.id;
        o.createdAt = r.created;
        o.updatedAt = r.updated;
    }

    static Number add(Object old, Number n) {
        Number a = old instanceof Number ? (Number) old : 0;
        if (a instanceof Double || a instanceof Float || n instanceof Double || n instanceof Float) {
            return a.doubleValue() + n.doubleValue();
        }
        long s = a.longValue() + n.longValue();
        if (s == (int) s) {
            return Integer.valueOf((int) s);
        }
        return Long.valueOf(s);
    }

    static synchronized void save(AVObject o) throws AVException {
        Row r = null;
        if (o.objectId != null) {
            r = table(o.className).get(o.objectId);
            if (r == null) {
                throw notFound();
            }
            if (!allowed(r, true)) {
                throw new AVException(403, "Forbidden to update by ACL.");
            }
        }
        Map<String, Object> changes = new HashMap<>();
        for (String k : o.dirty) {
            changes.put(k, encode(o.data.get(k), true));
        }
        Date now = now();
        if (r == null) {
            r = new Row();
            r.id = newId();
            r.created = now;
            table(o.className).put(r.id, r);
        }
        r.fields.putAll(changes);
        for (Map.Entry<String, Number> e : o.incs.entrySet()) {
            Number sum = add(r.fields.get(e.getKey()), e.getValue());
            r.fields.put(e.getKey(), sum);
            o.data.put(e.getKey(), sum);
        }
        if (o.acl != null) {
            r.acl = new AVACL(o.acl);
        }
        r.updated = now;
        o.objectId = r.id;
        o.createdAt = r.created;
        o.updatedAt = now;
        o.dirty.clear();
        o.incs.clear();
        o.acl = null;
    }

    static synchronized void fetch(AVObject o, String includeKeys) throws AVException {
        Row r = o.objectId == null ? null : table(o.className).get(o.objectId);
        if (r == null || !allowed(r, false)) {
            throw notFound();
        }
        Set<String> include = new HashSet<>();
        if (includeKeys != null) {
            for (String k : includeKeys.split(",")) {
                include.add(k.trim());
            }
        }
        fill(o, r, include);
    }

    static synchronized void delete(AVObject o) throws AVException {
        if (o.objectId == null) {
            throw new AVException(104, "Missing objectId.");
        }
        Row r = table(o.className).get(o.objectId);
        if (r != null) {
            if (!allowed(r, true)) {
                throw new AVException(403, "Forbidden to delete by ACL.");
            }
            table(o.className).remove(o.objectId);
        }
    }

    private static Object value(Row r, String key) {
        return "objectId".equals(key) ? r.id : "createdAt".equals(key) ? r.created
                : "updatedAt".equals(key) ? r.updated : r.fields.get(key);
    }

    private static boolean same(Object a, Object b) {
        if (b == null || a == null) {
            return a == b;
        }
        if (a instanceof Ptr && b instanceof Ptr) {
            return ((Ptr) b).id != null && ((Ptr) b).id.equals(((Ptr) a).id);
        }
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a.equals(b);
    }

    /** Missing first, then numbers by value, dates by time, text (and the rest) by its String. */
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return String.valueOf(a instanceof Ptr ? ((Ptr) a).id : a)
                .compareTo(String.valueOf(b instanceof Ptr ? ((Ptr) b).id : b));
    }

    static synchronized List<AVObject> find(final AVQuery<?> q) throws AVException {
        List<Row> rows = new ArrayList<>();
        Map<String, Object> where = new HashMap<>();
        for (Map.Entry<String, Object> e : q.where.entrySet()) {
            where.put(e.getKey(), encode(e.getValue(), false));
        }
        for (Row r : table(q.className).values()) {
            boolean ok = allowed(r, false);
            for (Map.Entry<String, Object> e : where.entrySet()) {
                ok = ok && same(value(r, e.getKey()), e.getValue());
            }
            if (ok) {
                rows.add(r);
            }
        }
        if (q.order != null) {
            Collections.sort(rows, new Comparator<Row>() {
                @Override
                public int compare(Row a, Row b) {
                    int c = Cloud.compare(value(a, q.order), value(b, q.order));
                    return q.descending ? -c : c;
                }
            });
        }
        List<AVObject> out = new ArrayList<>();
        int from = Math.max(q.skip, 0);
        // A missing limit means 100 rows, as in LeanCloud, but a limit above 1000 is used as given
        // here, whereas LeanCloud caps it at 1000.
        int to = Math.min(rows.size(), from + (q.limit < 0 ? 100 : q.limit));
        for (int i = from; i < to; i++) {
            AVObject o = AVObject.createWithoutData(q.className, null);
            fill(o, rows.get(i), q.include);
            out.add(o);
        }
        return out;
    }

    private static Row user(String username) {
        for (Row r : table("_User").values()) {
            if (username != null && username.equals(r.fields.get("username"))) {
                return r;
            }
        }
        return null;
    }

    static synchronized void signUp(AVUser u, String password) throws AVException {
        String name = u.getUsername();
        if (name == null || name.isEmpty()) {
            throw new AVException(200, "Username is missing or empty");
        }
        if (password == null || password.isEmpty()) {
            throw new AVException(201, "Password is missing or empty");
        }
        if (user(name) != null) {
            throw new AVException(202, "Username has already been taken.");
        }
        save(u);
        Row r = table("_User").get(u.objectId);
        if (r.acl == null) {
            // Users are readable by all and writable by themselves only.
            r.acl = new AVACL();
            r.acl.setPublicReadAccess(true);
            r.acl.setWriteAccess(u, true);
        }
        passwords.put(u.objectId, password);
        current = u;
    }

    static synchronized AVUser logIn(String username, String password) throws AVException {
        Row r = user(username);
        if (r == null) {
            throw new AVException(211, "Could not find user.");
        }
        if (password == null || !password.equals(passwords.get(r.id))) {
            throw new AVException(210, "The username and password mismatch.");
        }
        AVUser u = new AVUser();
        fill(u, r, null);
        current = u;
        return u;
    }

    private static void saveFile(AVFile f) throws AVException {
        FileRec rec = new FileRec();
        String id = newId();
        rec.data = f.data == null ? new byte[0] : f.data.clone();
        File dir = new File(System.getProperty("java.io.tmpdir"), "avfiles");
        rec.disk = new File(dir, id);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(rec.disk)) {
            out.write(rec.data);
        } catch (IOException e) {
            throw new AVException(-1, "Cannot store file: " + e.getMessage());
        }
        rec.disk.deleteOnExit();
        files.put(id, rec);
        f.objectId = id;
    }

    static synchronized String fileUrl(String id) {
        FileRec rec = id == null ? null : files.get(id);
        // A stored file's URL is a local file: path to its copy on disk, unlike LeanCloud, which
        // serves files over HTTP(S) URLs.
        return rec == null ? null : "file://" + rec.disk.getAbsolutePath();
    }

    static synchronized byte[] fileData(String id) throws AVException {
        FileRec rec = id == null ? null : files.get(id);
        if (rec == null) {
            throw new AVException(101, "File is not found.");
        }
        return rec.data.clone();
    }

    static synchronized void deleteFile(String id) {
        FileRec rec = id == null ? null : files.remove(id);
        if (rec != null) {
            rec.disk.delete();
        }
    }
}
