// Stand-in for the Facebook SDK's com.facebook.login.LoginManager. Facebook sign-in is Facebook's service and is
// not rebuilt: logging in starts nothing (no result ever comes back); logging out has nothing to forget.
package com.facebook.login;

import android.util.Log;

import androidx.fragment.app.Fragment;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        Log.w("LoginManager", "Facebook login is not available here (stand-in); permissions " + permissions);
    }

    public void logOut() {
    }
}
