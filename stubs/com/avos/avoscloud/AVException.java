// Stand-in for the LeanCloud SDK's AVException (see Cloud.java): an error with LeanCloud's message.
package com.avos.avoscloud;

public class AVException extends Exception {
    /**
     * The code is dropped in this stub, unlike the SDK's AVException, which keeps it for
     * getCode().
     */
    public AVException(int code, String message) {
        super(message);
    }
}
