/*
 * Serves two SQLite tables, providers and users, through one directory URI and one numeric-id URI
 * each. Each of query, insert, delete and update resolves its URI in findMatch and takes the
 * shared database from getDatabase. On a SQLiteException it closes that database through
 * checkDatabases before rethrowing, so the next call reopens it. Writes notify both the given URI
 * and the root CONTENT_URI. onCreate has to run first, because it fills CChelperContent's URIs and
 * registers the matcher patterns built from them.
 */
package com.zalnolio.cchelper.xiaolajiao.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

public class CChelperProvider extends ContentProvider {

   /**
    * Match codes 0 to 3; findMatch rejects negative codes, so UriMatcher.NO_MATCH never reaches
    * the switches.
    */
   private static final int MATCH_CODE_BASE = 0;
   private static final int PROVIDER = MATCH_CODE_BASE + 0;
   private static final int PROVIDER_ID = MATCH_CODE_BASE + 1;
   private static final int USER = MATCH_CODE_BASE + 2;
   private static final int USER_ID = MATCH_CODE_BASE + 3;

   /**
    * Static, so every instance of this provider in the process shares one lock around mDatabase.
    */
   private static final Object sDataBaseLock = new Object();
   /**
    * Never registered in the matcher; update compares against it before calling findMatch.
    */
   private static Uri INTEGRITY_CHECK_URI;

   private static final String TAG = "cchelperdb";
   public static final String DATABASE_NAME = "cchelper.db";

   private SQLiteDatabase mDatabase;

   private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

   @Override
   public boolean onCreate() {
      Context context = getContext();
      // CChelperContent.init must come before init(), which builds the matcher patterns from
      // AUTHORITY.
      CChelperContent.init(context);
      init();
      return false;
   }

   @Override
   public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
         String sortOrder) {
      Log.d(TAG, "Query:" + uri);
      boolean failedQuery = true;
      int match = findMatch(uri, "query");
      String id = "0";

      Context context = getContext();
      SQLiteDatabase db = getDatabase(context);
      Cursor c = null;
      String limit = uri.getQueryParameter("limit");
      try {
         switch (match) {
            case PROVIDER:
               c = db.query(CChelperContent.TABLE_PROVIDER, projection, selection, selectionArgs,
                     null, null, sortOrder, limit);
               break;
            case PROVIDER_ID:
               // For .../providers/5 the path segments are [providers, 5], so get(1) is "5".
               id = uri.getPathSegments().get(1);
               c = db.query(CChelperContent.TABLE_PROVIDER, projection, whereWithId(id, selection),
                     selectionArgs, null, null, sortOrder, limit);
               break;
            case USER:
               c = db.query(CChelperContent.TABLE_USER, projection, selection, selectionArgs, null,
                     null, sortOrder, limit);
               break;
            case USER_ID:
               id = uri.getPathSegments().get(1);
               c = db.query(CChelperContent.TABLE_USER, projection, whereWithId(id, selection),
                     selectionArgs, null, null, sortOrder, limit);
               break;
            default:
               throw new IllegalArgumentException("Unknown URI " + uri);
         }
         // Reached only when no exception escapes, so the finally block logs just the failing
         // queries.
         failedQuery = false;
      } catch (SQLiteException e) {
         // Closes and forgets the database before rethrowing, so the next request opens a fresh
         // connection.
         checkDatabases();
         throw e;
      } catch (RuntimeException e) {
         checkDatabases();
         e.printStackTrace();
         throw e;
      } finally {
         if (failedQuery) {
            Log.w(TAG, "Query returning null for uri:" + uri + " selection:" + selection);
         }
      }
      if (c == null) {
         Log.w(TAG, "Query returning null for uri:" + uri + " selection:" + selection);
      }
      // The notification URI lets observers of this cursor hear the notifyChange calls made by
      // later writes.
      if ((c != null) && (!isTemporary()))
         c.setNotificationUri(getContext().getContentResolver(), uri);
      return c;
   }

   @Override
   public String getType(Uri uri) {
      int match = findMatch(uri, "getType");
      switch (match) {
         case PROVIDER:
            // Directory URIs report a cursor.dir type and id URIs a cursor.item type.
            return "vnd.android.cursor.dir/provider";
         case PROVIDER_ID:
            return "vnd.android.cursor.item/provider";
         case USER:
            return "vnd.android.cursor.dir/user";
         case USER_ID:
            return "vnd.android.cursor.item/user";
      }
      throw new IllegalArgumentException("Unknown Uri:" + uri);
   }

   @Override
   public Uri insert(Uri uri, ContentValues values) {
      Log.d(TAG, "Insert: " + uri);
      // Passed to insert as the null-column hack, so an empty ContentValues still writes a row
      // with zalnolio_id NULL.
      String key = CChelperContent.ProviderColumns.ZALNOLIO_ID;
      Uri resultUri;
      int match = findMatch(uri, "insert");
      SQLiteDatabase db = getDatabase(getContext());
      try {
         switch (match) {
            case PROVIDER:
               // A missing contact_time defaults to the current time in milliseconds, written into
               // the caller's ContentValues; a value the caller gave is kept.
               if (!values.containsKey(CChelperContent.ProviderColumns.CONTACT_TIME)) {
                  values.put(CChelperContent.ProviderColumns.CONTACT_TIME,
                        System.currentTimeMillis());
               }
               // SQLiteDatabase.insert returns -1 when no row is written; there is no row URI then.
               long providerRowId = db.insert(CChelperContent.TABLE_PROVIDER, key, values);
               // Example: row 7 inserted at .../providers returns .../providers/7.
               resultUri = providerRowId < 0 ? null
                     : ContentUris.withAppendedId(uri, providerRowId);
               break;
            case USER:
               if (!values.containsKey(CChelperContent.UserColumns.CONTACT_TIME)) {
                  values.put(CChelperContent.UserColumns.CONTACT_TIME,
                        System.currentTimeMillis());
               }
               long userRowId = db.insert(CChelperContent.TABLE_USER, key, values);
               resultUri = userRowId < 0 ? null : ContentUris.withAppendedId(uri, userRowId);
               break;
            default:
               throw new IllegalArgumentException("Unknown URL " + uri);
         }
      } catch (SQLiteException e) {
         checkDatabases();
         throw e;
      }
      // A failed insert returns null and notifies nobody.
      if (resultUri == null) {
         return null;
      }
      // Both the table URI and the root URI are notified, so observers registered on either hear
      // the insert.
      notifyUI(uri, null);
      notifyUI(CChelperContent.CONTENT_URI, null);
      return resultUri;
   }

   @Override
   public int delete(Uri uri, String selection, String[] selectionArgs) {
      Log.d(TAG, "Delete: " + uri);
      boolean messageDeletion = false;
      int match = findMatch(uri, "delete");
      String id = "0";
      Context context = getContext();
      SQLiteDatabase db = getDatabase(context);
      int result = -1;
      try {
         switch (match) {
            case PROVIDER:
            case PROVIDER_ID:
            case USER:
            case USER_ID:
               // All four codes set this before the transaction starts, so the transaction is
               // always ended, and it is committed only when the delete call returns without
               // throwing.
               messageDeletion = true;
               try {
                  db.beginTransaction();
                  switch (match) {
                     case PROVIDER:
                        result = db.delete(CChelperContent.TABLE_PROVIDER, selection, selectionArgs);
                        break;
                     case PROVIDER_ID:
                        id = uri.getPathSegments().get(1);
                        result = db.delete(CChelperContent.TABLE_PROVIDER,
                              whereWithId(id, selection), selectionArgs);
                        break;
                     case USER:
                        result = db.delete(CChelperContent.TABLE_USER, selection, selectionArgs);
                        break;
                     case USER_ID:
                        id = uri.getPathSegments().get(1);
                        result = db.delete(CChelperContent.TABLE_USER, whereWithId(id, selection),
                              selectionArgs);
                        break;
                     default:
                        throw new IllegalArgumentException("Unknown URI " + uri);
                  }
                  if (messageDeletion) {
                     db.setTransactionSuccessful();
                  }
               } finally {
                  if (messageDeletion) {
                     db.endTransaction();
                  }
               }
               // Notifications go out even when zero rows were deleted, unlike update.
               notifyUI(uri, null);
               notifyUI(CChelperContent.CONTENT_URI, null);
               break;
            default:
               throw new IllegalArgumentException("Unknown URI " + uri);
         }
      } catch (SQLiteException e) {
         checkDatabases();
         throw e;
      }
      return result;
   }

   @Override
   public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      Log.d(TAG, "Update:" + uri);
      int result = -1;
      // The integrity-check URI only closes the database and reports 0 rows; values and selection
      // are ignored.
      if (INTEGRITY_CHECK_URI.equals(uri)) {
         checkDatabases();
         result = 0;
      } else {
         Uri notificationUri = CChelperContent.CONTENT_URI;
         int match = findMatch(uri, "update");
         String id = "0";
         Context context = getContext();
         SQLiteDatabase db = getDatabase(context);
         try {
            switch (match) {
               case PROVIDER:
                  result = db.update(CChelperContent.TABLE_PROVIDER, values, selection,
                        selectionArgs);
                  break;
               case PROVIDER_ID:
                  id = uri.getPathSegments().get(1);

                  result = db.update(CChelperContent.TABLE_PROVIDER, values,
                        whereWithId(id, selection), selectionArgs);
                  break;
               case USER:
                  result = db.update(CChelperContent.TABLE_USER, values, selection, selectionArgs);
                  break;
               case USER_ID:
                  id = uri.getPathSegments().get(1);

                  result = db.update(CChelperContent.TABLE_USER, values,
                        whereWithId(id, selection), selectionArgs);
                  break;
               default:
                  throw new IllegalArgumentException("Unknown URI " + uri);
            }
         } catch (SQLiteException e) {
            checkDatabases();
            throw e;
         }
         // Observers are notified only when at least one row changed.
         if (result > 0) {
            notifyUI(uri, null);
            notifyUI(notificationUri, null);
         }
      }
      return result;
   }

   /**
    * Closes the cached database and forgets it. The next getDatabase call builds a new helper.
    */
   private void checkDatabases() {
      synchronized (sDataBaseLock) {
         if (mDatabase != null) {
            mDatabase.close();
            if (mDatabase != null)
               mDatabase = null;
            return;
         }
      }
   }

   private SQLiteDatabase getDatabase(Context context) {
      SQLiteDatabase database;
      synchronized (sDataBaseLock) {
         if (mDatabase != null) {
            database = mDatabase;
         } else {
            // mDatabase is null on this branch, so the call does nothing here; Java locks are
            // reentrant, so taking sDataBaseLock again inside it does not block.
            checkDatabases();
            DBHelper.DataBaseHelper helper = new DBHelper.DataBaseHelper(context, DATABASE_NAME);
            // On first use getWritableDatabase runs DataBaseHelper.onCreate to build the tables,
            // and on every open it runs the onOpen cleanup.
            mDatabase = helper.getWritableDatabase();
            database = mDatabase;
         }
      }
      return database;
   }

   private static void init() {
      synchronized (sURIMatcher) {
         // A null INTEGRITY_CHECK_URI means the patterns are not yet registered, so they are added
         // only once per process.
         if (INTEGRITY_CHECK_URI == null) {
            INTEGRITY_CHECK_URI = Uri.parse("content://" + CChelperContent.AUTHORITY + "/"
                  + "integrityCheck");
            sURIMatcher.addURI(CChelperContent.AUTHORITY, CChelperContent.TABLE_PROVIDER, PROVIDER);
            // "#" matches only a numeric segment, so providers/5 gets PROVIDER_ID and
            // providers/abc gets no match.
            sURIMatcher.addURI(CChelperContent.AUTHORITY, CChelperContent.TABLE_PROVIDER + "/#",
                  PROVIDER_ID);
            sURIMatcher.addURI(CChelperContent.AUTHORITY, CChelperContent.TABLE_USER, USER);
            sURIMatcher.addURI(CChelperContent.AUTHORITY, CChelperContent.TABLE_USER + "/#",
                  USER_ID);
         }
      }
   }

   private static int findMatch(Uri uri, String methodName) {
      int match = sURIMatcher.match(uri);
      // Unregistered URIs, including the integrity-check URI, give a negative code and are
      // rejected here.
      if (match < 0)
         throw new IllegalArgumentException("Unknown uri: " + uri);
      Log.d(TAG, methodName + ": uri=" + uri + ", match is " + match);
      return match;
   }

   private void notifyUI(Uri uri, String id) {
      Uri notifyUri;
      // Every caller in this class passes null, so the given URI is notified unchanged.
      if (id != null) {
         notifyUri = uri.buildUpon().appendPath(id).build();
      } else {
         notifyUri = uri;
      }
      getContext().getContentResolver().notifyChange(notifyUri, null);
   }

   private String whereWithId(String id, String selection) {
      StringBuilder builder = new StringBuilder();
      builder.append("_id");
      builder.append("=");
      // id comes from a "#" path segment, so it is numeric
      builder.append(id);

      // Example: id "5" with selection "phone_number=?" gives "_id=5 AND (phone_number=?)"; the
      // parentheses keep an OR inside the selection from loosening the id condition.
      if (selection != null) {
         builder.append(" AND " + "(");
         builder.append(selection);
         builder.append(')');
      }
      return builder.toString();
   }
}
