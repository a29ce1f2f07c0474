// Stand-in for Google Play services Auth's com.google.android.gms.auth.api.signin.GoogleSignInAccount (not in
// play-services-basement 18.4.0). Serializable so a test can hand one in as the sign-in Intent's
// "googleSignInAccount" extra (see GoogleSignIn).
package com.google.android.gms.auth.api.signin;

import java.io.Serializable;

public class GoogleSignInAccount implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String idToken;
    private final String email;
    private final String displayName;

    /** Stand-in constructor (the real one is internal): what a finished sign-in would carry. */
    public GoogleSignInAccount(String id, String idToken, String email, String displayName) {
        this.id = id;
        this.idToken = idToken;
        this.email = email;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }
}
