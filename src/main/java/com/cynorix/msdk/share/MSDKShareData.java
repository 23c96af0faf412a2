package com.cynorix.msdk.share;

/**
 * What the game shares: where to, a photo path (a file or an image URL), a video path, a link with
 * its hashtag, and the listener of the result. An empty field is not shared.
 */
public class MSDKShareData {
    private MSDKShareType shareType;
    private String photoPath;
    private String videoPath;
    private String link;
    private String tag;
    private MSDKShareListener listener;

    public MSDKShareType getShareType() {
        return shareType;
    }

    public MSDKShareData setShareType(MSDKShareType shareType) {
        this.shareType = shareType;
        return this;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public MSDKShareData setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
        return this;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public MSDKShareData setVideoPath(String videoPath) {
        this.videoPath = videoPath;
        return this;
    }

    public String getLink() {
        return link;
    }

    public MSDKShareData setLink(String link) {
        this.link = link;
        return this;
    }

    public String getTag() {
        return tag;
    }

    public MSDKShareData setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public MSDKShareListener getListener() {
        return listener;
    }

    public MSDKShareData setListener(MSDKShareListener listener) {
        this.listener = listener;
        return this;
    }
}
