// Stand-in for Twitter Kit 3.x (core.TwitterCore), which is not served by Maven Central: only the members the
// SDK calls, as a plain working version.
package com.twitter.sdk.android.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import okhttp3.OkHttpClient;

/** Twitter Kit's state: the app's keys, the signed-in session, the worker for its calls. */
public class TwitterCore {
    static volatile TwitterCore instance;

    private final TwitterAuthConfig authConfig;
    private final SessionManager<TwitterSession> sessionManager = new SessionManager<>();
    private final ExecutorService executorService;
    private final Logger logger;
    private final OkHttpClient httpClient = new OkHttpClient();

    TwitterCore(TwitterConfig config) {
        authConfig = config.authConfig;
        executorService = config.executorService != null ? config.executorService : Executors.newCachedThreadPool();
        logger = config.logger != null ? config.logger : new DefaultLogger(android.util.Log.WARN);
    }

    public static TwitterCore getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Must initialize Twitter before using getInstance()");
        }
        return instance;
    }

    public TwitterAuthConfig getAuthConfig() {
        return authConfig;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public Logger getLogger() {
        return logger;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }
}
