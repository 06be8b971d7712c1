// Stand-in for Google Play Games Services v2 (games.RecallClient), which is not served by Maven Central: only the
// members the SDK calls. It signs in whoever asks.
package com.google.android.gms.games;

import com.google.android.gms.games.recall.RecallAccess;
import com.google.android.gms.tasks.Task;

public interface RecallClient {
    /** A recall session of the signed-in player. */
    Task<RecallAccess> requestRecallAccess();
}
