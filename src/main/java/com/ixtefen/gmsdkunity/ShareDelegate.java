package com.ixtefen.gmsdkunity;

import android.app.Activity;

import com.ixtefen.gmsdkunity.model.BaseResult;
import com.ixtefen.sdk.android.model.CommonError;
import com.ixtefen.sdk.android.share.model.ShareContent;
import com.ixtefen.sdk.android.share.ui.ShareProxyActivity;

/**
 * Base of the bridge's share features: a share runs in the SDK's share screen, over the game
 * activity, with the share component of the platform; its outcome reaches the game as
 * OnShareResult (code 0, or the error).
 */
public class ShareDelegate {

    protected static void doShare(int platformType, ShareContent content) {
        SdkUnity.log("doShare() called with: platformType = [" + platformType + "], content = [" + content + "]");
        BaseResult shareResult = new BaseResult();
        Activity activity = SdkUnity.getGameActivity();
        if (activity == null) {
            shareResult.setMSDKError(CommonError.UNSUPPORTED_OPERATION);
            SdkUnity.sendToGame(MsgType.OnShareResult, shareResult);
            return;
        }
        activity.runOnUiThread(() -> ShareProxyActivity.Companion.share(activity, platformType, content, result -> {
            if (!result.isSuccess()) {
                shareResult.setMSDKError(result.getErrorInfo());
            }
            SdkUnity.sendToGame(MsgType.OnShareResult, shareResult);
        }));
    }
}
