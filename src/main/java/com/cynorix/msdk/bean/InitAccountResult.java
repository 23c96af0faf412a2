package com.cynorix.msdk.bean;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * DID, account id and token of the account-mode start, sent to OnCallbackInitDidAccount.
 */
public class InitAccountResult implements Serializable {
    public String did;

    public String accountID;

    public String token;

    public InitAccountResult(String did, String accountID, String token) {
        this.did = did;
        this.accountID = accountID;
        this.token = token;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
