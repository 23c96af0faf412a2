/*
 * Holds one process-wide set of player fields as strings, reached through getInstance.
 * setUserInfo2 replaces eight of the fields in one call, and setClientVersion sets the ninth on
 * its own, so a later setUserInfo2 leaves the client version as it was. Each getter reads a
 * volatile field, so a reader on another thread sees the latest write to that field. A reader
 * racing setUserInfo2 can still see some fields old and others new.
 */
package com.cynorix.msdk;

/**
 * Java-side copy of the user info that MSDKManager.setUserInfo also hands to the native core.
 * Read by the data report (through reflection) and by the purchase module.
 */
public class MSDKUserInfoManager {
    /**
     * Every field starts as an empty string, so the getters return "" until a setter runs;
     * setUserInfo2 stores whatever it is given, null included.
     */
    private volatile String accountId = "";
    private volatile String roleId = "";
    private volatile String zoneId = "";
    private volatile String level = "";
    private volatile String userCreateTime = "";
    private volatile String currentDiamond = "";
    private volatile String gameLanguage = "";
    private volatile String userCreateCountry = "";
    private volatile String clientVersion = "";

    /**
     * The nested holder class builds the instance on the first getInstance call, and the JVM's
     * class initialization makes that creation happen exactly once.
     */
    private static class Holder {
        private static final MSDKUserInfoManager INSTANCE = new MSDKUserInfoManager();
    }

    public static MSDKUserInfoManager getInstance() {
        return Holder.INSTANCE;
    }

    public void setUserInfo2(String accountId, String roleId, String zoneId, String level, String userCreateTime,
                             String currentDiamond, String gameLanguage, String userCreateCountry) {
        this.accountId = accountId;
        this.roleId = roleId;
        this.zoneId = zoneId;
        this.level = level;
        this.userCreateTime = userCreateTime;
        this.currentDiamond = currentDiamond;
        this.gameLanguage = gameLanguage;
        this.userCreateCountry = userCreateCountry;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getLevel() {
        return level;
    }

    public String getUserCreateTime() {
        return userCreateTime;
    }

    public String getCurrentDiamond() {
        return currentDiamond;
    }

    public String getGameLanguage() {
        return gameLanguage;
    }

    public String getUserCreateCountry() {
        return userCreateCountry;
    }

    public String getClientVersion() {
        return clientVersion;
    }
}
