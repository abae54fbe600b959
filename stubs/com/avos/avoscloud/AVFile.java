// Stand-in for the LeanCloud SDK's AVFile: a file stored in the in-memory store of Cloud.java
// when the row holding it saves, with a copy on disk under java.io.tmpdir/avfiles that getUrl()
// names as a file: URL. Callbacks come later on the main thread.
package com.avos.avoscloud;

public class AVFile {
    final byte[] data;
    String objectId;

    /**
     * The name is ignored in this stub, unlike the SDK's AVFile, which keeps it for getName().
     */
    public AVFile(String name, byte[] data) {
        this.data = data;
    }

    public String getObjectId() {
        return objectId;
    }

    /** "file:///.../avfiles/ID" once stored, null before the save or after a delete. */
    public String getUrl() {
        return Cloud.fileUrl(objectId);
    }

    public void getDataInBackground(final GetDataCallback callback) {
        Cloud.later(new Runnable() {
            @Override
            public void run() {
                byte[] bytes = null;
                AVException error = null;
                try {
                    bytes = objectId == null && data != null ? data.clone() : Cloud.fileData(objectId);
                } catch (AVException e) {
                    error = e;
                }
                callback.done(bytes, error);
            }
        });
    }

    public static void withObjectIdInBackground(final String objectId, final GetFileCallback<AVFile> callback) {
        Cloud.later(new Runnable() {
            @Override
            public void run() {
                if (Cloud.fileUrl(objectId) == null) {
                    callback.done(null, new AVException(101, "File is not found."));
                } else {
                    AVFile f = new AVFile(null, null);
                    f.objectId = objectId;
                    callback.done(f, null);
                }
            }
        });
    }

    public void deleteInBackground() {
        Cloud.later(new Runnable() {
            @Override
            public void run() {
                Cloud.deleteFile(objectId);
            }
        });
    }
}
