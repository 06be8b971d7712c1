package com.ixtefen.gmsdkunity.model;

import com.ixtefen.sdk.android.model.MSDKError;

/**
 * A result sent to the game: code 0 on success, otherwise the error's code, with its message.
 */
public class BaseResult {
    public int code;
    public String message;

    public void setMSDKError(MSDKError error) {
        code = error.getCode();
        message = error.getMessage();
    }
}
