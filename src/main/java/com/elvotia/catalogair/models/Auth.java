package com.elvotia.catalogair.models;

/**
 * A login known to the auth database, with its password.
 */
public class Auth {

    /**
     * All fields are final, so an Auth never changes once built.
     */
    private final long id;
    private final String login;
    /**
     * Held exactly as given.
     */
    private final String pass;

    public Auth(long id, String login, String pass) {
        this.id = id;
        this.login = login;
        this.pass = pass;
    }

    public long getId() {
        return id;
    }

    public String getLogin() {
        return login;
    }

    public String getPass() {
        return pass;
    }
}
