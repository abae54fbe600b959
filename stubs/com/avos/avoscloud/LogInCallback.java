// Stand-in for the LeanCloud SDK's LogInCallback (see Cloud.java): gets the logged-in user, on the main thread.
package com.avos.avoscloud;

public abstract class LogInCallback<T extends AVUser> {
    public abstract void done(T user, AVException e);
}
