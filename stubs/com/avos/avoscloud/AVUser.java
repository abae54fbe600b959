// Stand-in for the LeanCloud SDK's AVUser: a row of class "_User" in the in-memory store of
// Cloud.java. Sign-up refuses a taken name, log-in a wrong password; either one, on success, makes
// the user getCurrentUser(). Callbacks come later on the main thread.
package com.avos.avoscloud;

public class AVUser extends AVObject {
    private String password;

    public AVUser() {
        super("_User");
    }

    /** The signed-up or logged-in user, null after logOut(). */
    public static AVUser getCurrentUser() {
        return Cloud.current;
    }

    public static void logOut() {
        Cloud.current = null;
    }

    public String getUsername() {
        return getString("username");
    }

    public void setUsername(String username) {
        put("username", username);
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void signUpInBackground(final SignUpCallback callback) {
        Cloud.later(new Runnable() {
            @Override
            public void run() {
                AVException error = null;
                try {
                    Cloud.signUp(AVUser.this, password);
                    password = null;
                } catch (AVException e) {
                    error = e;
                }
                if (callback != null) {
                    callback.done(error);
                }
            }
        });
    }

    public static void logInInBackground(final String username, final String password,
                                         final LogInCallback<AVUser> callback) {
        Cloud.later(new Runnable() {
            @Override
            public void run() {
                AVUser user = null;
                AVException error = null;
                try {
                    user = Cloud.logIn(username, password);
                } catch (AVException e) {
                    error = e;
                }
                if (callback != null) {
                    callback.done(user, error);
                }
            }
        });
    }
}
