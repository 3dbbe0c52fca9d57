// Stand-in for the Facebook SDK's AccessToken (the SDK is not in this build): nobody is signed in.
package com.facebook;

public class AccessToken {

    private final String token;

    /**
     * Takes only the token string, unlike the SDK constructor.
     */
    public AccessToken(String token) {
        this.token = token;
    }

    /** No Facebook session exists here, so there is never a current token. */
    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public String getToken() {
        return token;
    }
}
