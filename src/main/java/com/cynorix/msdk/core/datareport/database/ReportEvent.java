package com.cynorix.msdk.core.datareport.database;

/**
 * One stored report event. upload: 0 stored, 2 being sent, 1 sent.
 */
public class ReportEvent {
    public long id;
    public long eventTime;
    public String traceId;
    public String eventContent;
    public int upload;
}
