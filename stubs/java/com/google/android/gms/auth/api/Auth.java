// Stand-in for Google Play services Auth's com.google.android.gms.auth.api.Auth (GoogleSignInApi entry point).
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public final class Auth {
    /** Reads the result the same way as GoogleSignIn.getSignedInAccountFromIntent. */
    public static final GoogleSignInApi GoogleSignInApi = data -> {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        if (task.isSuccessful()) return new GoogleSignInResult(task.getResult(), Status.RESULT_SUCCESS);
        Exception e = task.getException();
        return new GoogleSignInResult(null, e instanceof ApiException ? ((ApiException) e).getStatus() : Status.RESULT_INTERNAL_ERROR);
    };

    private Auth() {
    }
}
