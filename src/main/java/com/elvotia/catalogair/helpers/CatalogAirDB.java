/*
 * Holds one process-wide SQLCipher handle, opened through DBHelper for a given login. open
 * replaces any current helper and handle under a shared lock, and close releases both under the
 * same lock. getDB returns the current handle without locking: null before open or after close.
 */
package com.elvotia.catalogair.helpers;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import net.sqlcipher.database.SQLiteDatabase;

public class CatalogAirDB {

  private static CatalogAirDB instance = new CatalogAirDB();
  private static final Object lock = new Object();
  
  private SQLiteDatabase db = null;
  private DBHelper databaseHelper = null;
    
  private CatalogAirDB() {
  }
  
  public static CatalogAirDB getInstance() {
    return instance;
  }
  
  /**
   * Any existing helper is closed first, and logged when reportExistingInstance is set, so opening
   * for another login moves to that login's database. If getWritableDatabase fails, it closes a
   * throwaway helper, builds a new one and retries once. A second failure propagates to open.
   */
  private boolean initSQLDatabase(final Context ctx, final String login, final boolean reportExistingInstance) {
    boolean isSuccessful = false;
    
    if (ctx != null && login != null) {
      // Be sure another thread can't proceed
      synchronized(lock) {
        if (databaseHelper != null) {
          if(reportExistingInstance) {
            Crashlytics.logException(new Exception("DB instance already existing when it shouldn't be: " + ExceptionHelper.buildStackTrace()));
          }
          
          if (db != null && db.isOpen()) {
            try {
              db.close();
            }
            catch(Exception e) {
              Crashlytics.logException(e);
            }
          }
          
          try {
            databaseHelper.close();
          }
          catch(Exception e) {
            Crashlytics.logException(e);
          }
        }

        databaseHelper = new DBHelper(ctx, login);
        
        try {
          db = databaseHelper.getWritableDatabase();
        }
        catch(Exception e) {
          
          // Try to fix the SQLCipherNativeDatabase exclusive lock issue by closing the DatabaseInstance
          // in the DBHelper instance
          databaseHelper = new DBHelper(ctx, login);
          databaseHelper.close();
          
          // Now create a new DBHelper
          databaseHelper = new DBHelper(ctx, login);
          
          // Issue found, notify Crashlytics
          Crashlytics.logException(new Exception("Fixing DB instance locked issue: " + ExceptionHelper.getMessage(e)));
          
          // Now try to get our Writable instance again...
          db = databaseHelper.getWritableDatabase();
        }
                
        // False without opening anything when ctx or login is null.
        isSuccessful = (db != null);
      }
    }
    
    return isSuccessful;
  }
  
  public boolean open(final Context ctx, final String login) {
    boolean isSuccessful = false;
    
        try {
          // Any exception from initialization, including a failed retry, is logged here and turned
          // into a false result.
          isSuccessful = initSQLDatabase(ctx, login, true);
        }
        catch(Exception e) {
          Log.e(this.getClass().getSimpleName(), "Exception opening SQLiteDatabase: " + e.getClass());
          Crashlytics.logException(e);
        }
    
    return isSuccessful;
  }
  
  public void close() {
    // Be sure another thread can't proceed while DB is closing
    synchronized(lock) {
      // Each close has its own try, so a failing db.close still lets the helper close. A field is
      // cleared only after its close succeeds.
      try {
        if (db != null) {
          db.close();
          db = null;
        }
      }
      catch(Exception e) {
        Crashlytics.logException(e);
      }

      try {
        if (databaseHelper != null) {
          databaseHelper.close();
          databaseHelper = null;
        }
      }
      catch(Exception e) {
        Crashlytics.logException(e);
      }
    }
  }
  
  public SQLiteDatabase getDB() {
    return db;
  }
}
