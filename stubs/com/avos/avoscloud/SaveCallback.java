// Stand-in for the LeanCloud SDK's SaveCallback (see Cloud.java): told once a save has ended, on the main thread.
package com.avos.avoscloud;

public abstract class SaveCallback {
    public abstract void done(AVException e);
}
