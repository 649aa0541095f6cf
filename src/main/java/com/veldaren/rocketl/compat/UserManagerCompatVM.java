package com.veldaren.rocketl.compat;

import android.content.Context;
import android.os.UserManager;

/**
 * Per-user state. Before N a profile has no quiet mode and is always unlocked.
 */
public class UserManagerCompatVM {

    protected final UserManager mUserManager;

    UserManagerCompatVM(Context context) {
        mUserManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
    }

    public boolean isQuietModeEnabled(UserHandleCompat user) {
        return false;
    }

    public boolean isUserUnlocked(UserHandleCompat user) {
        return true;
    }
}
