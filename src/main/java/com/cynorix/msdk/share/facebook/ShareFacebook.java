/*
 * Wraps the Facebook SDK's ShareDialog and MessageDialog to post a photo, video or link, or to
 * send a photo through Messenger, from the current activity. init() must run before
 * setCallbackListener and the share methods, because it creates the CallbackManager and both
 * dialogs they use. setCallbackListener registers one callback on both dialogs, and it forwards
 * success, cancel and SDK errors to one stored listener. Results reach that callback only when the
 * host passes activity results to handleShareResult. When a dialog cannot show a content type, the
 * share methods report an error code to the listener instead of opening it.
 */
package com.cynorix.msdk.share.facebook;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.cynorix.msdk.tools.ActivityUtil;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class ShareFacebook {

    private ShareDialog shareDialog;
    private MessageDialog messageDialog;
    /**
     * Used directly by the share methods for cannot-show errors. The registered callback keeps its
     * own reference from setCallbackListener.
     */
    private FacebookShareListener listener;
    /**
     * Created by init(). Until then, handleShareResult drops results.
     */
    private CallbackManager callbackManager;

    private ShareFacebook() {

    }

    /**
     * Each call replaces the callback manager and both dialogs and binds them to whatever activity
     * is current then. Callbacks registered on the old dialogs do not carry over, so
     * setCallbackListener must run again afterwards.
     */
    public void init() {
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(ActivityUtil.getInstance().getCurrentActivity());
        messageDialog = new MessageDialog(ActivityUtil.getInstance().getCurrentActivity());

    }

    /**
     * Both dialogs report to the listener. Every FacebookException is reported as code -10000.
     */
    public void setCallbackListener(final FacebookShareListener listener) {
        this.listener = listener;
        FacebookCallback<Sharer.Result> callback = new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                if (listener != null) {
                    listener.onShareSuccess();
                }
            }

            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onShareCancel();
                }
            }

            @Override
            public void onError(FacebookException error) {
                if (listener != null) {
                    listener.onShareError(-10000, error.getMessage());
                }
            }
        };
        // One callback serves both dialogs through one manager. Without a prior init(), these
        // dialog fields are null and the calls throw.
        shareDialog.registerCallback(callbackManager, callback);
        messageDialog.registerCallback(callbackManager, callback);


    }

    public static ShareFacebook getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void sharePhoto(String photoPath) {
        // Only FileNotFoundException is handled here. Any other throwable goes to the caller,
        // which MSDKShareManager.share reports as 301.
        try {
            Bitmap image = BitmapFactory.decodeStream(new FileInputStream(photoPath));
            // The file is read and decoded before this check, so the work is done even when the
            // dialog cannot show photos.
            if (ShareDialog.canShow(SharePhotoContent.class)) {
                SharePhoto photo = new SharePhoto.Builder()
                        .setBitmap(image)
                        .build();
                SharePhotoContent photoContent = new SharePhotoContent.Builder()
                        .addPhoto(photo)
                        .build();
                shareDialog.show(photoContent);
            } else {
                if (listener != null) {
                    listener.onShareError(-1, "Facebook does not support share photo");
                }
            }


        } catch (FileNotFoundException e) {
            e.printStackTrace();
            try {

                // When this check fails on the fallback path, no error is reported to the
                // listener; an error thrown here is.
                if (ShareDialog.canShow(SharePhotoContent.class)) {

                    // When FileInputStream cannot open the value, the same string is parsed as a
                    // URI and shared as an image URL instead of a bitmap.
                    SharePhoto photo = new SharePhoto.Builder()
                            .setImageUrl(Uri.parse(photoPath))
                            .build();
                    SharePhotoContent photoContent = new SharePhotoContent.Builder()
                            .addPhoto(photo)
                            .build();
                    shareDialog.show(photoContent);
                }

            } catch (Throwable throwable) {
                if (listener != null) {
                    listener.onShareError(-10000, throwable.toString());
                }
            }
        }

    }

    /**
     * The argument becomes the video's local URL without any file check, and a throw from the
     * builders or the dialog goes to the caller.
     */
    public void shareVideo(String photoPath) {

        if (ShareDialog.canShow(ShareVideoContent.class)) {

            ShareVideo video = new ShareVideo.Builder()
                    .setLocalUrl(Uri.parse(photoPath))
                    .build();
            ShareVideoContent videoContent = new ShareVideoContent.Builder()
                    .setVideo(video)
                    .build();
            shareDialog.show(videoContent);
        } else {
            if (listener != null) {
                listener.onShareError(-1, "Facebook does not support share video");
            }
        }


    }

    public void shareLink(String link, String tag) {
        // An empty or null tag still builds a hashtag object. Failure here uses code 401, while
        // the other cannot-show cases use -1.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(link))
                    .setShareHashtag(new ShareHashtag.Builder()
                            .setHashtag(tag)
                            .build())
                    .build();
            shareDialog.show(linkContent);
        } else {
            if (listener != null) {
                listener.onShareError(401, "Facebook does not support share link");
            }
        }
    }

    /**
     * Unlike sharePhoto, no bitmap is decoded: the path is always parsed as a URI and sent as an
     * image URL through the Messenger dialog.
     */
    public void shareMessengerPhoto(String photoPath) {
        if (MessageDialog.canShow(SharePhotoContent.class)) {
            SharePhoto photo = new SharePhoto.Builder()
                    .setImageUrl(Uri.parse(photoPath))
                    .build();
            SharePhotoContent photoContent = new SharePhotoContent.Builder()
                    .addPhoto(photo)
                    .build();
            messageDialog.show(photoContent);
        } else {
            if (listener != null) {
                listener.onShareError(-1, "Messenger does not support share photo");
            }
        }
    }

    public void handleShareResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null)
            callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Holder idiom: the single instance is built when getInstance first loads this class.
     */
    private static class SingletonHolder {
        private static ShareFacebook INSTANCE = new ShareFacebook();
    }

}
