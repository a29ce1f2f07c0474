// Stand-in for Google Play services Auth's com.google.android.gms.auth.api.signin.GoogleSignInOptions (+Builder;
// not in play-services-basement 18.4.0).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleSignInOptions {
    /**
     * DEFAULT_SIGN_IN here carries no scopes, no email and no server client id, unlike Google Play
     * services, whose default requests the user's ID and basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new Builder().build();

    private final List<Scope> scopes;
    private final boolean emailRequested;
    private final String serverClientId;

    private GoogleSignInOptions(List<Scope> scopes, boolean emailRequested, String serverClientId) {
        this.scopes = Collections.unmodifiableList(new ArrayList<>(scopes));
        this.emailRequested = emailRequested;
        this.serverClientId = serverClientId;
    }

    public static final class Builder {
        private final List<Scope> scopes = new ArrayList<>();
        private boolean emailRequested;
        private String serverClientId;

        /**
         * Private here, whereas Google Play services offers a public no-argument Builder.
         */
        private Builder() {
        }

        public Builder(GoogleSignInOptions options) {
            scopes.addAll(options.scopes);
            emailRequested = options.emailRequested;
            serverClientId = options.serverClientId;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope);
            Collections.addAll(this.scopes, scopes);
            return this;
        }

        public Builder requestEmail() {
            emailRequested = true;
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes, emailRequested, serverClientId);
        }
    }
}
