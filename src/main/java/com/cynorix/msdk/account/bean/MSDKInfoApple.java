package com.cynorix.msdk.account.bean;

/**
 * The account's bound Apple user.
 */
public class MSDKInfoApple extends MSDKTPInfo {
}
