/*
 * Holds the experiment settings as they are filled through its setters; it offers no getters, so
 * nothing here reads the values back. The times and the day count are plain ints, and abtSubID is
 * the only text field.
 */
package com.cynorix.msdk.core.config;

/**
 * The ab_info section: experiment id, sub id, status, start time, days and end time.
 */
public class ABTestConfig {
    /**
     * Zero until its setter runs, as with the other int fields.
     */
    private int abtID;
    private String abtSubID;
    private int abtStatus;
    private int abtStartTime;
    private int abtDays;
    private int abtEndTime;

    public void setAbtID(int abtID) {
        this.abtID = abtID;
    }

    public void setAbtSubID(String abtSubID) {
        this.abtSubID = abtSubID;
    }

    public void setAbtStatus(int abtStatus) {
        this.abtStatus = abtStatus;
    }

    public void setAbtStartTime(int abtStartTime) {
        this.abtStartTime = abtStartTime;
    }

    public void setAbtDays(int abtDays) {
        this.abtDays = abtDays;
    }

    public void setAbtEndTime(int abtEndTime) {
        this.abtEndTime = abtEndTime;
    }
}
