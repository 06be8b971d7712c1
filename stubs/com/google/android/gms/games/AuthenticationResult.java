// Stand-in for Google Play Games Services v2 (games.AuthenticationResult), which is not served by Maven Central: only the
// members the SDK calls. It signs in whoever asks.
package com.google.android.gms.games;

public class AuthenticationResult {
    private final boolean authenticated;

    public AuthenticationResult(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }
}
