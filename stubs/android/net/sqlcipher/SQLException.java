/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.SQLException (no registry serves SQLCipher
 * for this host): the unchecked exception the project's DAOs catch.
 */
package net.sqlcipher;

public class SQLException extends RuntimeException {

    public SQLException(String message) {
        super(message);
    }

    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
