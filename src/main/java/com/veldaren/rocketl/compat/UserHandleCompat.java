/*
 * Wraps a platform UserHandle. myUserHandle wraps the calling process's user, and fromUser returns
 * null for a null user instead of wrapping it.
 */
package com.veldaren.rocketl.compat;

import android.os.Process;
import android.os.UserHandle;

public class UserHandleCompat {
    private final UserHandle mUser;

    private UserHandleCompat(UserHandle user) {
        mUser = user;
    }

    public static UserHandleCompat myUserHandle() {
        return new UserHandleCompat(Process.myUserHandle());
    }

    public static UserHandleCompat fromUser(UserHandle user) {
        return user == null ? null : new UserHandleCompat(user);
    }

    public UserHandle getUser() {
        return mUser;
    }
}
