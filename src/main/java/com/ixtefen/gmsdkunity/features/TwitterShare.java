/*
 * Converts Twitter share requests into nested payloads in three steps: a plain text payload with
 * link, caption and hashtags, a Twitter text wrapper that adds the edit-text flag, and for images
 * or videos an outer wrapper that adds the local media file. The class holds no state, and every
 * method ends with a single doShare call. The text steps are the same in all three methods, so a
 * change to hashtag or edit handling has to be made in each of them.
 */
package com.ixtefen.gmsdkunity.features;

import com.ixtefen.gmsdkunity.ShareDelegate;
import com.ixtefen.sdk.android.model.PlatformType;
import com.ixtefen.sdk.android.share.model.ShareImageFileContent;
import com.ixtefen.sdk.android.share.model.ShareTextContent;
import com.ixtefen.sdk.android.share.model.ShareVideoFileContent;
import com.ixtefen.sdk.android.share.twitter.model.TwitterShareImageContent;
import com.ixtefen.sdk.android.share.twitter.model.TwitterShareTextContent;
import com.ixtefen.sdk.android.share.twitter.model.TwitterShareVideoContent;

/**
 * Each method builds a ShareTextContent, wraps it in a TwitterShareTextContent carrying the edit
 * flag, and for images or videos wraps that again with the media file. All of them pass
 * PlatformType.TWITTER to doShare.
 */
@SuppressWarnings({"RedundantSuppression", "unused"})
public class TwitterShare extends ShareDelegate {

    // The parameter order here is content then link, while the payload builder sets link first;
    // callers must pass arguments in the declared order.
    @SuppressWarnings("unused")
    public static void shareLinkToTwitter(String content, String link, boolean enableEditText, String... hashtags) {
        // The hashtags varargs may be empty, in which case an empty array is passed.
        ShareTextContent textContent = new ShareTextContent.Builder()
                .link(link)
                .content(content)
                .hashtags(hashtags)
                .build();

        // enableEditText travels only on this wrapper, not on the inner text payload, so media
        // shares get it through the nested text.
        TwitterShareTextContent twitterTextContent = new TwitterShareTextContent.Builder()
                .text(textContent)
                .enableEditText(enableEditText)
                .build();

        doShare(PlatformType.TWITTER, twitterTextContent);
    }

    @SuppressWarnings("unused")
    public static void shareImageToTwitter(String imagePath, String content, String link, boolean enableEditText, String... hashtags) {

        // Same text payload as the link share; here the link stays part of the caption rather than
        // being the shared object.
        ShareTextContent textContent = new ShareTextContent.Builder()
                .link(link)
                .content(content)
                .hashtags(hashtags)
                .build();

        TwitterShareTextContent twitterTextContent = new TwitterShareTextContent.Builder()
                .text(textContent)
                .enableEditText(enableEditText)
                .build();

        // The shared image comes from the local imagePath; link stays inside the text.
        ShareImageFileContent imageFileContent = new ShareImageFileContent(imagePath);

        // The image wrapper holds the complete Twitter text wrapper, so caption, link, hashtags
        // and the edit flag all go with the image.
        doShare(PlatformType.TWITTER, new TwitterShareImageContent.Builder()
                .text(twitterTextContent)
                .image(imageFileContent)
                .build());
    }

    @SuppressWarnings("unused")
    public static void shareVideoToTwitter(String videoPath, String content, String link, boolean enableEditText, String... hashtags) {
        // The video variant builds the same text chain as the image variant; only the outer media
        // wrapper differs.
        ShareTextContent textContent = new ShareTextContent.Builder()
                .link(link)
                .content(content)
                .hashtags(hashtags)
                .build();

        TwitterShareTextContent twitterTextContent = new TwitterShareTextContent.Builder()
                .text(textContent)
                .enableEditText(enableEditText)
                .build();

        // The video is given by a local file path, which is not checked before the share.
        ShareVideoFileContent videoFileContent = new ShareVideoFileContent(videoPath);

        // Text and video are combined into one payload, so exactly one doShare call is made per
        // video share.
        doShare(PlatformType.TWITTER, new TwitterShareVideoContent.Builder()
                .text(twitterTextContent)
                .video(videoFileContent)
                .build());
    }

}
