/*
 * Stores received notifications in a local SQLite table, one row per insert, each with a read flag
 * and a receive time that the database fills in. A caller can count the rows that share a
 * notification id before inserting. notification_id has no unique constraint, so nothing here
 * stops duplicate ids.
 */
package com.elvivo.nxd_app;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotificationDatabase extends SQLiteOpenHelper {

    public NotificationDatabase(Context context) {
        super(context, "NXDNotifications.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // seen is limited to 0 or 1 and defaults to 0; received_at defaults to the local time of
        // insertion; id is assigned automatically.
        db.execSQL(
                "CREATE TABLE notifications(" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "notification_id TEXT, title TEXT, body TEXT, " +
                        "seen INTEGER NOT NULL DEFAULT 0 CHECK(seen IN (0,1)), " +
                        "received_at datetime default (DATETIME(CURRENT_TIMESTAMP, 'LOCALTIME')), " +
                        "payload TEXT" +
                        ")"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table with all stored notifications and recreates it empty.
        db.execSQL("DROP TABLE IF EXISTS notifications");
        onCreate(db);
    }

    public boolean insertNotification(String notification_id, String title, String body, int seen, String payload) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("notification_id", notification_id);
        values.put("title", title);
        values.put("body", body);
        // Values other than 0 or 1 are stored as 0, so the CHECK constraint is never hit: a seen
        // of 5 becomes 0.
        values.put("seen", (seen != 0 && seen != 1) ? 0 : seen);
        values.put("payload", payload);

        // The result of insert, which is -1 on failure, is not read; the method returns true
        // either way.
        db.insert("notifications", null, values);
        return true;
    }

    public int countNotification(String notification_id) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Counts rows whose notification_id equals the argument, bound as a parameter; 0 means the
        // id has not been stored.
        int numRows = (int) DatabaseUtils.queryNumEntries(
                db,
                "notifications",
                "notification_id=?", new String[]{notification_id});
        return numRows;
    }
}
