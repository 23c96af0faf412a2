/*
 * Drives MSDKShareManager's Facebook, Messenger and TikTok shares under Robolectric, faking
 * installed apps through the shadow package manager. Each case takes a Unity mark, calls share,
 * then answers either the started dialog through onActivityResult or the TikTok app through
 * handleShareResult. result checks the Unity callback text and that the share report event carries
 * share_type and share_content. The shared listener records each callback in heard, so each test
 * ends by asserting the whole ordered sequence. setUp runs first: it starts and initialises the
 * SDK and writes an 8x8 PNG for the photo shares.
 */
package com.cynorix.msdk.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;

import com.cynorix.msdk.MSDKManager;
import com.cynorix.msdk.TestGame;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Every share call sets new data on this instance before sharing, so no state from an earlier
     * share is relied on.
     */
    private final MSDKShareManager shares = MSDKShareManager.getInstance();
    /**
     * Callback names in arrival order, such as success, cancel, failed -10000; tests compare its
     * toString with the expected sequence.
     */
    private final List<String> heard = new ArrayList<>();
    private final MSDKShareListener listener = new MSDKShareListener() {
        public void onShareSuccess() {
            heard.add("success");
        }

        public void onShareCancel() {
            heard.add("cancel");
        }

        public void onShareFailed(int code, String msg) {
            heard.add("failed " + code);
        }
    };
    private Activity activity;
    private String photo;

    @Before
    public void setUp() throws Exception {
        // The SDK is started on this activity and initialised before any share is made.
        activity = TestGame.startSdk("");
        MSDKManager.getInstance().init();
        File file = new File(activity.getFilesDir(), "screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8x8 ARGB bitmap saved as PNG gives the local photo whose size the Facebook dialog
            // reports as 8x8.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        photo = file.getPath();
    }

    /**
     * Registers the package with Robolectric's shadow package manager so the SDK sees that app as
     * installed; without it, shares to that app fail with errorCode -1.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /**
     * Each call passes one of photo, video or link and nulls for the others, always with the tag
     * #wefly and the shared listener.
     */
    private void share(MSDKShareType type, String photoPath, String videoPath, String link) {
        shares.setShareData(new MSDKShareData().setShareType(type).setPhotoPath(photoPath).setVideoPath(videoPath)
                .setLink(link).setTag("#wefly").setListener(listener)).share();
    }

    /**
     * The Unity result of the share and its report, whose event_desc holds the text.
     */
    private String result(int mark, String report) throws Exception {
        String unity = TestGame.unityMessage("OnCallbackShareResult", mark);
        // event_desc is itself JSON text, so it is parsed a second time to check its keys.
        JSONObject event = new JSONObject(TestGame.event("__msdk_share_event__", report, true).getString("event_desc"));
        assertTrue(event.has("share_type") && event.has("share_content"));
        return unity;
    }

    @Test
    public void facebookPhotoVideoAndLinkEachReport() throws Exception {
        install("com.facebook.katana");
        int mark = TestGame.unityMark();
        share(MSDKShareType.FACEBOOK, photo, null, null);
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        // The 8x8 PNG from setUp shows up in the photo_sizes extra as 8x8.
        assertEquals("8x8", dialog.intent.getStringArrayListExtra("photo_sizes").get(0));
        // The result carries the dialog's own request code; RESULT_OK with a post_id gives
        // errorCode 0 and the success callback.
        shares.onActivityResult(dialog.requestCode, Activity.RESULT_OK, new Intent().putExtra("post_id", "post-1"));
        assertEquals("{\"errorCode\":0,\"msg\":\"success\"}",
                result(mark, "\"share_result\":1"));

        mark = TestGame.unityMark();
        share(MSDKShareType.FACEBOOK, null, "file:///sdcard/flight.mp4", null);
        dialog = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("file:///sdcard/flight.mp4", dialog.intent.getStringExtra("video_url"));
        // RESULT_CANCELED with no data gives errorCode -2 and the cancel callback.
        shares.onActivityResult(dialog.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("{\"errorCode\":-2,\"msg\":\"cancel\"}", result(mark, "user cancel"));

        mark = TestGame.unityMark();
        share(MSDKShareType.FACEBOOK, null, null, "https://wefly.example/invite");
        dialog = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("#wefly", dialog.intent.getStringExtra("hashtag"));
        // RESULT_OK whose data holds an error still fails: the error text becomes msg and
        // errorCode is -10000.
        shares.onActivityResult(dialog.requestCode, Activity.RESULT_OK, new Intent().putExtra("error", "network down"));
        assertEquals("{\"errorCode\":-10000,\"msg\":\"network down\"}", result(mark, "network down"));
        assertEquals("[success, cancel, failed -10000]", heard.toString());
    }

    @Test
    public void facebookPhotoWithoutTheAppFails() throws Exception {
        int mark = TestGame.unityMark();
        share(MSDKShareType.FACEBOOK, photo, null, null);
        // Without the Facebook app the photo share fails with errorCode -1 and the failed
        // callback.
        assertEquals(-1, new JSONObject(result(mark, "does not support")).getInt("errorCode"));
        assertEquals("[failed -1]", heard.toString());
    }

    @Test
    public void messengerPhotoNeedsMessenger() throws Exception {
        int mark = TestGame.unityMark();
        share(MSDKShareType.MESSENGER, photo, null, null);
        assertEquals("{\"errorCode\":-1,\"msg\":\"Messenger does not support share photo\"}", result(mark, "Messenger"));

        install("com.facebook.orca");
        mark = TestGame.unityMark();
        // Once Messenger is installed, a remote image URL goes through MessageDialog.
        share(MSDKShareType.MESSENGER, "https://wefly.example/shot.png", null, null);
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("MessageDialog", dialog.intent.getStringExtra("dialog"));
        shares.onActivityResult(dialog.requestCode, Activity.RESULT_OK, new Intent());
        assertEquals(0, new JSONObject(result(mark, "\"share_result\":1")).getInt("errorCode"));
        assertEquals("[failed -1, success]", heard.toString());
    }

    @Test
    public void tiktokPhotoAndVideoAnswerThroughTheReturnIntent() throws Exception {
        int mark = TestGame.unityMark();
        share(MSDKShareType.TIKTOK, photo, null, null);
        // TikTok is not installed yet, so this share fails with errorCode -1.
        assertEquals(-1, new JSONObject(result(mark, "\"share_type\":2")).getInt("errorCode"));

        install("com.zhiliaoapp.musically");
        mark = TestGame.unityMark();
        share(MSDKShareType.TIKTOK, photo, null, null);
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals("IMAGE", app.getStringExtra("media_type"));
        assertEquals("wefly-tiktok-key", app.getStringExtra("client_key"));
        // TikTok answers through a return intent given to handleShareResult, not onActivityResult;
        // share_error_code 0 means success.
        shares.handleShareResult(new Intent().putExtra("share_error_code", 0));
        assertEquals(0, new JSONObject(result(mark, "\"share_result\":1")).getInt("errorCode"));

        mark = TestGame.unityMark();
        share(MSDKShareType.TIKTOK, null, "/sdcard/flight.mp4", null);
        assertEquals("VIDEO", shadowOf(activity).getNextStartedActivity().getStringExtra("media_type"));
        // A non-zero share_error_code and its message come back unchanged as errorCode and msg,
        // here -4 and no permission.
        shares.handleShareResult(new Intent().putExtra("share_error_code", -4).putExtra("share_error_msg", "no permission"));
        assertEquals("{\"errorCode\":-4,\"msg\":\"no permission\"}", result(mark, "no permission"));
        assertEquals("[failed -1, success, failed -4]", heard.toString());
    }
}
