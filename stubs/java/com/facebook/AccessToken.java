// Stand-in for the Facebook SDK's com.facebook.AccessToken (Facebook's server is not reachable here).
package com.facebook;

public final class AccessToken {
    private String token;

    public String getToken() {
        return token;
    }
}
