/*
 * Holds the person and company details of one customer on top of AbstractDocument's local id,
 * uuid, server id and update date. The constructor takes only that identity; each detail starts
 * null and is filled by its setter, with nothing checked, so any of them may stay null.
 */
package com.elvotia.catalogair.models;

/**
 * A customer contact synced from the server.
 */
public class Contact extends AbstractDocument {

    private String firstName;
    private String lastName;
    private String company;
    private String address;
    private String email;
    private String phoneNumber;

    /**
     * Passes the identity unchanged to AbstractDocument, where id -1 marks a contact not stored
     * yet.
     */
    public Contact(long id, String uuid, String remoteId, String lastUpdateDate) {
        super(id, uuid, remoteId, lastUpdateDate);
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
