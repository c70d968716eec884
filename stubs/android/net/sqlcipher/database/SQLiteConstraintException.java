/*
 * Stand-in for SQLCipher for Android's SQLiteConstraintException: thrown where the platform
 * database reports a constraint violation.
 */
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

public class SQLiteConstraintException extends SQLException {

    public SQLiteConstraintException(String message, Throwable cause) {
        super(message, cause);
    }
}
