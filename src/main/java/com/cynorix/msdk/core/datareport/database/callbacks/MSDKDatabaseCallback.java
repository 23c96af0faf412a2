/*
 * Groups the five single-method callback interfaces the report database answers through, one for
 * each kind of call. Each callback is invoked on the database's worker thread once its task
 * finishes.
 */
package com.cynorix.msdk.core.datareport.database.callbacks;

import com.cynorix.msdk.core.datareport.database.ReportEvent;

import java.util.List;

/**
 * Results of the report database's asynchronous calls.
 */
public class MSDKDatabaseCallback {
    public interface MSDKDatabaseInsertCallback {
        void onInsertFinish(long id);
    }

    public interface MSDKDatabaseQueryCallback {
        void onQueryFinish(List<ReportEvent> events);
    }

    public interface MSDKDatabaseUpdateCallback {
        void onUpdateFinished(int rows);
    }

    public interface MSDKDatabaseDeleteCallback {
        void onDeleteFinish();
    }

    public interface MSDKDatabaseQuerySizeCallback {
        void onQueryFinish(int size);
    }
}
