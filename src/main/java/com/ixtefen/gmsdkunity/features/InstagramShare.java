/*
 * Builds Instagram share payloads from a link with text, a local image or video path, or a story
 * made of a background video, two raw-byte stickers and two colour strings, and hands each payload
 * to doShare from ShareDelegate. The class keeps no state, so the methods can be called in any
 * order and independently of one another.
 */
package com.ixtefen.gmsdkunity.features;

import com.ixtefen.gmsdkunity.ShareDelegate;
import com.ixtefen.sdk.android.model.PlatformType;
import com.ixtefen.sdk.android.share.instagram.model.InstagramShareStoryContent;
import com.ixtefen.sdk.android.share.model.ShareImageBytesContent;
import com.ixtefen.sdk.android.share.model.ShareImageFileContent;
import com.ixtefen.sdk.android.share.model.ShareTextContent;
import com.ixtefen.sdk.android.share.model.ShareVideoFileContent;

/**
 * Static entry points that wrap their input into a share content object and pass it to doShare.
 * Every method passes the same code, PlatformType.INSTAGRAM.
 */
@SuppressWarnings({"RedundantSuppression", "unused"})
public class InstagramShare extends ShareDelegate {

    @SuppressWarnings("unused")
    public static void shareLinkToInstagram(String link, String content) {
        // The link and the caption go into one text payload, and neither is checked here, so null
        // or empty values reach doShare unchanged.
        ShareTextContent textContent = new ShareTextContent.Builder()
                .link(link)
                .content(content)
                .build();
        doShare(PlatformType.INSTAGRAM, textContent);
    }

    @SuppressWarnings("unused")
    public static void shareImageToInstagram(String imagePath) {
        // The image is named by a local file path rather than by bytes, and the path is not
        // checked for existence at this point.
        ShareImageFileContent imageFileContent = new ShareImageFileContent(imagePath);
        doShare(PlatformType.INSTAGRAM, imageFileContent);
    }

    @SuppressWarnings("unused")
    public static void shareVideoToInstagram(String videoPath) {
        // Like the image case, the video is passed as a file path and reaches doShare without any
        // check.
        ShareVideoFileContent content = new ShareVideoFileContent(videoPath);
        doShare(PlatformType.INSTAGRAM, content);
    }

    @SuppressWarnings("unused")
    public static void shareStoryToInstagram(
            String videoPath,
            byte[] stickerBytes,
            byte[] sticker2Bytes,
            String topBackgroundColor,
            String bottomBackgroundColor
    ) {
        // The builder gets sticker twice, first with stickerBytes and then with sticker2Bytes,
        // with the background video set between them. Both colours are passed through as raw
        // strings without parsing.
        doShare(PlatformType.INSTAGRAM, new InstagramShareStoryContent.Builder()
                .sticker(new ShareImageBytesContent(stickerBytes))
                .backgroundVideo(new ShareVideoFileContent(videoPath))
                .sticker(new ShareImageBytesContent(sticker2Bytes))
                .topBackgroundColor(topBackgroundColor)
                .bottomBackgroundColor(bottomBackgroundColor)
                .build());
    }

}
