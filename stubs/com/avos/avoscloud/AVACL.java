// Stand-in for the LeanCloud SDK's AVACL: who may read and write a row of the in-memory store of
// Cloud.java. A row saved with no public read is found and fetched only by the users named here.
package com.avos.avoscloud;

import java.util.HashSet;
import java.util.Set;

public class AVACL {
    private boolean publicRead, publicWrite;
    private final Set<String> readers = new HashSet<>(), writers = new HashSet<>();

    public AVACL() {
    }

    AVACL(AVACL other) {
        publicRead = other.publicRead;
        publicWrite = other.publicWrite;
        readers.addAll(other.readers);
        writers.addAll(other.writers);
    }

    public void setPublicReadAccess(boolean allowed) {
        publicRead = allowed;
    }

    public void setPublicWriteAccess(boolean allowed) {
        publicWrite = allowed;
    }

    public void setReadAccess(AVUser user, boolean allowed) {
        set(readers, user, allowed);
    }

    public void setWriteAccess(AVUser user, boolean allowed) {
        set(writers, user, allowed);
    }

    private static void set(Set<String> users, AVUser user, boolean allowed) {
        if (user != null && user.getObjectId() != null) {
            if (allowed) {
                users.add(user.getObjectId());
            } else {
                users.remove(user.getObjectId());
            }
        }
    }

    boolean allows(boolean write, String userId) {
        return write ? publicWrite || writers.contains(userId) : publicRead || readers.contains(userId);
    }
}
