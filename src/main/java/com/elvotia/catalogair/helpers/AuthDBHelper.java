/*
 * Stores login accounts in an encrypted SQLCipher table and seeds it with demo catalog accounts
 * that carry a display name, a thumbnail resource and an IS_DEMO_ACCOUNT flag of 1. Creating the
 * table and upgrading from version 1 both end in addDemoCatalogs, so new and upgraded installs
 * hold the same demo rows. Each static method builds a new helper, opens the database through the
 * parameterless overrides that supply the passphrase, runs one query or update, and closes it.
 * KEY_LAST_LOGIN_DATE links the methods: insert, login and updatePassword set it, and getLastAuth
 * and getLogins sort by it. getDemoCatalogs returns only the demo rows, and getLogins returns only
 * the others.
 */
package com.elvotia.catalogair.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.elvotia.catalogair.R;
import com.elvotia.catalogair.models.Auth;
import com.elvotia.catalogair.models.Catalog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteConstraintException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class AuthDBHelper extends SQLiteOpenHelper {

  private static final String TAG = "AuthDBHelper";

  public static final String DB_NAME = "catalog_air_auth.db";
  /**
   * Kept so buildDemoCatalogs can read the localized demo catalog names from string resources.
   */
  private final Context context;
  /**
   * Raising this makes SQLiteOpenHelper call onUpgrade on existing files. A new column has to be
   * added both to TABLE_AUTH_CREATE and to a new oldVersion branch.
   */
  private static final int DB_VERSION = 2;
  
  public static final String TABLE_NAME = "auth";
  public static final String KEY_ID = "_id";
  public static final String KEY_LOGIN = "login";
  public static final String KEY_PASSWORD = "password";
  public static final String KEY_LAST_LOGIN_DATE = "last_login_date";
  public static final String KEY_LAST_SYNC_DATE = "last_sync_date";
  public static final String IS_DEMO_ACCOUNT = "is_demo_account";
  public static final String CATALOG_THUMBNAIL_ID = "catalog_thumbnail_id";
  public static final String CATALOG_NAME = "catalog_name";

  /**
   * Fresh-install schema; it must match what onUpgrade builds from a version 1 table. SQLite gives
   * the LONG type name numeric affinity, so epoch milliseconds are stored as integers. The sync
   * date is TEXT and is stored as the caller's string.
   */
  private static final String TABLE_AUTH_CREATE = "CREATE TABLE " + TABLE_NAME + " ("
                                                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                                + KEY_LOGIN + " TEXT, "
                                                + KEY_PASSWORD + " TEXT, "
                                                + KEY_LAST_LOGIN_DATE + " LONG, "
                                                + KEY_LAST_SYNC_DATE + " TEXT, "
                                                + IS_DEMO_ACCOUNT + " INTEGER DEFAULT 0, "
                                                + CATALOG_THUMBNAIL_ID + " INTEGER DEFAULT -1, "
                                                + CATALOG_NAME + " TEXT"
                                                + ")";

  public AuthDBHelper(Context context) {

    super(context, DB_NAME, null, DB_VERSION);
    this.context = context;
    
    // SQLCipher's native libraries must be loaded before any database is opened. Loading them here
    // covers every static method, because each one constructs a helper first.
    SQLiteDatabase.loadLibs(this.context);
  }

  @Override
  public void onCreate(SQLiteDatabase database) {

    database.execSQL(TABLE_AUTH_CREATE);

    // Seeding runs after the table exists and inside the same create callback, so a new install
    // never holds an empty table.
    addDemoCatalogs(database);
  }

  @Override
  public void onUpgrade(SQLiteDatabase database, final int oldVersion, final int newVersion) {
    // The migration runs only on a writable handle. A read-only one logs nothing and leaves the
    // columns unchanged.
    if (!database.isReadOnly()) {
      Log.d(TAG, "Upgrading db from version " + oldVersion + " to version " + newVersion);

      // A version 1 table lacks the three demo columns. Adding them with the same defaults as
      // TABLE_AUTH_CREATE gives existing user rows a flag of 0 and a thumbnail of -1, and the demo
      // rows are inserted afterwards.
      if (oldVersion < 2) { // Add the demo catalog columns
          database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + IS_DEMO_ACCOUNT
              + " INTEGER DEFAULT 0");

          database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + CATALOG_THUMBNAIL_ID
              + " INTEGER DEFAULT -1");

          database.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + CATALOG_NAME
              + " TEXT");

          addDemoCatalogs(database);
      }
    }
  }

  /**
   * Insert the demo catalogs in db.
   * 
   * @param db : an Writable SQLiteDatabase.
   */
  private void addDemoCatalogs(SQLiteDatabase db) {

    // All demo rows go in one transaction. If any insertOrThrow throws, endTransaction runs
    // without setTransactionSuccessful, so the whole set rolls back and the exception leaves
    // onCreate or onUpgrade.
    db.beginTransaction();
    
    try {
      List<ContentValues> demo = buildDemoCatalogs();
      for (ContentValues row : demo) {
        db.insertOrThrow(TABLE_NAME, null, row);
      }

      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Build the list of values to insert in db for the demo catalogs.
   * 
   * @return : the List of ContentValues, one for each demo catalog.
   */
  private List<ContentValues> buildDemoCatalogs() {

    // Builds twelve rows in a fixed order, and that order becomes their _id order. Each row has a
    // resource-backed name, a drawable resource id, a login, a password and IS_DEMO_ACCOUNT 1.
    // KEY_LAST_LOGIN_DATE is left null.
    final List<ContentValues> data = new ArrayList<>();
    
    ContentValues catalog_wine = new ContentValues();
    catalog_wine.put(CATALOG_NAME, context.getString(R.string.demo_catalog_wine));
    // Stored as the int resource id; getFromCursor hands it back through setThumbnailId.
    catalog_wine.put(CATALOG_THUMBNAIL_ID, R.drawable.demo_catalog_wine);
    catalog_wine.put(KEY_LOGIN, "vino@sample-vendor.example");
    catalog_wine.put(KEY_PASSWORD, "demo");
    catalog_wine.put(IS_DEMO_ACCOUNT, 1);
    
    data.add(catalog_wine);

    ContentValues catalog_cosmetic = new ContentValues();
    catalog_cosmetic.put(CATALOG_NAME, context.getString(R.string.demo_catalog_cosmetic));
    catalog_cosmetic.put(CATALOG_THUMBNAIL_ID, R.drawable.demo_catalog_cosmetic);
    catalog_cosmetic.put(KEY_LOGIN, "cosmetic@sample-vendor.example");
    catalog_cosmetic.put(KEY_PASSWORD, "demo");
    catalog_cosmetic.put(IS_DEMO_ACCOUNT, 1);

    data.add(catalog_cosmetic);

    ContentValues catalog_fruits = new ContentValues();
    catalog_fruits.put(CATALOG_NAME, context.getString(R.string.demo_catalog_fruits));
    catalog_fruits.put(CATALOG_THUMBNAIL_ID, R.drawable.demo_catalog_fruits);
    catalog_fruits.put(KEY_LOGIN, "demo@sample-vendor-fr.example");
    catalog_fruits.put(KEY_PASSWORD, "demo");
    catalog_fruits.put(IS_DEMO_ACCOUNT, 1);

    data.add(catalog_fruits);

    ContentValues catalog_jewelry = new ContentValues();
    catalog_jewelry.put(CATALOG_NAME, context.getString(R.string.demo_catalog_watch));
    catalog_jewelry.put(CATALOG_THUMBNAIL_ID, R.drawable.demo_catalog_watch);
    catalog_jewelry.put(KEY_LOGIN, "watch@sample-vendor.example");
    catalog_jewelry.put(KEY_PASSWORD, "demo");
    catalog_jewelry.put(IS_DEMO_ACCOUNT, 1);

    data.add(catalog_jewelry);

    ContentValues catalog_shoe = new ContentValues();
    catalog_shoe.put(CATALOG_NAME, context.getString(R.string.demo_catalog_shoes));
    catalog_shoe.put(CATALOG_THUMBNAIL_ID, R.drawable.demo_catalog_shoes);
    catalog_shoe.put(KEY_LOGIN, "shoes@sample-vendor.example");
    catalog_shoe.put(KEY_PASSWORD, "demo");
    catalog_shoe.put(IS_DEMO_ACCOUNT, 1);

    data.add(catalog_shoe);

    ContentValues catalog_car = new ContentValues();
    catalog_car.put(CATALOG_NAME, context.getString(R.string.demo_catalog_car));
    catalog_car.put(CATALOG_THUMBNAIL_ID, R.drawable.demo_catalog_car);
    catalog_car.put(KEY_LOGIN, "cars@sample-vendor.example");
    catalog_car.put(KEY_PASSWORD, "demo");
    catalog_car.put(IS_DEMO_ACCOUNT, 1);

    data.add(catalog_car);

    ContentValues catalog_candy = new ContentValues();
    catalog_candy.put(CATALOG_NAME, context.getString(R.string.demo_catalog_candy));
    catalog_candy.put(CATALOG_THUMBNAIL_ID, R.drawable.demo_catalog_candy);
    catalog_candy.put(KEY_LOGIN, "demo@sample-vendor.example");
    catalog_candy.put(KEY_PASSWORD, "demo");
    catalog_candy.put(IS_DEMO_ACCOUNT, 1);

    data.add(catalog_candy);

    ContentValues catalog_telephony = new ContentValues();
    catalog_telephony.put(CATALOG_NAME, context.getString(R.string.demo_catalog_telephony));
    catalog_telephony.put(CATALOG_THUMBNAIL_ID, R.drawable.demo_catalog_telephony);
    catalog_telephony.put(KEY_LOGIN, "telephonie@sample-app.example");
    catalog_telephony.put(KEY_PASSWORD, "demo");
    catalog_telephony.put(IS_DEMO_ACCOUNT, 1);

    data.add(catalog_telephony);

    ContentValues catalog_housing = new ContentValues();
    catalog_housing.put(CATALOG_NAME, context.getString(R.string.demo_catalog_housing));
    catalog_housing.put(CATALOG_THUMBNAIL_ID, R.drawable.demo_catalog_housing);
    catalog_housing.put(KEY_LOGIN, "bricolage@sample-app.example");
    catalog_housing.put(KEY_PASSWORD, "demo");
    catalog_housing.put(IS_DEMO_ACCOUNT, 1);

    data.add(catalog_housing);

    ContentValues catalog_clothing = new ContentValues();
    catalog_clothing.put(CATALOG_NAME, context.getString(R.string.demo_catalog_clothing));
    catalog_clothing.put(CATALOG_THUMBNAIL_ID, R.drawable.demo_catalog_clothing);
    catalog_clothing.put(KEY_LOGIN, "habillement@sample-app.example");
    catalog_clothing.put(KEY_PASSWORD, "demo");
    catalog_clothing.put(IS_DEMO_ACCOUNT, 1);

    data.add(catalog_clothing);

    ContentValues catalog_computers = new ContentValues();
    catalog_computers.put(CATALOG_NAME, context.getString(R.string.demo_catalog_computers));
    catalog_computers.put(CATALOG_THUMBNAIL_ID, R.drawable.demo_catalog_computers);
    catalog_computers.put(KEY_LOGIN, "informatique@sample-app.example");
    catalog_computers.put(KEY_PASSWORD, "demo");
    catalog_computers.put(IS_DEMO_ACCOUNT, 1);

    data.add(catalog_computers);

    ContentValues catalog_realEstate = new ContentValues();
    catalog_realEstate.put(CATALOG_NAME, context.getString(R.string.demo_catalog_real_estate));
    catalog_realEstate.put(CATALOG_THUMBNAIL_ID, R.drawable.demo_catalog_real_estate);
    catalog_realEstate.put(KEY_LOGIN, "immo@sample-app.example");
    catalog_realEstate.put(KEY_PASSWORD, "demo");
    catalog_realEstate.put(IS_DEMO_ACCOUNT, 1);

    data.add(catalog_realEstate);

    return data;
  }

  /**
   * Insert a new auth in db.
   * 
   * @param auth : the Auth to insert.
   */
  public static void insert(Context context, final Auth auth) {

    final ContentValues cv = new ContentValues();
    cv.put(KEY_LOGIN, auth.getLogin());
    cv.put(KEY_PASSWORD, auth.getPass());
    // Stamping the login time places this account first in getLastAuth and getLogins.
    cv.put(KEY_LAST_LOGIN_DATE, new Date().getTime());

    final SQLiteDatabase db = new AuthDBHelper(context).getWritableDatabase();
    
    db.beginTransaction();
    
    try {
      // insertOrThrow reports failure by throwing rather than by returning -1. A
      // SQLiteConstraintException is logged and swallowed, and the transaction is then still
      // marked successful.
      long rowId = db.insertOrThrow(AuthDBHelper.TABLE_NAME, null, cv);
      if(rowId <= 0) {
        throw new SQLException("Failed to insert row into values_table!");
      }
    }
    catch (SQLiteConstraintException sce) {
      Log.e(TAG, "Already inserted!!!");
    }
    db.setTransactionSuccessful();
    db.endTransaction();
    db.close();
  }

  /**
   * Find the Auth matching the login.
   * 
   * @param login : the login to search.
   * 
   * @return : the first matching Auth, or null if none.
   */
  public static Auth findByLogin(Context context, final String login) {
    // Only _id, login and password are read. If several rows share the login, the first row
    // returned wins. Returns null when nothing matches, and the cursor and database are closed in
    // finally even if the query throws.
    Cursor c = null;
    SQLiteDatabase database = null;
    Auth auth = null;
    
    try {
      database = new AuthDBHelper(context).getReadableDatabase();

      final String SQL_GET_AUTH_BY_LOGIN = "login = ?";

      c = database.query(TABLE_NAME,
                         new String[] {
                             KEY_ID,
                             KEY_LOGIN,
                             KEY_PASSWORD,
                         },
                         SQL_GET_AUTH_BY_LOGIN,
                         new String[] { login },
                         null, null, null);
  
      if (c.moveToFirst()) {
        int id = c.getInt(c.getColumnIndex(KEY_ID));
        String dbLogin = c.getString(c.getColumnIndex(KEY_LOGIN));
        String dbPass = c.getString(c.getColumnIndex(KEY_PASSWORD));
        auth = new Auth(id, dbLogin, dbPass);
      }
    }
    finally {
      if(c != null) {
        c.close();
      }
      
      if(database != null) {
        database.close();
      }
    }

    return auth;
  }
  
  /**
   * Returns true only when one row matches both login and password exactly. That row's last-login
   * date is then set to now, which moves it to the front of getLastAuth and getLogins. A null
   * argument returns false without opening the database; the handle is writable because of the
   * update.
   */
  public static boolean login(final Context ctx, final String login, final String pass) {
    if (ctx == null || login == null || pass == null) {
      return false;
    }

    Cursor c = null;
    SQLiteDatabase database = null;
    // AUTOINCREMENT ids start at 1, so -1 can only mean no row matched.
    long id = -1;

    try {
      database = new AuthDBHelper(ctx).getWritableDatabase();

      c = database.query(AuthDBHelper.TABLE_NAME, 
              new String[] { KEY_ID }, 
              KEY_LOGIN + " = ? AND " + KEY_PASSWORD + " = ?",
              new String[] { login, pass }, null, null, null);

      if (c.moveToFirst()) {
        id = c.getLong(c.getColumnIndex(KEY_ID));
      }

      if (id != -1) {  
        final ContentValues cv = new ContentValues();
        cv.put(KEY_LAST_LOGIN_DATE, System.currentTimeMillis());
  
        // The update is keyed by _id rather than by login, so only the matched row changes even
        // when two rows share a login.
        database.update(TABLE_NAME, cv, "_id = ?", new String[] { String.valueOf(id) });
  
        // Returning from inside try still runs finally, which closes the cursor and the database.
        return true;
      }
    }
    finally {
      if(c != null) {
        c.close();
      }
      
      if(database != null) {
        database.close();
      }
    }  
    
    return false;
  }

  /**
   * Update an Auth password in db.
   * 
   * @param auth : the Auth to update.
   */
  public static void updatePassword(Context context, final Auth auth) {
    // Rows are matched by auth.getId(), so the Auth must carry a database id, such as one from
    // findByLogin or getLastAuth. An id with no row updates nothing and reports nothing. The
    // last-login date is refreshed as well.
    final SQLiteDatabase db = new AuthDBHelper(context).getWritableDatabase();

    final ContentValues values = new ContentValues();
    values.put(KEY_PASSWORD, auth.getPass());
    values.put(KEY_LAST_LOGIN_DATE, new Date().getTime());

    db.update(TABLE_NAME, values, KEY_ID + "=?", new String[] { String.valueOf(auth.getId()) });
    db.close();
  }

  /**
   * Update the last sync date for an Auth
   * 
   * @param ctx : an Android Context.
   * @param login : the Auth login to update.
   * @param sync_date : the new last sync date.
   */
  public static void updateSyncDate(Context ctx, final String login, final String sync_date) {
    // A null date leaves the stored value unchanged. Otherwise every row with this login gets the
    // date.
    if (sync_date != null) {
      final SQLiteDatabase db = new AuthDBHelper(ctx).getWritableDatabase();
  
      final ContentValues val = new ContentValues();
      val.put(KEY_LAST_SYNC_DATE, sync_date);
  
      db.update(TABLE_NAME, val, KEY_LOGIN + "=?", new String[] { login });
      db.close();
    }
  }
  
  /**
   * Return the last sync date for an Auth.
   * 
   * @param ctx : an Android Context.
   * @param login : the Auth login.
   * @return : the last sync date.
   */
  public static String getSyncDate(Context ctx, final String login) {
    final SQLiteDatabase db = new AuthDBHelper(ctx).getReadableDatabase();

    String sync_date = null;

    // Returns null when no row matches or the column is empty, as it is for demo rows.
    // String.valueOf turns a null login into the text "null".
    Cursor c = db.rawQuery("SELECT * FROM " + AuthDBHelper.TABLE_NAME 
            + " WHERE " + AuthDBHelper.KEY_LOGIN + " = ?", new String[] { String.valueOf(login) });
    
    if (c.moveToFirst()) {
      sync_date = c.getString(c.getColumnIndex(KEY_LAST_SYNC_DATE));
    }
    
    c.close();
    db.close();
    
    return sync_date;
  }

  public static Auth getLastAuth(Context ctx) {

    final SQLiteDatabase db = new AuthDBHelper(ctx).getReadableDatabase();

    Auth auth = null;

    // Sorts all rows by last-login date, newest first, demo rows included. SQLite puts NULLs last
    // in DESC order, so demo rows with no date come after any dated row; if only demo rows exist,
    // one of them is returned.
    Cursor c = db.query(AuthDBHelper.TABLE_NAME, null, null, null, null, null,
        KEY_LAST_LOGIN_DATE + " DESC");

    if (c.moveToFirst()) {
      int id = c.getInt(c.getColumnIndex(KEY_ID));
      String login = c.getString(c.getColumnIndex(KEY_LOGIN));
      String pass = c.getString(c.getColumnIndex(KEY_PASSWORD));

      auth = new Auth(id, login, pass);
    }

    c.close();
    db.close();

    return auth;
  }

  /**
   * Returns only the login of getLastAuth's row, or null when the table is empty.
   */
  public static String getLastLogin(Context ctx) {

    String login = null;

    final Auth lastUser = getLastAuth(ctx);
    if (lastUser != null) {
      login = lastUser.getLogin();
    }

    return login;
  }

  /**
   * Lists non-demo logins with the most recent login first and undated rows last. Column 0 is the
   * login, because the query projects only KEY_LOGIN.
   */
  @SuppressWarnings("resource")
  public static List<String> getLogins(Context ctx) {
    
    Cursor c = null;
    
    final List<String> logins = new ArrayList<String>();
    
    SQLiteDatabase database = null;
    
    try {
      database = new AuthDBHelper(ctx).getReadableDatabase();

      final String SQL_GET_LOGINS = IS_DEMO_ACCOUNT + " = 0";

      c = database.query(TABLE_NAME, new String[] {KEY_LOGIN}, SQL_GET_LOGINS,
                         null, null, null, KEY_LAST_LOGIN_DATE + " DESC");
      
      while (c.moveToNext()) {
        logins.add(c.getString(0));
      }
    }
    finally {
      if(c != null) {
        c.close();
      }
      
      if(database != null) {
        database.close();
      }
    }
    
    return logins;
  }
  
  /**
   * These overrides pass the passphrase to SQLCipher, so every method here opens the encrypted
   * file through the plain parameterless calls.
   */
  public SQLiteDatabase getReadableDatabase() {
    return super.getReadableDatabase("my_secret_key");
  }

  public SQLiteDatabase getWritableDatabase() {
    return super.getWritableDatabase("my_secret_key");
  }
  
  // ================ Demo catalogs ============================
  
  /**
   * @param cursor: the Cursor to get the catalogInfos according to the columns passed to the query.
   * @param isClosable: if true close the cursor
   * @return: Null if cursor is null or after last, else the catalogInfos at the current position
   */
  public static Catalog getFromCursor(final Cursor cursor, final boolean isClosable) {
    
    Catalog catalogInfos = null;
    
    // The caller must already have moved the cursor onto a row; only null and after-last are
    // checked. The cursor must project all five columns that are read. isClosable closes it only
    // when a Catalog was built, and the demo flag is true only for a stored 1.
    if (cursor != null && !cursor.isAfterLast()) {

      catalogInfos = new Catalog();
    
      catalogInfos.setName(cursor.getString(cursor.getColumnIndex(CATALOG_NAME)));
      catalogInfos.setThumbnailId(cursor.getInt(cursor.getColumnIndex(CATALOG_THUMBNAIL_ID)));
      catalogInfos.setDemo((cursor.getInt(cursor.getColumnIndex(IS_DEMO_ACCOUNT)) == 1));
      catalogInfos.setLogin(cursor.getString(cursor.getColumnIndex(KEY_LOGIN)));
      catalogInfos.setPassword(cursor.getString(cursor.getColumnIndex(KEY_PASSWORD)));
      
      if (isClosable) {
        cursor.close();
      }
    }
    
    return catalogInfos;
  }
  
  /**
   * Build a List of Catalogs for all demo accounts.
   *
   * @param ctx : an Android Context.
   * 
   * @return : the List of Catalogs matching the query.
   */
  public static List<Catalog> getDemoCatalogs(Context ctx) {
    Cursor c = null;
    final List<Catalog> demoCatalogs = new ArrayList<Catalog>();
    SQLiteDatabase database = null;
    
    try {
      database = new AuthDBHelper(ctx).getReadableDatabase();

      final String SQL_GET_DEMO_CATALOGS = IS_DEMO_ACCOUNT + " = 1";

      // Sorting by _id returns the demo catalogs in the order buildDemoCatalogs created them.
      c = database.query(TABLE_NAME, 
                         new String[] { CATALOG_NAME, CATALOG_THUMBNAIL_ID, IS_DEMO_ACCOUNT, KEY_LOGIN, KEY_PASSWORD },
                         SQL_GET_DEMO_CATALOGS, null, null, null, KEY_ID);
      
      while (c.moveToNext()) {
        // getFromCursor gets false because the loop still needs the cursor; it is closed in
        // finally.
        demoCatalogs.add(getFromCursor(c, false));
      }
    }
    finally {
      if(c != null) {
        c.close();
      }
      
      if(database != null) {
        database.close();
      }
    }
    
    return demoCatalogs;
  }

}
