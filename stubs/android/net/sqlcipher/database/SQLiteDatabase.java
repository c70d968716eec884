/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase (no registry serves
 * SQLCipher for this host). It wraps a platform android.database.sqlite.SQLiteDatabase and hands
 * every call on to it. Where the callers catch net.sqlcipher's exceptions (insertOrThrow's
 * constraint failures, a failed drop table through execSQL), the platform's exceptions are
 * translated into those. The passphrase is accepted and not applied: the database is not
 * encrypted.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import net.sqlcipher.SQLException;

public class SQLiteDatabase {

    /** Passed as null by the callers; kept for the real signatures. */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase database;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    /** Nothing to load: the platform's SQLite does the work. */
    public static void loadLibs(Context context) {
    }

    public android.database.sqlite.SQLiteDatabase getPlatformDatabase() {
        return database;
    }

    /**
     * The platform's exception as net.sqlcipher's: a constraint failure as SQLiteConstraintException,
     * another database error as SQLException, anything else as it is. DatabaseUtils uses it too.
     */
    public static RuntimeException translate(RuntimeException e) {
        if (e instanceof android.database.sqlite.SQLiteConstraintException) {
            return new SQLiteConstraintException(e.getMessage(), e);
        }
        if (e instanceof android.database.SQLException) {
            return new SQLException(e.getMessage(), e);
        }
        return e;
    }

    public void execSQL(String sql) {
        try {
            database.execSQL(sql);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        try {
            return database.insertOrThrow(table, nullColumnHack, values);
        } catch (RuntimeException e) {
            throw translate(e);
        }
    }

    /**
     * Unlike SQLCipher, errors from query, rawQuery, update and delete reach callers as the
     * platform's exceptions, not net.sqlcipher's.
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return database.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs);
    }

    public void close() {
        database.close();
    }

    public boolean isOpen() {
        return database.isOpen();
    }

    public boolean isReadOnly() {
        return database.isReadOnly();
    }
}
