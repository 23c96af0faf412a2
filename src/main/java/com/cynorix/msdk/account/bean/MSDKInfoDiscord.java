package com.cynorix.msdk.account.bean;

/**
 * The account's bound Discord user.
 */
public class MSDKInfoDiscord extends MSDKTPInfo {
}
