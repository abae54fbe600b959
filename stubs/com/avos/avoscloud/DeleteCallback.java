// Stand-in for the LeanCloud SDK's DeleteCallback (see Cloud.java): told once a delete has ended, on the main thread.
package com.avos.avoscloud;

public abstract class DeleteCallback {
    public abstract void done(AVException e);
}
