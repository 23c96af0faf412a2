/*
 * Robolectric tests run MSDKAccountManager's login, binding, friends, account-info and cooling-off
 * flows against the GameServer. The test plays each provider's screen itself. Google and Facebook
 * are answered by catching the activity started for result and calling onActivityResult. TikTok
 * and Discord are answered by handing a redirect Intent to performIntent. Most outcomes are
 * checked twice: in the Unity message found after a mark, and in the lines the game's listeners
 * add to heard. setUp restarts the SDK, makes the TikTok app look installed and starts the account
 * module with a fresh random DID, so each test begins on a new account.
 */
package com.cynorix.msdk.account;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.cynorix.msdk.TestGame;
import com.cynorix.msdk.account.bean.MSDKAccount;
import com.cynorix.msdk.account.bean.MSDKAccountLite;
import com.cynorix.msdk.account.bean.MSDKCDStatus;
import com.cynorix.msdk.account.callback.MSDKAccountInfoCallback;
import com.cynorix.msdk.account.callback.MSDKAccountInitCallback;
import com.cynorix.msdk.account.callback.MSDKBindingCallback;
import com.cynorix.msdk.account.callback.MSDKCDStatusCallback;
import com.cynorix.msdk.account.callback.MSDKLoginCallback;
import com.cynorix.msdk.core.config.AppConfigManager;
import com.solnoren.wefly.server.GameServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The manager is a singleton shared by all tests; setUp and start put it back to a fresh
     * account each time.
     */
    private final MSDKAccountManager accounts = MSDKAccountManager.getInstance();
    /**
     * What the game's listeners heard, one line per call.
     */
    private final List<String> heard = new ArrayList<>();
    private Activity activity;
    private String accountId;

    /**
     * Records the provider and account id, so tests can match a heard line against the accoundID
     * in the Unity message.
     */
    private final MSDKLoginCallback login = new MSDKLoginCallback() {
        public void loginSuccess(String thirdParty, MSDKAccountLite account) {
            heard.add("login " + thirdParty + " " + account.accountID);
        }

        public void loginFailed(String thirdParty, int code, String msg) {
            heard.add("login failed " + thirdParty + " " + code);
        }
    };

    /**
     * Records success and failure of binding and unbinding with the provider and code; the tests
     * check these lines directly and count them.
     */
    private final MSDKBindingCallback binding = new MSDKBindingCallback() {
        public void bindingSuccess(String thirdParty, MSDKAccountLite account) {
            heard.add("bind " + thirdParty);
        }

        public void bindingFailed(String thirdParty, int code, String msg) {
            heard.add("bind failed " + thirdParty + " " + code);
        }

        public void unBindingSuccess(String thirdParty) {
            heard.add("unbind " + thirdParty);
        }

        public void unBindingFailed(String thirdParty, int code, String msg) {
            heard.add("unbind failed " + thirdParty + " " + code);
        }
    };

    @Before
    public void setUp() throws Exception {
        activity = TestGame.startSdk("");
        AppConfigManager.getMSDKAppConfig();
        // Installing a package under this name makes the TikTok app look present; tiktok() checks
        // that the login intent targets it.
        PackageInfo tiktok = new PackageInfo();
        tiktok.packageName = "com.zhiliaoapp.musically";
        shadowOf(activity.getPackageManager()).installPackage(tiktok);
        // A random DID gets a new account from the server, so bindings left by other tests or runs
        // cannot clash with this one.
        accountId = start("did-" + UUID.randomUUID());
        // The client id passed here is what google() expects in the started intent's
        // serverClientId extra.
        accounts.initGoogle(activity, "wefly-google-client");
        accounts.initFB(activity);
        accounts.initTT(activity);
    }

    /**
     * Starts the account module for a DID and returns the account id it got.
     */
    private String start(String did) throws Exception {
        int mark = TestGame.unityMark();
        accounts.init(activity, did, new MSDKAccountInitCallback() {
            public void initCallbackSuccess() {
                heard.add("init");
            }

            public void initCallbackFailed(int code, String msg) {
                heard.add("init failed " + code);
            }
        });
        // Init must report success to Unity with exactly this JSON, and the listener must have
        // heard init, before the account id is read.
        assertEquals("{\"resultCode\":0,\"resultMessage\":\"success\"}", TestGame.unityMessage("OnCallbackLoginWithDid", mark));
        assertTrue(heard.contains("init"));
        return accounts.getAccountID();
    }

    private JSONObject unity(String method, int mark) throws Exception {
        return new JSONObject(TestGame.unityMessage(method, mark));
    }

    /**
     * Runs what the SDK posted to the main thread and returns the activity it started for result.
     */
    private ShadowActivity.IntentForResult startedForResult() throws Exception {
        // The SDK posts the start to the main thread, so the looper is pumped until it appears;
        // peek leaves it in place for the get below.
        TestGame.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * The Google screen signs the user in; a null user cancels.
     */
    private void google(String user) throws Exception {
        ShadowActivity.IntentForResult started = startedForResult();
        assertEquals("wefly-google-client", started.intent.getStringExtra("serverClientId"));
        // A cancel returns RESULT_CANCELED with no data; a sign-in returns RESULT_OK with the
        // user's id and an id token built from it.
        accounts.onActivityResult(started.requestCode, user == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                user == null ? null : new Intent().putExtra("id", user).putExtra("idToken", "id-token-" + user));
    }

    /**
     * The Facebook login screen signs the user in; a null user cancels.
     */
    private List<String> facebook(String user) throws Exception {
        ShadowActivity.IntentForResult started = startedForResult();
        accounts.onActivityResult(started.requestCode, user == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                user == null ? null : new Intent().putExtra("token", "fb-token-" + user).putExtra("user_id", user));
        // Returns the permissions asked for, so callers can tell a plain login from a friends
        // login by whether user_friends is among them.
        return started.intent.getStringArrayListExtra("permissions");
    }

    /**
     * The TikTok app redirects back with a code, or with the query given.
     */
    private void tiktok(String query) throws Exception {
        TestGame.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.zhiliaoapp.musically", started.getPackage());
        // Builds the return link from the redirect_uri the SDK sent plus the query, the way the
        // app would send the user back.
        accounts.performIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(started.getStringExtra("redirect_uri") + "?" + query)));
    }

    private void discord(String code) throws Exception {
        // Reads the started intent without waiting, so it relies on the Discord flow having
        // started it before bindingThirdParty or unBindingThirdParty returned.
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The return link carries the same state value as the outgoing one, with a code and a
        // result of 0.
        String state = started.getData().getQueryParameter("state");
        accounts.performIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("wefly://discordoauth?code=" + code + "&result=0&state=" + state)));
    }

    @Test
    public void initLooksUpTheAccountOfTheDid() throws Exception {
        assertTrue(accountId.startsWith("aid-"));
        assertFalse(accounts.getAccountToken().isEmpty());
        int mark = TestGame.unityMark();
        // An empty DID makes init report -1 to Unity, yet the module-init message is still
        // expected.
        accounts.init(activity, "", null);
        assertEquals(-1, unity("OnCallbackLoginWithDid", mark).getInt("resultCode"));
        assertTrue(TestGame.unityMessage("OnCallbackModuleInit", mark).contains("MSDK_MOUDLE_ACCOUNT"));
    }

    @Test
    public void googleLoginSwitchesToTheGoogleUsersAccount() throws Exception {
        String user = "gp-" + UUID.randomUUID();
        int mark = TestGame.unityMark();
        accounts.loginWithThirdParty(activity, "GP", login);
        google(user);
        JSONObject result = unity("OnCallbackThirdPartyLogin", mark);
        assertEquals(0, result.getInt("resultCode"));
        assertEquals(user, result.getJSONObject("accountInfoGP").getString("openID"));
        // A new Google user gets an account other than the DID's, and the manager switches to it.
        assertFalse(accountId.equals(result.getString("accoundID")));
        assertEquals(result.getString("accoundID"), accounts.getAccountID());
        assertTrue(heard.contains("login GP " + result.getString("accoundID")));

        mark = TestGame.unityMark();
        accounts.loginWithThirdParty(activity, "GP", login);
        // A cancel maps to -2 both in the Unity result and in the failure the listener hears.
        google(null);
        assertEquals(-2, unity("OnCallbackThirdPartyLogin", mark).getInt("resultCode"));
        assertTrue(heard.contains("login failed GP -2"));
    }

    @Test
    public void facebookLoginAndFriendsLoginSwitchAccounts() throws Exception {
        String user = "fb-" + UUID.randomUUID();
        int mark = TestGame.unityMark();
        accounts.loginWithThirdParty(activity, "FB", login);
        // A plain login must not ask for the friends permission; the friends login below must ask
        // for it.
        assertFalse(facebook(user).contains("user_friends"));
        JSONObject result = unity("OnCallbackThirdPartyLogin", mark);
        assertEquals(user, result.getJSONObject("accountInfoFB").getString("openID"));
        assertEquals("FB", result.getString("thirdParty"));

        mark = TestGame.unityMark();
        accounts.loginWithThirdPartyFriends(activity, "FB", login);
        assertTrue(facebook(user).contains("user_friends"));
        // Signing in again as the same Facebook user lands on the same account, and the request to
        // the server carries is_update_friends 2.
        assertEquals(result.getString("accoundID"), unity("OnCallbackThirdPartyLogin", mark).getString("accoundID"));
        assertTrue(TestGame.server.requests.toString().contains("\"is_update_friends\":2"));

        mark = TestGame.unityMark();
        accounts.loginWithThirdParty(activity, "FB", login);
        facebook(null);
        assertEquals("FB Request Canceled", unity("OnCallbackThirdPartyLogin", mark).getString("resultMessage"));
        assertTrue(heard.contains("login failed FB -2"));

        mark = TestGame.unityMark();
        accounts.loginWithThirdPartyFriends(activity, "FB", login);
        ShadowActivity.IntentForResult started = startedForResult();
        // An OK result that holds only an error extra counts as a failure with code -1, not as a
        // cancel.
        accounts.onActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().putExtra("error", "no network"));
        assertEquals(-1, unity("OnCallbackThirdPartyLogin", mark).getInt("resultCode"));
        assertTrue(heard.contains("login failed FB -1"));
    }

    @Test
    public void tiktokLoginExchangesTheAuthCode() throws Exception {
        int mark = TestGame.unityMark();
        accounts.loginWithThirdParty(activity, "TIKTOK", login);
        tiktok("code=" + UUID.randomUUID());
        JSONObject result = unity("OnCallbackThirdPartyLogin", mark);
        assertEquals(0, result.getInt("resultCode"));
        assertTrue(result.getJSONObject("accountInfoTiktok").getString("openID").startsWith("tt-"));
        // The code exchange sends the configured TikTok client key to the server; the openID
        // checked above is made from the code.
        assertTrue(TestGame.server.requests.toString().contains("\"client_key\":\"wefly-tiktok-key\""));

        mark = TestGame.unityMark();
        accounts.loginWithThirdParty(activity, "TIKTOK", login);
        // A redirect with error_code -2 is passed through as result code -2.
        tiktok("error_code=-2&error_msg=cancel");
        assertEquals(-2, unity("OnCallbackThirdPartyLogin", mark).getInt("resultCode"));
    }

    @Test
    public void bindAndUnbindEachProvider() throws Exception {
        String suffix = UUID.randomUUID().toString();
        int mark = TestGame.unityMark();
        accounts.bindingThirdParty(activity, "GP", binding);
        // One suffix ties all four providers' users to the same account, so each openID below can
        // be checked against it.
        google("gp-" + suffix);
        JSONObject bound = unity("OnCallbackThirdPartyBinding", mark);
        assertTrue(bound.getBoolean("isBinding"));
        assertEquals("gp-" + suffix, bound.getJSONObject("accountInfoGP").getString("openID"));

        mark = TestGame.unityMark();
        accounts.bindingThirdParty(activity, "FB", binding);
        facebook("fb-" + suffix);
        assertEquals(0, unity("OnCallbackThirdPartyBinding", mark).getInt("resultCode"));

        mark = TestGame.unityMark();
        accounts.bindingThirdParty(activity, "TIKTOK", binding);
        tiktok("code=" + suffix);
        assertEquals("tt-" + suffix, unity("OnCallbackThirdPartyBinding", mark).getJSONObject("accountInfoTiktok").getString("openID"));

        mark = TestGame.unityMark();
        accounts.bindingThirdParty(activity, "DISCORD", binding);
        discord(suffix);
        assertEquals("dc-" + suffix, unity("OnCallbackThirdPartyBinding", mark).getJSONObject("accountInfoDiscord").getString("openID"));

        mark = TestGame.unityMark();
        accounts.loginWithThirdParty(activity, "GP", login);
        // Logging in with the bound Google user lands on the same account, and its info also shows
        // the Discord binding made earlier.
        google("gp-" + suffix);
        assertEquals("dc-" + suffix, unity("OnCallbackThirdPartyLogin", mark).getJSONObject("accountInfoDiscord").getString("openID"));

        mark = TestGame.unityMark();
        accounts.unBindingThirdParty(activity, "GP", binding);
        // Unbinding signs in with the provider again, so the Google screen has to be answered here
        // as well.
        google("gp-" + suffix);
        JSONObject unbound = unity("OnCallbackThirdPartyBinding", mark);
        assertEquals(0, unbound.getInt("resultCode"));
        assertFalse(unbound.getBoolean("isBinding"));

        mark = TestGame.unityMark();
        accounts.unBindingThirdParty(activity, "DISCORD", binding);
        discord(suffix);
        assertEquals(0, unity("OnCallbackThirdPartyBinding", mark).getInt("resultCode"));

        for (String provider : new String[]{"GP", "FB", "TIKTOK", "DISCORD"}) {
            assertTrue(provider, heard.contains("bind " + provider));
        }
        assertTrue(heard.contains("unbind GP") && heard.contains("unbind DISCORD"));
    }

    @Test
    public void bindOfAUserBoundElsewhereFailsWithTheServersCode() throws Exception {
        String user = "gp-" + UUID.randomUUID();
        int mark = TestGame.unityMark();
        accounts.bindingThirdParty(activity, "GP", binding);
        google(user);
        assertEquals(0, unity("OnCallbackThirdPartyBinding", mark).getInt("resultCode"));

        // A new DID gives a second account, and binding the first account's Google user to it must
        // fail.
        start("did-" + UUID.randomUUID());
        mark = TestGame.unityMark();
        accounts.bindingThirdParty(activity, "GP", binding);
        google(user);
        // The server's code for a user bound elsewhere reaches both Unity and the listener
        // unchanged.
        assertEquals(GameServer.ALREADY_BOUND, unity("OnCallbackThirdPartyBinding", mark).getInt("resultCode"));
        assertTrue(heard.contains("bind failed GP " + GameServer.ALREADY_BOUND));

        mark = TestGame.unityMark();
        accounts.unBindingThirdParty(activity, "GP", binding);
        google(null);
        JSONObject cancelled = unity("OnCallbackThirdPartyBinding", mark);
        assertEquals(-2, cancelled.getInt("resultCode"));
        assertTrue(heard.contains("unbind failed GP -2"));

        accounts.bindingThirdParty(activity, "TIKTOK", binding);
        tiktok("error_code=-2&error_msg=cancel");
        assertTrue(heard.contains("bind failed TIKTOK -2"));

        accounts.bindingThirdParty(activity, "DISCORD", binding);
        // Moves the timer 16 s back, 1 s past the 15 s limit noted here.
        MSDKAccountManager.DISCORD_TIMER -= 16000; // the user comes back after the 15 s limit
        // Two new activity starts stand for the user coming back twice; exactly one Discord
        // failure must be heard, so the second start must not report it again.
        TestGame.start();
        TestGame.start();
        assertEquals(1, heard.stream().filter("bind failed DISCORD -2"::equals).count());
    }

    @Test
    public void friendsUpdateAndGetListTheOtherFacebookAccounts() throws Exception {
        String friend = "fb-" + UUID.randomUUID();
        int mark = TestGame.unityMark();
        accounts.bindingThirdParty(activity, "FB", binding);
        // The first account binds this Facebook user, who then appears as a friend of the second
        // account.
        facebook(friend);
        unity("OnCallbackThirdPartyBinding", mark);

        // A new DID and a new account sign in as a different Facebook user, and the updated
        // friends list must include the first user.
        start("did-" + UUID.randomUUID());
        mark = TestGame.unityMark();
        accounts.updateAccountFriends(activity, "FB");
        facebook("fb-" + UUID.randomUUID());
        JSONObject updated = unity("OnCallbackUpdateFriends", mark);
        assertEquals(0, updated.getInt("resultCode"));
        assertTrue(updated.toString().contains(friend));

        mark = TestGame.unityMark();
        accounts.getAccountFriends("FB");
        JSONObject friends = unity("OnCallbackGetFriends", mark);
        assertEquals("FB", friends.getString("thirdParty"));
        assertTrue(friends.toString().contains(friend));
        // The Facebook token's expiry time has to lie in the future after the update.
        assertTrue(MSDKAccountManager.getFacebookAccessTokenDateTime() > System.currentTimeMillis());
    }

    @Test
    public void accountInfoAndCoolingOffRoundTrip() throws Exception {
        List<String> cd = new ArrayList<>();
        MSDKCDStatusCallback listener = new MSDKCDStatusCallback() {
            public void CDStatusResultSuccess(MSDKCDStatus status) {
                cd.add("status " + status.accountCDState);
            }

            public void CDStatusResultFailed(int code, String msg) {
                cd.add("status failed");
            }

            public void CDRequestSuccess() {
                cd.add("submit");
            }

            public void CDRequestFailed(int code, String msg) {
                cd.add("submit failed");
            }

            public void CDCancelSuccess() {
                cd.add("revoke");
            }

            public void CDCancelFailed(int code, String msg) {
                cd.add("revoke failed " + code);
            }
        };
        int mark = TestGame.unityMark();
        accounts.requestAccountInfo(new MSDKAccountInfoCallback() {
            public void accountInfoSuccess(MSDKAccount account) {
                cd.add("info " + account.accountID);
            }

            public void accountInfoFailed(int code, String msg) {
                cd.add("info failed");
            }
        });
        assertEquals(accountId, unity("OnCallbackAccountInfo", mark).getJSONObject("msdkAccount").getString("account_id"));
        assertTrue(cd.contains("info " + accountId));

        mark = TestGame.unityMark();
        accounts.requestAccountToCD(listener);
        // The result actions are 1 for the submit, 2 for the status query and 3 for the revoke.
        assertEquals(1, unity("OnCallbackAccountCDStatus", mark).getInt("resultAction"));
        mark = TestGame.unityMark();
        accounts.requestAccountCDStatus(listener);
        JSONObject status = unity("OnCallbackAccountCDStatus", mark);
        assertEquals(2, status.getInt("resultAction"));
        // After the submit, the status query reports cooling-off state 1.
        assertEquals(1, status.getJSONObject("msdkAccountCDStatus").getInt("accountCDState"));
        mark = TestGame.unityMark();
        accounts.requestAccountCancelCD(listener);
        assertEquals(3, unity("OnCallbackAccountCDStatus", mark).getInt("resultAction"));
        // Exactly four calls in this order: info, submit, status 1, revoke, and no failures.
        assertEquals("[info " + accountId + ", submit, status 1, revoke]", cd.toString());
    }
}
