// Stand-in for the LeanCloud SDK's GetFileCallback (see Cloud.java): gets a file looked up by its id, on the main thread.
package com.avos.avoscloud;

public abstract class GetFileCallback<T extends AVFile> {
    public abstract void done(T file, AVException e);
}
