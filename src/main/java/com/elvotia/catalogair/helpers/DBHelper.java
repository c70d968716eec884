package com.elvotia.catalogair.helpers;

import android.content.Context;
import android.util.Log;

import com.elvotia.catalogair.dao.CommandDAO;
import com.elvotia.catalogair.dao.CommandLineDAO;
import com.elvotia.catalogair.dao.ContactDAO;
import com.elvotia.catalogair.dao.ProductStructureDAO;
import com.elvotia.catalogair.dao.RelationDAO;
import com.elvotia.catalogair.dao.StructureDAO;
import com.elvotia.catalogair.dao.StructureFieldDAO;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Database of one user: orders, contacts and the synced catalogue. The product table is not
 * created here: its columns come from the catalogue structure at the first sync.
 */
public class DBHelper extends SQLiteOpenHelper {

  private static final String TAG = "DBHelper";

  private static final String DB_SUFFIX = "_catalog_air.db";
  // 2: delivery date of the commands, 3: new price of the command lines
  private static final int DB_VERSION = 3;

  public DBHelper(Context context, String login) {

    super(context, FileUtils.escapeFileName(login) + DB_SUFFIX, null, DB_VERSION);

    SQLiteDatabase.loadLibs(context);
  }

  @Override
  public void onCreate(SQLiteDatabase database) {
    // The DAOs are not usable yet (the application gets the database once this returns), so the
    // tables are created on the database handed here.
    database.execSQL(CommandDAO.CREATE_COMMAND_TABLE);
    database.execSQL(CommandLineDAO.CREATE_COMMAND_LINE_TABLE);
    database.execSQL(ContactDAO.CREATE_CONTACT_TABLE);
    database.execSQL(ProductStructureDAO.CREATE_PRODUCT_STRUCTURE_TABLE);
    database.execSQL(StructureDAO.CREATE_TABLE);
    database.execSQL(StructureFieldDAO.CREATE_TABLE);
    database.execSQL(RelationDAO.CREATE_TABLE);
  }

  @Override
  public void onUpgrade(SQLiteDatabase database, final int oldVersion, final int newVersion) {
    Log.d(TAG, "Upgrading db from version " + oldVersion + " to version " + newVersion);

    if (oldVersion < 2) {
      database.execSQL(CommandDAO.ADD_ANDROID_DELIVERY_DATE_COLUMN);
    }
    if (oldVersion < 3) {
      database.execSQL(CommandLineDAO.ADD_COMMAND_NEW_PRICE_COLUMN);
    }
  }

  public SQLiteDatabase getWritableDatabase() {
    return super.getWritableDatabase("my_secret_key");
  }
}
