/*
 * Holds the provider's authority, its root and table URIs, and the table and column names shared
 * by the provider and the schema builder. The URIs stay null until init runs, and only the first
 * call fills them.
 */
package com.zalnolio.cchelper.xiaolajiao.contentprovider;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

public abstract class CChelperContent {
   /**
    * AUTHORITY also serves as the "already initialized" flag checked in init.
    */
   public static String AUTHORITY;
   public static Uri CONTENT_URI;
   public static Uri USER_URI;
   public static Uri PROVIDER_URI;

   /**
    * The provider reads this query parameter and passes it to SQL as the row LIMIT.
    */
   public static final String PARAMETER_LIMIT = "limit";

   public static final String TABLE_USER = "users";
   public static final String TABLE_PROVIDER = "providers";

   public static synchronized void init(Context context) {
      if (AUTHORITY == null) {
         AUTHORITY = "com.zalnolio.cchelper.xiaolajiao.contentprovider";
         CONTENT_URI = Uri.parse("content://" + AUTHORITY);
         PROVIDER_URI = CONTENT_URI.buildUpon().appendPath(TABLE_PROVIDER).build();
         USER_URI = CONTENT_URI.buildUpon().appendPath(TABLE_USER).build();
      }
   }

   /**
    * Adds no columns, so both tables share the same column names, plus _id from BaseColumns.
    */
   public interface UserColumns extends ProviderColumns {

   }

   public interface ProviderColumns extends BaseColumns {
      /**
       * uid
       */
      public static final String ZALNOLIO_ID = "zalnolio_id";

      /**
       * 用户手机号码
       */
      public static final String PHONE_NUMBER = "phone_number";

      public static final String CONTACT_TIME = "contact_time";
   }
}
