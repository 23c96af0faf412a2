package com.cynorix.msdk.bean;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * A clicked push item: its task id and the custom extension it carried.
 */
public class PushItemResult implements Serializable {
    public String taskId;

    public String customExtend;

    public PushItemResult(String taskId, String customExtend) {
        this.taskId = taskId;
        this.customExtend = customExtend;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
