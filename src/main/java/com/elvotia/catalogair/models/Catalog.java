/*
 * Holds one catalogue entry as a mutable bean with no constructor of its own, so each instance
 * starts with null texts, thumbnail 0 and demo false, and whoever builds it fills it through the
 * setters.
 */
package com.elvotia.catalogair.models;

/**
 * A catalogue offered on the login screen: a demo account's name, thumbnail and credentials.
 */
public class Catalog {

    /**
     * No field is checked: the setters accept null strings and any int.
     */
    private String name;
    /** An R.drawable id. */
    private int thumbnailId;
    private boolean demo;
    private String login;
    private String password;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getThumbnailId() {
        return thumbnailId;
    }

    public void setThumbnailId(int thumbnailId) {
        this.thumbnailId = thumbnailId;
    }

    public void setDemo(boolean demo) {
        this.demo = demo;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
