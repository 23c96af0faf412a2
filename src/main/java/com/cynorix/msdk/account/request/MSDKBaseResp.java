package com.cynorix.msdk.account.request;

/**
 * Base of the account data parsed from the server's answers. It declares no field, so the JSON
 * keys of its subclasses stay theirs.
 */
public class MSDKBaseResp {
}
