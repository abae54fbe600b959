// Stand-in for the LeanCloud SDK's FindCallback (see Cloud.java): gets a query's rows, on the main thread.
package com.avos.avoscloud;

import java.util.List;

public abstract class FindCallback<T extends AVObject> {
    public abstract void done(List<T> list, AVException e);
}
