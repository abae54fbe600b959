// Stand-in for the LeanCloud SDK's GetDataCallback (see Cloud.java): gets a file's bytes, on the main thread.
package com.avos.avoscloud;

public abstract class GetDataCallback {
    public abstract void done(byte[] data, AVException e);
}
