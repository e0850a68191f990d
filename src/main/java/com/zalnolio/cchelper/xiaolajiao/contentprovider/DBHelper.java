/*
 * Builds the SQLite schema behind the content provider, which opens cchelper.db through
 * DataBaseHelper. Two tables with identical columns are created on first open. The schema is at
 * version 1 and onUpgrade does nothing. Every open also deletes rows that have no zalnolio_id.
 */
package com.zalnolio.cchelper.xiaolajiao.contentprovider;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public final class DBHelper {

   public static final int DATABASE_VERSION = 1;
   private static final String TAG = "cchelperdb";

   /**
    * Each table has _id as an autoincrement key, zalnolio_id and phone_number as text, and
    * contact_time as an integer holding the milliseconds set by the provider on insert.
    */
   private static void createTables(SQLiteDatabase db) {
      String sqlForProvider = new StringBuilder()
            .append(
                  " (_id integer primary key autoincrement, ")
            .append(CChelperContent.ProviderColumns.ZALNOLIO_ID + " text, ")
            .append(CChelperContent.ProviderColumns.PHONE_NUMBER + " text, ")
            .append(CChelperContent.ProviderColumns.CONTACT_TIME + " integer);").toString();
      String sqlForUser = new StringBuilder()
            .append(
                  " (_id integer primary key autoincrement, ")
            .append(CChelperContent.UserColumns.ZALNOLIO_ID + " text, ")
            .append(CChelperContent.UserColumns.PHONE_NUMBER + " text, ")
            .append(CChelperContent.UserColumns.CONTACT_TIME + " integer);").toString();
      
      // Produces "create table providers (_id integer primary key autoincrement, ...);", and the
      // same statement for users.
      db.execSQL("create table " + CChelperContent.TABLE_PROVIDER + sqlForProvider);
      db.execSQL("create table " + CChelperContent.TABLE_USER + sqlForUser);
      
   }

   protected static class DataBaseHelper extends SQLiteOpenHelper {
      public DataBaseHelper(Context context, String name) {
         // A null factory selects the default cursor factory; the fixed version decides when
         // SQLiteOpenHelper calls onCreate or onUpgrade.
         super(context, name, null, DATABASE_VERSION);
      }

      @Override
      public void onCreate(SQLiteDatabase db) {
         // SQLiteOpenHelper calls this only when the file has no schema yet, so the tables are
         // created once.
         DBHelper.createTables(db);
      }

      /**
       * Empty, so raising DATABASE_VERSION would leave existing tables as they are.
       */
      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      }
 
      /**
       * On every open, rows whose zalnolio_id is null are removed. Such rows can come from an
       * empty insert that used zalnolio_id as the null-column hack. Each delete has its own try,
       * so a failure in one table is only logged and does not skip the other.
       */
      @Override
      public void onOpen(SQLiteDatabase sqLiteDatabase) {
         try {
            super.onOpen(sqLiteDatabase);
            // ISNULL is SQLite's postfix form of IS NULL.
            sqLiteDatabase.execSQL(
                  "DELETE FROM " + CChelperContent.TABLE_PROVIDER + " WHERE "
                        + CChelperContent.ProviderColumns.ZALNOLIO_ID + " ISNULL;");
         } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage());
         }

         try {
            super.onOpen(sqLiteDatabase);
            sqLiteDatabase.execSQL(
                  "DELETE FROM " + CChelperContent.TABLE_USER + " WHERE "
                        + CChelperContent.UserColumns.ZALNOLIO_ID + " ISNULL;");
         } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage());
         }
      }
      
      
   }
}
