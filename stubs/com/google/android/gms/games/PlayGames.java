// Stand-in for Google Play Games Services v2 (games.PlayGames), which is not served by Maven Central: only the
// members the SDK calls. It signs in whoever asks.
package com.google.android.gms.games;

import android.app.Activity;
import com.google.android.gms.games.recall.RecallAccess;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * Clients of the signed-in player. Signing in always succeeds: the player is made from the app
 * (its package), and codes and recall sessions from the player and the request.
 */
public final class PlayGames {
    private static volatile String player;

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        requireInitialized();
        return new GamesSignInClient() {
            @Override
            public Task<AuthenticationResult> isAuthenticated() {
                return Tasks.forResult(new AuthenticationResult(player != null));
            }

            @Override
            public Task<AuthenticationResult> signIn() {
                player = "g" + hash(activity.getPackageName()).substring(0, 20);
                return Tasks.forResult(new AuthenticationResult(true));
            }

            @Override
            public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
                String signedIn = player;
                if (signedIn == null) return Tasks.forException(new IllegalStateException("no signed-in player"));
                String nonce = UUID.randomUUID().toString();
                return Tasks.forResult("pgs." + signedIn + "." + hash(serverClientId + "/" + signedIn + "/" + nonce).substring(0, 24));
            }
        };
    }

    public static RecallClient getRecallClient(Activity activity) {
        requireInitialized();
        return () -> {
            String signedIn = player;
            if (signedIn == null) return Tasks.forException(new IllegalStateException("no signed-in player"));
            return Tasks.forResult(new RecallAccess("recall." + hash(signedIn + "/" + activity.getPackageName()).substring(0, 24)));
        };
    }

    private static void requireInitialized() {
        if (PlayGamesSdk.context == null) {
            throw new IllegalStateException("PlayGamesSdk.initialize must be called first");
        }
    }

    private static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
