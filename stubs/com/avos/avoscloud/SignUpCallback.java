// Stand-in for the LeanCloud SDK's SignUpCallback (see Cloud.java): told once a sign-up has ended, on the main thread.
package com.avos.avoscloud;

public abstract class SignUpCallback {
    public abstract void done(AVException e);
}
