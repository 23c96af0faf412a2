/*
 * Gathers device, system and app values as strings for the SDK, most read fresh from Android APIs
 * on each call through the application context that BaseUtil supplies. One lazily created instance
 * holds three in-memory values: the DID epoch and the user's creation country, both set by
 * callers, and the DRM id, cached after its first lookup. The DID itself lives in a private
 * SharedPreferences file, so it outlasts the process while the other fields do not. Getters that
 * use a context need BaseUtil to know an activity first, since getContext returns null otherwise.
 */
package com.cynorix.msdk.core.platform;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaDrm;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.cynorix.msdk.core.util.BaseUtil;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Device and app facts from Android's own APIs, and the DID kept in SharedPreferences. Values that
 * need a service this device lacks (advertising ids, Firebase id, OAID) are empty.
 */
public class ShareDeviceUtils {
    private static final String TAG = "ShareDeviceUtils";
    private static final String PREFS = "msdk_device_info";
    private static final String KEY_DID = "__Did__";
    /**
     * Empty until setDidEpoch runs; a null argument is stored as empty, so getDidEpoch never
     * returns null.
     */
    private volatile String didEpoch = "";
    /**
     * Set by setUserCreateCountry with null turned into empty, and read only by
     * GetClientExtJsonObject.
     */
    private volatile String userCreateCountry = "";
    /**
     * Null means not looked up yet; after the first GetDrmId call it holds the hex id, or "" if
     * the lookup failed, and a failure is not retried.
     */
    private volatile String drmId;

    /**
     * The holder class loads on the first getInstance call, so the single instance is created
     * lazily, once, with class loading making that thread-safe.
     */
    private static class Holder {
        private static final ShareDeviceUtils INSTANCE = new ShareDeviceUtils();
    }

    public static ShareDeviceUtils getInstance() {
        return Holder.INSTANCE;
    }

    private SharedPreferences prefs() {
        return BaseUtil.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String GetDid() {
        // Returns "" when no DID has been saved yet.
        return prefs().getString(KEY_DID, "");
    }

    public void SaveDid(String did) {
        // apply() updates the in-memory map at once, so GetDid sees the new value immediately
        // while the disk write runs in the background.
        prefs().edit().putString(KEY_DID, did).apply();
    }

    public void setDidEpoch(String epoch) {
        didEpoch = epoch == null ? "" : epoch;
    }

    public String getDidEpoch() {
        return didEpoch;
    }

    public void setUserCreateCountry(String country) {
        userCreateCountry = country == null ? "" : country;
    }

    public String GetGoogleAdId() {
        return "";
    }

    public String GetGoogleAsId() {
        return "";
    }

    public String GetFirebaseId() {
        return "";
    }

    public String GetOaid() {
        return "";
    }

    /**
     * The Widevine device id as hex, or "" where the device has none.
     */
    public String GetDrmId() {
        if (drmId == null) {
            StringBuilder hex = new StringBuilder();
            MediaDrm drm = null;
            try {
                drm = new MediaDrm(new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL));
                // Each byte becomes two lowercase hex digits; %02x formats a byte as unsigned, so
                // -1 is written as ff.
                for (byte b : drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)) {
                    hex.append(String.format("%02x", b));
                }
            } catch (Exception e) {
                // Any failure, including a device without this DRM scheme, leaves hex empty, so ""
                // is cached.
                BaseUtil.MSDKLogD(TAG, "GetDrmId " + e);
            } finally {
                if (drm != null) {
                    // Frees the DRM object even when reading the property threw.
                    drm.release();
                }
            }
            drmId = hex.toString();
        }
        return drmId;
    }

    public String GetAndroidId() {
        String id = Settings.Secure.getString(BaseUtil.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null from Settings is returned as "".
        return id == null ? "" : id;
    }

    public String GetSystemLanguage() {
        // A BCP 47 tag such as "en-US".
        return Locale.getDefault().toLanguageTag();
    }

    public String GetSystemDisk() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Total size of the data partition in bytes, not the free space.
        return String.valueOf(stat.getTotalBytes());
    }

    public String GetSystemMemory() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) BaseUtil.getContext().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        // Total device RAM in bytes, not the free amount.
        return String.valueOf(info.totalMem);
    }

    private DisplayMetrics metrics() {
        return BaseUtil.getContext().getResources().getDisplayMetrics();
    }

    public String GetScreenHeight() {
        return String.valueOf(metrics().heightPixels);
    }

    public String GetScreenWidth() {
        return String.valueOf(metrics().widthPixels);
    }

    public String GetCpuType() {
        // The first entry is the most preferred ABI, for example arm64-v8a; an empty array gives
        // "".
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    public String GetCpuCores() {
        // Counts the processors available to the VM at this moment.
        return String.valueOf(Runtime.getRuntime().availableProcessors());
    }

    /**
     * "wifi", "mobile" or "none".
     */
    public String GetNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) BaseUtil.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No active network, or one not yet connected, both count as "none".
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Any connected type other than Wi-Fi, Ethernet included, is reported as "mobile".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    public String GetAppVersion() {
        try {
            Context context = BaseUtil.getContext();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            BaseUtil.MSDKLogE(TAG, "GetAppVersion " + e);
            // A failed package lookup gives "".
            return "";
        }
    }

    public String GetPackageName() {
        return BaseUtil.getContext().getPackageName();
    }

    public String GetClientRandomId() {
        // A new random value on each call; nothing here stores it.
        return UUID.randomUUID().toString();
    }

    /**
     * Offset from UTC in seconds.
     */
    public String GetZoneOffset() {
        // getOffset at the current instant includes daylight saving; UTC+05:30 gives 19800000 ms,
        // so "19800", and zones west of UTC give negative values.
        return String.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
    }

    public String GetOs() {
        return "android";
    }

    public String GetOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String GetManufacture() {
        return Build.MANUFACTURER;
    }

    public String GetBrand() {
        return Build.BRAND;
    }

    public String GetDeviceModel() {
        return Build.MODEL;
    }

    public String GetCarrier() {
        TelephonyManager tm = (TelephonyManager) BaseUtil.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getNetworkOperatorName() == null ? "" : tm.getNetworkOperatorName();
    }

    /**
     * "1" on an emulator, else "0".
     */
    public String GetEmulatorType() {
        // A match on any one of the four checks marks an emulator.
        boolean emulator = Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu") || Build.MODEL.contains("Emulator");
        return emulator ? "1" : "0";
    }

    /**
     * "1" when an HTTP proxy is set, else "0".
     */
    public String GetProxyStatus() {
        // Reads only this process's http.proxyHost system property.
        return TextUtils.isEmpty(System.getProperty("http.proxyHost")) ? "0" : "1";
    }

    /**
     * "1" when an su binary is found, else "0".
     */
    public String GetIsRoot() {
        // Checks three fixed paths and stops at the first one that exists.
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su"}) {
            if (new File(path).exists()) {
                return "1";
            }
        }
        return "0";
    }

    /**
     * Builds a new object on each call with the single key user_create_country, "" when it was
     * never set.
     */
    public JSONObject GetClientExtJsonObject() {
        JSONObject ext = new JSONObject();
        try {
            ext.put("user_create_country", userCreateCountry);
        } catch (Exception e) {
            BaseUtil.MSDKLogE(TAG, "GetClientExtJsonObject " + e);
        }
        return ext;
    }
}
