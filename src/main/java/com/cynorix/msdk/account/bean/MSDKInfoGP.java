package com.cynorix.msdk.account.bean;

/**
 * The account's bound GP user.
 */
public class MSDKInfoGP extends MSDKTPInfo {
}
