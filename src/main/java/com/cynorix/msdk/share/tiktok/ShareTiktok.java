/*
 * Sends a single local image or video file to the TikTok app through one shared ShareApi and
 * reports the outcome to one registered listener. init must run before sharePhoto, shareVideo or
 * handleShareResult, because all three use the shareApi it builds from the current activity. The
 * client key is read from app config on each share and cached in a static field. When TikTok is
 * not installed, the listener gets a -1 failure instead of a request being sent. The intent that
 * comes back from TikTok is passed to handleShareResult, which maps the response error code onto
 * listener calls.
 */
package com.cynorix.msdk.share.tiktok;

import android.content.Intent;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.config.TikTokConfig;
import com.cynorix.msdk.tools.ActivityUtil;
import com.tiktok.open.sdk.core.appcheck.TikTokAppCheckUtil;
import com.tiktok.open.sdk.share.Format;
import com.tiktok.open.sdk.share.MediaType;
import com.tiktok.open.sdk.share.ShareApi;
import com.tiktok.open.sdk.share.ShareRequest;
import com.tiktok.open.sdk.share.ShareResponse;
import com.tiktok.open.sdk.share.model.MediaContent;

import java.util.ArrayList;

public class ShareTiktok {

    private static final String TAG = "ShareTiktok";
    private ShareApi shareApi;

    /**
     * Static, and overwritten only when a TikTok config exists, so a missing config reuses the
     * last key seen or the empty initial value.
     */
    private static String CLIENT_KEY = "";
    private TiktokShareListener listener;

    private static class SingletonHolder {
        /**
         * The holder class defers construction until the first getInstance call, and JVM class
         * initialization runs it once.
         */
        private static ShareTiktok INSTANCE = new ShareTiktok();
    }

    private ShareTiktok() {
    }

    public static ShareTiktok getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void init() {
        // Bound to whatever activity is current at call time; until init runs, shareApi is null
        // and the share and result methods throw NullPointerException.
        shareApi = new ShareApi(ActivityUtil.getInstance().getCurrentActivity());
    }

    public void setCallbackListener(TiktokShareListener listener) {
        this.listener = listener;
    }

    //分享图片
    public void sharePhoto(String localPath) {
        // The installation check gates the request; without the app the listener, if set, receives
        // -1 and nothing is sent.
        boolean tiktokAppInstalled = TikTokAppCheckUtil.INSTANCE.isTikTokAppInstalled(ActivityUtil.getInstance().getCurrentActivity());
        if (tiktokAppInstalled) {
            ArrayList<String> mediaPaths = new ArrayList<String>();
            mediaPaths.add(localPath);
            MediaContent mediaContent = new MediaContent(MediaType.IMAGE, mediaPaths);

            TikTokConfig tikTokConfig = AppConfigManager.getTikTokConfig();
            if (tikTokConfig != null) {
                CLIENT_KEY = tikTokConfig.clientKey;
            }

            // Package name and activity class name are taken from the activity that is current at
            // share time, which may differ from the one given to init.
            ShareRequest request = new ShareRequest(CLIENT_KEY,
                mediaContent,
                Format.DEFAULT,
                ActivityUtil.getInstance().getCurrentActivity().getPackageName(),
                ActivityUtil.getInstance().getCurrentActivity().getClass().getName());
            shareApi.share(request);
        } else {
            if (listener != null) {
                listener.onShareFailed(-1, "Tiktok does not support share");
            }
        }
    }

    //分享视频
    public void shareVideo(String localPath) {
        boolean tiktokAppInstalled = TikTokAppCheckUtil.INSTANCE.isTikTokAppInstalled(ActivityUtil.getInstance().getCurrentActivity());
        if (tiktokAppInstalled) {
            ArrayList<String> mediaPaths = new ArrayList<String>();
            mediaPaths.add(localPath);
            // Same flow as sharePhoto except the media type is VIDEO.
            MediaContent mediaContent = new MediaContent(MediaType.VIDEO, mediaPaths);

            TikTokConfig tikTokConfig = AppConfigManager.getTikTokConfig();
            if (tikTokConfig != null) {
                CLIENT_KEY = tikTokConfig.clientKey;
            }
            ShareRequest request = new ShareRequest(CLIENT_KEY,
                    mediaContent,
                    Format.DEFAULT,
                    ActivityUtil.getInstance().getCurrentActivity().getPackageName(),
                    ActivityUtil.getInstance().getCurrentActivity().getClass().getName());
            shareApi.share(request);
        } else {
            if (listener != null) {
                listener.onShareFailed(-1, "Tiktok Tiktok does not support share");
            }
        }
    }


    //处理分享结果回调
    public void handleShareResult(Intent intent) {
        ShareResponse shareResponse = shareApi.getShareResponseFromIntent(intent);
        // A null response is dropped without notifying the listener.
        if (shareResponse == null) return;
        // 0 maps to success and -2 to cancel; -3, -4 and -5 pass through with TikTok's message,
        // and any other code becomes -10000, e.g. code -7 reaches onShareFailed(-10000, msg).
        switch (shareResponse.getErrorCode()) {
            case 0:
                if (listener != null) {
                    listener.onShareSuccess();
                }
                break;
            case -5:
                if (listener != null) {
                    listener.onShareFailed(-5, shareResponse.getErrorMsg());
                }
                break;
            case -4:
                if (listener != null) {
                    listener.onShareFailed(-4, shareResponse.getErrorMsg());
                }
                break;
            case -3:
                if (listener != null) {
                    listener.onShareFailed(-3, shareResponse.getErrorMsg());
                }
                break;
            case -2:
                if (listener != null) {
                    listener.onShareCancel();
                }
                break;
            default:
                if (listener != null) {
                    listener.onShareFailed(-10000, shareResponse.getErrorMsg());
                }
                break;
        }
    }
}
