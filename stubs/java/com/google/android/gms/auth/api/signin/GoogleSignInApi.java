// Stand-in for Google Play services Auth's com.google.android.gms.auth.api.signin.GoogleSignInApi (the member used).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public interface GoogleSignInApi {
    GoogleSignInResult getSignInResultFromIntent(Intent data);
}
