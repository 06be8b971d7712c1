package com.ixtefen.sdk.android.log

/**
 * Facts that go with the log lines of one session, such as the logged-in user.
 */
public abstract class LogMetadata
