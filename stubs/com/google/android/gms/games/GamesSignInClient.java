// Stand-in for Google Play Games Services v2 (games.GamesSignInClient), which is not served by Maven Central: only the
// members the SDK calls. It signs in whoever asks.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public interface GamesSignInClient {
    Task<AuthenticationResult> isAuthenticated();

    Task<AuthenticationResult> signIn();

    /** An auth code the game's server exchanges with Google; needs a signed-in player. */
    Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken);
}
