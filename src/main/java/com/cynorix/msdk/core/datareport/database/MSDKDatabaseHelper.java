/*
 * Keeps report events in a local SQLite table and moves each row through the upload states 0, 2
 * and 1. Every public method only queues a task on a single worker thread, so the calls never
 * overlap and take effect in the order they were made. updatePending returns rows stuck at 2 to 0,
 * findEvent claims a batch by setting it to 2, and updateEvent or deleteEvent records how each row
 * ended. The counting and cache methods read the table without changing any state.
 */
package com.cynorix.msdk.core.datareport.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cynorix.msdk.core.datareport.database.callbacks.MSDKDatabaseCallback;
import com.cynorix.msdk.core.util.BaseUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The report events table. Every call runs in order on one thread of its own and answers through
 * its callback there.
 */
public class MSDKDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "MSDKDatabaseHelper";
    private static final String DB_NAME = "msdk_report.db";
    private static final String TABLE = "report_event";
    /**
     * With one thread, tasks run strictly in submission order, which findEvent relies on to claim
     * rows without another call reading them in between. As a daemon thread it does not hold the
     * process open at exit.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "msdk-db");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * @param version the table's schema version
     */
    public MSDKDatabaseHelper(int version) {
        // A version higher than the one stored on the device makes SQLite call onUpgrade on first
        // use.
        super(BaseUtil.getContext(), DB_NAME, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // upload defaults to 0 (stored). The AUTOINCREMENT id grows with each insert, which is why
        // ordering by id gives the oldest rows first.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, event_time INTEGER, "
                + "trace_id TEXT, event_content TEXT, upload INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change drops and recreates the table, so every stored event is lost, sent or
        // not.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * A task that throws is logged and swallowed, so the worker thread survives it. Its callback
     * is not called if the failure comes before that call.
     */
    private void run(Runnable task) {
        worker.execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                BaseUtil.MSDKLogE(TAG, "database, Throwable: " + t);
            }
        });
    }

    /**
     * Rows left "being sent" by an earlier process go back to "stored".
     */
    public void updatePending() {
        // Rows are only left at 2 when a batch was claimed but never settled; resetting them lets
        // findEvent hand them out again.
        run(() -> {
            ContentValues values = new ContentValues();
            values.put("upload", 0);
            getWritableDatabase().update(TABLE, values, "upload = ?", new String[]{"2"});
        });
    }

    public void insertEvent(ReportEvent event, MSDKDatabaseCallback.MSDKDatabaseInsertCallback callback) {
        run(() -> {
            ContentValues values = new ContentValues();
            values.put("event_time", event.eventTime);
            values.put("trace_id", event.traceId);
            values.put("event_content", event.eventContent);
            values.put("upload", event.upload);
            // SQLite's insert answers the new row id, or -1 when the row is rejected, and the
            // callback gets that value as it is.
            callback.onInsertFinish(getWritableDatabase().insert(TABLE, null, values));
        });
    }

    /**
     * The oldest stored rows that are not being sent, at most limit, marked as being sent (2) in
     * the same task, so no other batch gets them.
     */
    public void findEvent(int limit, MSDKDatabaseCallback.MSDKDatabaseQueryCallback callback) {
        run(() -> {
            // Only rows at 0 are picked, so back-to-back calls return disjoint batches: with limit
            // 50 and 120 stored rows, the first call gets the 50 lowest ids and the second call
            // the next 50.
            List<ReportEvent> events = query("upload = ?", new String[]{"0"}, limit);
            // Each row is marked 2 inside this same queued task, before any other call can read it
            // as 0. The events handed to the callback already carry upload 2.
            for (ReportEvent event : events) {
                event.upload = 2;
                writeUpload(event);
            }
            callback.onQueryFinish(events);
        });
    }

    /**
     * The oldest rows not yet sent, whether stored or being sent, at most limit.
     */
    public void getLocalCache(int limit, MSDKDatabaseCallback.MSDKDatabaseQueryCallback callback) {
        // Counts both 0 and 2 as unsent, so rows claimed by findEvent but not yet settled show up
        // here too.
        run(() -> callback.onQueryFinish(query("upload != ?", new String[]{"1"}, limit)));
    }

    public void updateEvent(ReportEvent event, MSDKDatabaseCallback.MSDKDatabaseUpdateCallback callback) {
        // Writes only the event's upload value, matched by its id; the callback gets 0 when no row
        // has that id.
        run(() -> callback.onUpdateFinished(writeUpload(event)));
    }

    /**
     * Stores the row's upload state; answers how many rows changed.
     */
    private int writeUpload(ReportEvent event) {
        ContentValues values = new ContentValues();
        values.put("upload", event.upload);
        return getWritableDatabase().update(TABLE, values, "id = ?", new String[]{String.valueOf(event.id)});
    }

    public void deleteEvent(ReportEvent event, MSDKDatabaseCallback.MSDKDatabaseDeleteCallback callback) {
        run(() -> {
            getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(event.id)});
            callback.onDeleteFinish();
        });
    }

    /**
     * Deletes the count oldest rows.
     */
    public void deleteHalfEvents(int count) {
        // The subquery picks the lowest ids whatever their upload state, so unsent rows can be
        // deleted along with sent ones; a count of 10 on 30 rows removes the 10 oldest.
        run(() -> getWritableDatabase().delete(TABLE,
                "id IN (SELECT id FROM " + TABLE + " ORDER BY id LIMIT ?)", new String[]{String.valueOf(count)}));
    }

    public void getEventSize(MSDKDatabaseCallback.MSDKDatabaseQuerySizeCallback callback) {
        run(() -> callback.onQueryFinish((int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE)));
    }

    public void getEventSizeOfUnUpload(MSDKDatabaseCallback.MSDKDatabaseQuerySizeCallback callback) {
        run(() -> callback.onQueryFinish((int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE,
                "upload != ?", new String[]{"1"})));
    }

    public void getEventSizeOfUpLoaded(MSDKDatabaseCallback.MSDKDatabaseQuerySizeCallback callback) {
        run(() -> callback.onQueryFinish((int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE,
                "upload = ?", new String[]{"1"})));
    }

    private List<ReportEvent> query(String selection, String[] args, int limit) {
        List<ReportEvent> events = new ArrayList<>();
        // Rows come back oldest first by id. A negative limit is raised to 0, which returns no
        // rows.
        try (Cursor cursor = getReadableDatabase().query(TABLE, null, selection, args, null, null, "id",
                String.valueOf(Math.max(limit, 0)))) {
            while (cursor.moveToNext()) {
                ReportEvent event = new ReportEvent();
                event.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                event.eventTime = cursor.getLong(cursor.getColumnIndexOrThrow("event_time"));
                event.traceId = cursor.getString(cursor.getColumnIndexOrThrow("trace_id"));
                event.eventContent = cursor.getString(cursor.getColumnIndexOrThrow("event_content"));
                event.upload = cursor.getInt(cursor.getColumnIndexOrThrow("upload"));
                events.add(event);
            }
        }
        return events;
    }
}
