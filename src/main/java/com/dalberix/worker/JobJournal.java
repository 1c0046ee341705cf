/*
 * SQLite store holding at most one in-flight job plus an append-only history. The expected order
 * is lease, then result, then finish; pending reads the slot back, for example after a restart.
 * All accessors synchronize on the helper instance.
 */
package com.dalberix.worker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONObject;

final class JobJournal extends SQLiteOpenHelper {
    JobJournal(Context context) {
        super(context, "jobs.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // CHECK(id=1) with the primary key limits journal to a single row.
        database.execSQL(
            "CREATE TABLE journal (id INTEGER PRIMARY KEY CHECK(id=1), "
                + "task TEXT NOT NULL, report TEXT, state TEXT NOT NULL)"
        );
        database.execSQL(
            "CREATE TABLE history (task_id TEXT, state TEXT, recorded INTEGER)"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Only schema version 1 exists; a version bump fails instead of migrating.
        throw new IllegalStateException("Explicit migration required");
    }

    /**
     * Returns null when no job is held; report is JSON null until result() has run.
     */
    synchronized JSONObject pending() throws Exception {
        try (Cursor cursor = getReadableDatabase().rawQuery(
            "SELECT task,report,state FROM journal WHERE id=1",
            null
        )) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new JSONObject()
                .put("task", new JSONObject(cursor.getString(0)))
                .put("report", cursor.isNull(1)
                    ? JSONObject.NULL
                    : new JSONObject(cursor.getString(1)))
                .put("state", cursor.getString(2));
        }
    }

    /**
     * insertOrThrow fails if row 1 already exists, so the previous job must be finished first.
     */
    synchronized void lease(JSONObject task) {
        ContentValues values = new ContentValues();
        values.put("id", 1);
        values.put("task", task.toString());
        values.put("state", "leased");
        getWritableDatabase().insertOrThrow("journal", null, values);
    }

    /**
     * Updates row 1 only; with no leased job, nothing changes.
     */
    synchronized void result(JSONObject report) {
        ContentValues values = new ContentValues();
        values.put("report", report.toString());
        values.put("state", "outbox");
        getWritableDatabase().update("journal", values, "id=1", null);
    }

    /**
     * The history insert and the journal delete commit together. If the insert throws, ending
     * without success rolls back and the job stays pending.
     */
    synchronized void finish(String taskId, String state) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            ContentValues history = new ContentValues();
            history.put("task_id", taskId);
            history.put("state", state);
            history.put("recorded", System.currentTimeMillis());
            database.insertOrThrow("history", null, history);
            database.delete("journal", "id=1", null);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
