/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.DatabaseUtils: hands on to
 * android.database.DatabaseUtils over the wrapped platform database.
 */
package net.sqlcipher;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseUtils {

    public static long queryNumEntries(SQLiteDatabase db, String table) {
        try {
            return android.database.DatabaseUtils.queryNumEntries(db.getPlatformDatabase(), table);
        } catch (RuntimeException e) {
            throw SQLiteDatabase.translate(e);
        }
    }

    public static long longForQuery(SQLiteDatabase db, String query, String[] selectionArgs) {
        try {
            return android.database.DatabaseUtils.longForQuery(db.getPlatformDatabase(), query, selectionArgs);
        } catch (RuntimeException e) {
            throw SQLiteDatabase.translate(e);
        }
    }

    public static String sqlEscapeString(String value) {
        return android.database.DatabaseUtils.sqlEscapeString(value);
    }
}
