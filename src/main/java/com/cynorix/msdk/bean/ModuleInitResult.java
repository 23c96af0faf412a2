/*
 * A module's start outcome, its id and a success flag, which toJson turns into JSON with moduleId
 * and isSuccess as the keys.
 */
package com.cynorix.msdk.bean;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * Result of a module start, sent to Unity's OnCallbackModuleInit.
 */
public class ModuleInitResult implements Serializable {
    public String moduleId;

    public boolean isSuccess;

    public ModuleInitResult(String moduleId, boolean isSuccess) {
        this.moduleId = moduleId;
        this.isSuccess = isSuccess;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
