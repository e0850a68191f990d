/*
 * Exercises the app's content provider only through the application's ContentResolver: rows go in
 * through insert, come back through query with a selection, sort order or row limit, and change
 * through update and delete on either a table URI or a row URI. Each test builds its own rows with
 * the insert helper and reads results through the count helper. The asserted counts rely on both
 * tables being empty when each test starts.
 */
package com.zalnolio.cchelper.xiaolajiao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The content provider, reached through the resolver as any caller reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class CChelperProviderTest {
    /**
     * The provider's authority; a table URI appends the table name, and a row URI further appends
     * the numeric row id, which is what insert returns.
     */
    private static final Uri ROOT =
            Uri.parse("content://com.zalnolio.cchelper.xiaolajiao.contentprovider");
    private static final Uri PROVIDERS = Uri.withAppendedPath(ROOT, "providers");
    private static final Uri USERS = Uri.withAppendedPath(ROOT, "users");

    /**
     * The resolver of the Robolectric application, so calls reach the provider registered for
     * ROOT's authority.
     */
    private final ContentResolver mResolver = Host.app().getContentResolver();

    /**
     * Leaves contact_time out when it is null, so that the provider has to fill it in; the
     * stamping test depends on that.
     */
    private Uri insert(Uri table, String zalnolioId, String phone, Long contactTime) {
        ContentValues values = new ContentValues();
        values.put("zalnolio_id", zalnolioId);
        values.put("phone_number", phone);
        if (contactTime != null) {
            values.put("contact_time", contactTime);
        }
        return mResolver.insert(table, values);
    }

    /**
     * Uses no projection and no sort, and closes the cursor before returning, so callers only ever
     * compare row counts.
     */
    private int count(Uri uri, String selection, String... args) {
        Cursor c = mResolver.query(uri, null, selection, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void keepsListsUpdatesAndDeletesPeople() {
        Uri older = insert(PROVIDERS, "p-1", "13800000001", 1000L);
        Uri newer = insert(PROVIDERS, "p-2", "13800000002", 2000L);
        insert(USERS, "c-1", "13900000001", 1500L);

        // Newest contact time first: p-2 at 2000 comes before p-1 at 1000, and the users row at
        // 1500 must not appear, because the tables are kept apart.
        Cursor c = mResolver.query(PROVIDERS, new String[] { "zalnolio_id" }, null, null,
                "contact_time DESC");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("p-2", c.getString(0));
        c.moveToNext();
        assertEquals("p-1", c.getString(0));
        c.close();

        ContentValues values = new ContentValues();
        values.put("phone_number", "13800000009");
        // A row URI with no selection changes that one row only, so exactly one row gets the new
        // number.
        assertEquals(1, mResolver.update(older, values, null, null));
        assertEquals(1, count(PROVIDERS, "phone_number=?", "13800000009"));

        // Deleting the newer provider leaves one provider, and the users table keeps its row.
        assertEquals(1, mResolver.delete(newer, null, null));
        assertEquals(1, count(PROVIDERS, null));
        assertEquals(1, count(USERS, null));
    }

    @Test
    public void stampsTheContactTimeWhenMissingAndHonoursTheLimit() {
        long before = System.currentTimeMillis();
        // No contact_time is given, so the provider must store a time no earlier than the one
        // taken just before the insert.
        Uri row = insert(USERS, "c-1", "13900000001", null);
        insert(USERS, "c-2", "13900000002", null);
        Cursor c = mResolver.query(row, new String[] { "contact_time" }, null, null, null);
        c.moveToFirst();
        assertTrue(c.getLong(0) >= before);
        c.close();

        // The same limit parameter that UserUtils appends to its queries: two users exist, but
        // only one row comes back.
        Uri limited = USERS.buildUpon().appendQueryParameter("limit", "1").build();
        assertEquals(1, count(limited, null));
    }

    @Test
    public void anIdUriMatchesItsRowOnlyAndAndsTheSelection() {
        Uri first = insert(PROVIDERS, "p-1", "13800000001", 1000L);
        insert(PROVIDERS, "p-2", "13800000002", 2000L);
        // The row URI's id is ANDed with any selection: an OR that matches both rows still gives
        // one, a selection matching only the other row gives zero, and a delete aimed at p-2
        // through p-1's URI removes nothing.
        assertEquals(1, count(first, null));
        assertEquals(1, count(first, "phone_number=? OR phone_number=?", "13800000001",
                "13800000002"));
        assertEquals(0, count(first, "phone_number=?", "13800000002"));
        assertEquals(0, mResolver.delete(first, "zalnolio_id=?", new String[] { "p-2" }));
    }

    @Test
    public void unknownUrisAndNonNumericIdsAreRefused() {
        // One path names no known table and the other carries a non-numeric row id; query and
        // insert must both throw IllegalArgumentException for each of them.
        for (Uri uri : new Uri[] { Uri.withAppendedPath(ROOT, "contacts"),
                Uri.withAppendedPath(PROVIDERS, "abc") }) {
            try {
                mResolver.query(uri, null, null, null, null);
                fail("answered " + uri);
            } catch (IllegalArgumentException expected) {
            }
            try {
                mResolver.insert(uri, new ContentValues());
                fail("inserted into " + uri);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void onlyAChangedRowIsNotified() {
        Uri row = insert(PROVIDERS, "p-1", "13800000001", 1000L);
        // Drops the notification caused by the insert, so that only the updates below are
        // observed.
        shadowOf(mResolver).getNotifiedUris().clear();
        ContentValues values = new ContentValues();
        values.put("phone_number", "13800000009");

        // No row with id 99 exists here, so the update matches nothing and no change notification
        // is sent, whereas the successful update below sends one.
        Uri missing = ContentUris.withAppendedId(PROVIDERS, 99);
        assertEquals(0, mResolver.update(missing, values, null, null));
        assertTrue(shadowOf(mResolver).getNotifiedUris().isEmpty());

        assertEquals(1, mResolver.update(row, values, null, null));
        assertFalse(shadowOf(mResolver).getNotifiedUris().isEmpty());
    }

    @Test
    public void theIntegrityCheckReopensTheDatabaseWhichDropsRowsWithoutId() {
        insert(PROVIDERS, "p-1", "13800000001", 1000L);
        // Rows without a zalnolio_id are accepted on insert and are still counted until the
        // integrity check runs.
        insert(PROVIDERS, null, "13800000002", 2000L);
        insert(USERS, null, "13900000001", 2000L);
        assertEquals(2, count(PROVIDERS, null));

        ContentValues values = new ContentValues();
        values.put("phone_number", "0");
        // The integrityCheck URI reports zero updated rows and writes the given value nowhere;
        // after it, the rows inserted without a zalnolio_id are gone from both tables, so only p-1
        // is left.
        assertEquals(0, mResolver.update(Uri.withAppendedPath(ROOT, "integrityCheck"), values,
                null, null));
        assertEquals(0, count(PROVIDERS, "phone_number=?", "0"));

        assertEquals(1, count(PROVIDERS, null));
        assertEquals(0, count(USERS, null));
    }
}
