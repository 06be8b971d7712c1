// Stand-in for Twitter Kit 3.x (core.TwitterConfig), which is not served by Maven Central: only the members the
// SDK calls, as a plain working version.
package com.twitter.sdk.android.core;

import android.content.Context;
import java.util.concurrent.ExecutorService;

/** What Twitter.initialize sets Twitter Kit up with. */
public class TwitterConfig {
    /**
     * Nothing reads debug in these stubs, so setting it changes nothing, unlike Twitter Kit, where
     * Twitter.initialize keeps it for Twitter.isDebug.
     */
    final Context context;
    final Logger logger;
    final TwitterAuthConfig authConfig;
    final ExecutorService executorService;
    final boolean debug;

    private TwitterConfig(Builder builder) {
        context = builder.context;
        logger = builder.logger;
        authConfig = builder.authConfig;
        executorService = builder.executorService;
        debug = builder.debug;
    }

    public static class Builder {
        private final Context context;
        private Logger logger;
        private TwitterAuthConfig authConfig;
        private ExecutorService executorService;
        private boolean debug;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder logger(Logger logger) {
            this.logger = logger;
            return this;
        }

        public Builder twitterAuthConfig(TwitterAuthConfig authConfig) {
            this.authConfig = authConfig;
            return this;
        }

        public Builder executorService(ExecutorService executorService) {
            this.executorService = executorService;
            return this;
        }

        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public TwitterConfig build() {
            return new TwitterConfig(this);
        }
    }
}
