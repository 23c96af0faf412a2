/*
 * Sends a game's share request to the Facebook, Messenger or TikTok helper and passes each result
 * on to a Unity object, an analytics event and the caller's listener. Callers first pass data to
 * setShareData, which prepares the matching helper and registers a result callback, and then call
 * share(), which records type and content codes in reportData and opens the platform's share.
 * Results arrive later: onActivityResult forwards Facebook and Messenger results, and
 * handleShareResult forwards TikTok results. The registered callbacks then send a JSON message
 * with errorCode and msg to Unity, track an event built from reportData plus result fields, and
 * notify the listener. The single instance holds one shareData and one reportData, and all of
 * these steps share them.
 */
package com.cynorix.msdk.share;

import android.content.Intent;
import android.text.TextUtils;

import com.cynorix.msdk.UnityBridge;
import com.cynorix.msdk.core.datareport.DataReportManager;
import com.cynorix.msdk.share.facebook.FacebookShareListener;
import com.cynorix.msdk.share.facebook.ShareFacebook;
import com.cynorix.msdk.share.tiktok.ShareTiktok;
import com.cynorix.msdk.share.tiktok.TiktokShareListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MSDKShareManager {
    /**
     * Unity object and method that receive result JSON. errorCode is 0 on success, -2 on cancel
     * and 301 for throwables caught in this class; any other value is the platform helper's own
     * code.
     */
    public static String MSDK_UNITY_GB_SHARE = "MSDKShareManager";
    public static String MSDK_UNITY_METHOD_SHARE_RESULT = "OnCallbackShareResult";
    /**
     * Event name for every DataReportManager.trackEvent call made here, whether the share
     * succeeded, was cancelled or failed.
     */
    public static String SHARE_DATA_REPORT_KEY = "__msdk_share_event__";

    /**
     * share() fills this with share_type and share_content, and the result callbacks add
     * share_result and share_result_message before tracking it. It is cleared only at the start of
     * share(), so a result tracked later carries the codes of the most recent share() call.
     */
    private Map<String, Object> reportData = new HashMap<>();
    /**
     * Last value given to setShareData. share(), onActivityResult and handleShareResult read it to
     * choose a platform.
     */
    private MSDKShareData shareData;

    private MSDKShareManager() {

    }

    /**
     * The holder class creates the single instance the first time this method runs.
     */
    public static MSDKShareManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * FACEBOOK, MESSENGER and TIKTOK initialise their platform helper and register callbacks
     * here. A null type leaves any earlier registration in place. A null argument throws inside
     * the try and is swallowed, with no listener call. Returns this so share() can be chained.
     */
    public MSDKShareManager setShareData(MSDKShareData shareData) {
        try {
            this.shareData = shareData;
            // Each call runs init() again, which replaces the helper's dialogs and callback
            // manager, and then registers new callbacks. Facebook and Messenger use one
            // ShareFacebook listener, so choosing either replaces the other's registration.
            if (shareData.getShareType() == MSDKShareType.FACEBOOK || shareData.getShareType() == MSDKShareType.MESSENGER) {
                ShareFacebook.getInstance().init();
                ShareFacebook.getInstance().setCallbackListener(new FacebookShareListener() {
                    @Override
                    public void onShareSuccess() {
                        // Inside these callbacks, shareData is the method parameter, not the
                        // field, so the listener that gets notified belongs to the data passed at
                        // registration time.
                        JSONObject json = new JSONObject();
                        try {
                            json.put("errorCode", 0);
                            json.put("msg", "success");
                            UnityBridge.UnitySendMessage(MSDK_UNITY_GB_SHARE, MSDK_UNITY_METHOD_SHARE_RESULT, json.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Tracking runs in its own try that swallows every throwable, so a
                        // reporting failure never stops the listener call below. A throw from the
                        // listener itself is not caught here.
                        try {
                            reportData.put("share_result_message", "success");
                            // share_result is 1 only on success; cancel and error both record 0.
                            reportData.put("share_result", 1);
                            DataReportManager.getInstance().trackEvent(SHARE_DATA_REPORT_KEY, new JSONObject(reportData).toString());
                        } catch (Throwable throwable) {
                        }


                        if (shareData.getListener() != null) {
                            shareData.getListener().onShareSuccess();
                        }
                    }

                    @Override
                    public void onShareCancel() {
                        JSONObject json = new JSONObject();
                        try {
                            // Cancel uses -2 on both platforms, so Unity sees the same code for a
                            // Facebook or TikTok cancel.
                            json.put("errorCode", -2);
                            json.put("msg", "cancel");
                            UnityBridge.UnitySendMessage(MSDK_UNITY_GB_SHARE, MSDK_UNITY_METHOD_SHARE_RESULT, json.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            reportData.put("share_result_message", "user cancel");
                            reportData.put("share_result", 0);
                            DataReportManager.getInstance().trackEvent(SHARE_DATA_REPORT_KEY, new JSONObject(reportData).toString());
                        } catch (Throwable throwable) {
                        }
                        if (shareData.getListener() != null) {
                            shareData.getListener().onShareCancel();
                        }
                    }

                    @Override
                    public void onShareError(int code, String errorMsg) {
                        JSONObject json = new JSONObject();
                        try {
                            // The code comes from ShareFacebook: -10000 for a Facebook SDK error,
                            // or -1 or 401 when a dialog cannot show the content.
                            json.put("errorCode", code);
                            json.put("msg", errorMsg);
                            UnityBridge.UnitySendMessage(MSDK_UNITY_GB_SHARE, MSDK_UNITY_METHOD_SHARE_RESULT, json.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            reportData.put("share_result_message", errorMsg);
                            reportData.put("share_result", 0);
                            DataReportManager.getInstance().trackEvent(SHARE_DATA_REPORT_KEY, new JSONObject(reportData).toString());
                        } catch (Throwable throwable) {
                        }
                        if (shareData.getListener() != null) {
                            // The helper's onShareError becomes the listener's onShareFailed,
                            // using the same code and message that went to Unity.
                            shareData.getListener().onShareFailed(code, errorMsg);
                        }
                    }

                });

            } else if (shareData.getShareType() == MSDKShareType.TIKTOK) {
                // The TikTok branch mirrors the Facebook one: same Unity codes, same report fields
                // and the same listener mapping.
                ShareTiktok.getInstance().init();
                ShareTiktok.getInstance().setCallbackListener(new TiktokShareListener() {
                    @Override
                    public void onShareSuccess() {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("errorCode", 0);
                            json.put("msg", "success");
                            UnityBridge.UnitySendMessage(MSDK_UNITY_GB_SHARE, MSDK_UNITY_METHOD_SHARE_RESULT, json.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            reportData.put("share_result_message", "success");
                            reportData.put("share_result", 1);
                            DataReportManager.getInstance().trackEvent(SHARE_DATA_REPORT_KEY, new JSONObject(reportData).toString());
                        } catch (Throwable throwable) {
                        }
                        if (shareData.getListener() != null) {
                            shareData.getListener().onShareSuccess();
                        }

                    }

                    @Override
                    public void onShareFailed(int code, String errorMsg) {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("errorCode", code);
                            json.put("msg", errorMsg);
                            UnityBridge.UnitySendMessage(MSDK_UNITY_GB_SHARE, MSDK_UNITY_METHOD_SHARE_RESULT, json.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            reportData.put("share_result_message", errorMsg);
                            reportData.put("share_result", 0);
                            DataReportManager.getInstance().trackEvent(SHARE_DATA_REPORT_KEY, new JSONObject(reportData).toString());
                        } catch (Throwable throwable) {
                        }
                        if (shareData.getListener() != null) {
                            shareData.getListener().onShareFailed(code, errorMsg);
                        }

                    }

                    @Override
                    public void onShareCancel() {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("errorCode", -2);
                            json.put("msg", "cancel");
                            UnityBridge.UnitySendMessage(MSDK_UNITY_GB_SHARE, MSDK_UNITY_METHOD_SHARE_RESULT, json.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            reportData.put("share_result_message", "user cancel");
                            reportData.put("share_result", 0);
                            DataReportManager.getInstance().trackEvent(SHARE_DATA_REPORT_KEY, new JSONObject(reportData).toString());
                        } catch (Throwable throwable) {
                        }

                        if (shareData.getListener() != null) {
                            shareData.getListener().onShareCancel();
                        }
                    }
                });
            }
        } catch (Throwable throwable) {
            // A failure in setup reaches only the listener, with code 301. Unlike the failure path
            // in share(), it sends nothing to Unity and tracks no event.
            if (shareData != null && shareData.getListener() != null)
                shareData.getListener().onShareFailed(301, throwable.getMessage());
        }

        return this;
    }

    /**
     * Needs setShareData first. Each non-empty field for the type starts its own share, and
     * share_content keeps the last one, so a Facebook share with both photo and link opens two
     * dialogs and records share_content 3.
     */
    public void share() {
        try {
            // Clearing drops the result fields written by the previous share's callbacks, so they
            // cannot leak into this event.
            reportData.clear();
            MSDKShareType type = this.shareData.getShareType();
            switch (type) {
                case FACEBOOK:
                    // share_type is 1 for Facebook and Messenger and 2 for TikTok; share_content
                    // is 1 for a photo, 2 for a video and 3 for a link.
                    reportData.put("share_type", 1);
                    if (!TextUtils.isEmpty(shareData.getPhotoPath())) {
                        reportData.put("share_content", 1);
                        ShareFacebook.getInstance().sharePhoto(shareData.getPhotoPath());
                    }
                    if (!TextUtils.isEmpty(shareData.getVideoPath())) {
                        reportData.put("share_content", 2);
                        ShareFacebook.getInstance().shareVideo(shareData.getVideoPath());

                    }
                    // Only FACEBOOK passes a link, with getTag used as its hashtag. TikTok handles
                    // photo and video, and Messenger handles a photo only.
                    if (!TextUtils.isEmpty(shareData.getLink())) {
                        reportData.put("share_content", 3);
                        ShareFacebook.getInstance().shareLink(shareData.getLink(), shareData.getTag());
                    }
                    break;

                case TIKTOK:
                    reportData.put("share_type", 2);
                    if (!TextUtils.isEmpty(shareData.getPhotoPath())) {
                        reportData.put("share_content", 1);
                        ShareTiktok.getInstance().sharePhoto(shareData.getPhotoPath());
                    }

                    if (!TextUtils.isEmpty(shareData.getVideoPath())) {
                        reportData.put("share_content", 2);
                        ShareTiktok.getInstance().shareVideo(shareData.getVideoPath());

                    }

                    break;

                case MESSENGER:
                    // Messenger is recorded with the same share_type as Facebook, so the event
                    // cannot tell the two apart.
                    reportData.put("share_type", 1);
                    if (!TextUtils.isEmpty(shareData.getPhotoPath())) {
                        reportData.put("share_content", 1);
                        ShareFacebook.getInstance().shareMessengerPhoto(shareData.getPhotoPath());
                    }


                    break;

            }

        } catch (Throwable throwable) {
            // A null share data or a null type lands here. The failure goes to the listener, when
            // one exists, to the tracker and to Unity.
            if (this.shareData != null && this.shareData.getListener() != null) {
                this.shareData.getListener().onShareFailed(301, throwable.getMessage());
            }
            // The event keeps whatever share_type and share_content were recorded before the
            // throw, plus a failure result.
            reportData.put("share_result", 0);
            reportData.put("share_result_message", throwable.getMessage());
            try {
                DataReportManager.getInstance().trackEvent(SHARE_DATA_REPORT_KEY, new JSONObject(reportData).toString());
                // Tracking and the Unity message share one guarded block, so if tracking throws,
                // Unity receives no 301 message.
                UnityBridge.UnitySendMessage(MSDK_UNITY_GB_SHARE, MSDK_UNITY_METHOD_SHARE_RESULT,
                        new JSONObject().put("errorCode", 301).put("msg", throwable.getMessage()).toString());
            } catch (Throwable t) {

            }
        }

    }

    /**
     * Facebook and Messenger results come back through the activity result and its CallbackManager. TikTok
     * results arrive through handleShareResult(Intent) instead, so they are not forwarded here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no data or type set, nothing has registered a callback manager, so the result is
        // ignored.
        if (shareData == null || shareData.getShareType() == null) {
            return;
        }

        if (shareData.getShareType() == MSDKShareType.TIKTOK) {
            return;
        }

        if (shareData.getShareType() == MSDKShareType.FACEBOOK || shareData.getShareType() == MSDKShareType.MESSENGER) {
            // ShareFacebook's CallbackManager then runs the callback registered in setShareData.
            ShareFacebook.getInstance().handleShareResult(requestCode, resultCode, data);
        }
    }

    /**
     * Forwards only TikTok result intents. Any throwable from the helper is swallowed, and in that
     * case Unity and the listener receive nothing.
     */
    public void handleShareResult(final Intent intent) {
        try {
            if (shareData == null || shareData.getShareType() == null) {
                return;
            }

            if (shareData.getShareType() == MSDKShareType.TIKTOK) {
                ShareTiktok.getInstance().handleShareResult(intent);
            }
        } catch (Throwable throwable) {
        }
    }

    /**
     * Returns true with no checks, although share() passes a link only for FACEBOOK.
     */
    public static boolean isSupportLink() {
        return true;
    }

    private static class SingletonHolder {
        private static MSDKShareManager INSTANCE = new MSDKShareManager();
    }

}
