package com.cynorix.msdk.account.bean;

/**
 * The account's bound Tiktok user.
 */
public class MSDKInfoTiktok extends MSDKTPInfo {
}
