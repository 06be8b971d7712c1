// Stand-in for Google Play Games Services v2 (games.recall.RecallAccess), which is not served by Maven Central: only the
// members the SDK calls. It signs in whoever asks.
package com.google.android.gms.games.recall;

public class RecallAccess {
    private final String sessionId;

    public RecallAccess(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
