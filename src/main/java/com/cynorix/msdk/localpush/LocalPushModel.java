package com.cynorix.msdk.localpush;

import com.google.gson.Gson;

/**
 * A local notification as stored and sent to Unity. Its alarm id depends on the identifier
 * alone, so adding an identifier again replaces its alarm and removing it cancels that alarm.
 */
public class LocalPushModel {
    private String title;
    private String body;
    private String identifier;
    private String externalParam;
    private int alarmId;

    public LocalPushModel(String title, String body, String identifier, String externalParam) {
        this.title = title;
        this.body = body;
        this.identifier = identifier;
        this.externalParam = externalParam;
        this.alarmId = identifier == null ? 0 : identifier.hashCode();
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getExternalParam() {
        return externalParam;
    }

    public int getAlarmId() {
        return alarmId;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
