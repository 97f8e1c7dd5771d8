/*
 * Checks, against a Robolectric context, that NotificationDatabase keeps one row per insert, so
 * countNotification counts repeated ids, and that a new row's seen column starts at 0. The query
 * reads the notifications table directly, so it depends on the table and column names as well as
 * on the insert method.
 */
package com.elvivo.nxd_app;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import androidx.test.platform.app.InstrumentationRegistry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationDatabaseTest {

    @Test
    public void storesNotificationsAndCountsRowsOfOneId() {
        NotificationDatabase db = new NotificationDatabase(
                InstrumentationRegistry.getInstrumentation().getTargetContext());
        db.insertNotification("n-1", "Storm", "Warning until 6 pm", 0, "{\"k\":1}");
        db.insertNotification("n-1", "Storm", "Warning until 6 pm", 1, null);
        db.insertNotification("n-2", "News", "Body", 7, null);

        // Two inserts of n-1 with the same title and body give two rows, so inserts are not
        // merged. An unknown id counts 0.
        assertEquals(2, db.countNotification("n-1"));
        assertEquals(1, db.countNotification("n-2"));
        assertEquals(0, db.countNotification("n-3"));
        try (Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT seen FROM notifications WHERE notification_id = ?", new String[]{"n-2"})) {
            c.moveToFirst();
            // n-2 was inserted with 7 as its fourth argument, yet seen reads 0, so that argument
            // does not set the seen column.
            assertEquals(0, c.getInt(0));
        }
    }
}
