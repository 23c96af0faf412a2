package com.cynorix.msdk.bean;

/**
 * DID, account id and token found by the parallel request, sent to OnCallbackRequestDidAccount.
 */
public class MSDKDidAccount extends InitAccountResult {
    public MSDKDidAccount(String did, String accountID, String token) {
        super(did, accountID, token);
    }
}
