package com.ixtefen.gmsdkunity;

/**
 * The messages the SDK sends to the game; each name is the method Unity calls with it.
 */
public enum MsgType {
    OnRegistrationFormDialogShown,
    OnRegistrationFormDialogClosed,
    OnRegistrationFormResult,
    OnGetUserVerificationInfo,
    OnOpenCustomTabsCompletion,
    OnReceiveWebViewLog,
    OnCaptureScreenshotCompletion,
    OnRunJavascriptCompletion,
    OnJavaScriptPostMessage,
    OnShareResult
}
