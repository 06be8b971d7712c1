// Stand-in for Twitter Kit 3.x (core.SessionManager), which is not served by Maven Central: only the members the
// SDK calls, as a plain working version.
package com.twitter.sdk.android.core;

/** The signed-in session, kept for the life of the process. */
public class SessionManager<T> {
    private volatile T activeSession;

    public T getActiveSession() {
        return activeSession;
    }

    public void setActiveSession(T session) {
        activeSession = session;
    }

    public void clearActiveSession() {
        activeSession = null;
    }
}
