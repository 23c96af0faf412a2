package com.cynorix.msdk.account.bean;

/**
 * The account's bound FB user.
 */
public class MSDKInfoFB extends MSDKTPInfo {
}
