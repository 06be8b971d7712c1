// Stand-in for Twitter Kit 3.x (core.identity.AuthState), which is not served by Maven Central: only the members the
// SDK calls, as a plain working version.
package com.twitter.sdk.android.core.identity;

import java.util.concurrent.atomic.AtomicReference;

/** The login in progress: the handler that takes its result. */
public class AuthState {
    private final AtomicReference<AuthHandler> authHandlerRef = new AtomicReference<>(null);

    public AuthHandler getAuthHandler() {
        return authHandlerRef.get();
    }

    protected void setAuthHandler(AuthHandler handler) {
        authHandlerRef.set(handler);
    }

    public boolean isAuthorizeInProgress() {
        return authHandlerRef.get() != null;
    }

    public void endAuthorize() {
        authHandlerRef.set(null);
    }
}
