package com.ixtefen.gmsdkunity.features;

import com.ixtefen.gmsdkunity.ShareDelegate;
import com.ixtefen.sdk.android.share.model.ShareImageFileContent;
import com.ixtefen.sdk.android.share.model.ShareTextContent;
import com.ixtefen.sdk.android.share.model.ShareVideoFileContent;
import com.ixtefen.sdk.android.share.twitter.model.TwitterShareImageContent;
import com.ixtefen.sdk.android.share.twitter.model.TwitterShareTextContent;
import com.ixtefen.sdk.android.share.twitter.model.TwitterShareVideoContent;

/**
 * Each method builds a ShareTextContent, wraps it in a TwitterShareTextContent carrying the edit
 * flag, and for images or videos wraps that again with the media file. All of them pass code 11 to
 * doShare.
 */
@SuppressWarnings({"RedundantSuppression", "unused"})
public class TwitterShare extends ShareDelegate {

    @SuppressWarnings("unused")
    public static void shareLinkToTwitter(String content, String imageUrl, boolean enableEditText, String... hashtags) {
        // imageUrl is used only as the text's link(). The hashtags varargs may be empty, in which
        // case an empty array is passed.
        ShareTextContent textContent = new ShareTextContent.Builder()
                .link(imageUrl)
                .content(content)
                .hashtags(hashtags)
                .build();

        TwitterShareTextContent content1 = new TwitterShareTextContent.Builder()
                .text(textContent)
                .enableEditText(enableEditText)
                .build();

        doShare(11, content1);
    }

    @SuppressWarnings("unused")
    public static void shareImageToTwitter(String imagePath, String content, String imageUrl, boolean enableEditText, String... hashtags) {

        ShareTextContent textContent = new ShareTextContent.Builder()
                .link(imageUrl)
                .content(content)
                .hashtags(hashtags)
                .build();

        TwitterShareTextContent content1 = new TwitterShareTextContent.Builder()
                .text(textContent)
                .enableEditText(enableEditText)
                .build();

        // The shared image comes from the local imagePath. imageUrl remains only the link inside
        // the text.
        ShareImageFileContent imageFileContent = new ShareImageFileContent(imagePath);

        doShare(11, new TwitterShareImageContent.Builder()
                .text(content1)
                .image(imageFileContent)
                .build());
    }

    @SuppressWarnings("unused")
    public static void shareVideoToTwitter(String videoPath, String content, String imageUrl, boolean enableEditText, String... hashtags) {
        ShareTextContent textContent = new ShareTextContent.Builder()
                .link(imageUrl)
                .content(content)
                .hashtags(hashtags)
                .build();

        TwitterShareTextContent content1 = new TwitterShareTextContent.Builder()
                .text(textContent)
                .enableEditText(enableEditText)
                .build();

        // The video comes from the local videoPath, wrapped the same way as the image variant.
        ShareVideoFileContent videoFileContent = new ShareVideoFileContent(videoPath);

        doShare(11, new TwitterShareVideoContent.Builder()
                .text(content1)
                .video(videoFileContent)
                .build());
    }

}
