package com.elvotia.catalogair.models;

/**
 * Base of the documents stored by the DAOs: local id (-1 while not stored), mobile uuid, server
 * id and date of the last update.
 */
public abstract class AbstractDocument {

    /**
     * Not final: the id can be replaced after construction through setId.
     */
    private long id;
    private String uuid;
    private String remoteId;
    /**
     * Kept as a string; nothing here parses or compares it.
     */
    private String lastUpdateDate;

    /**
     * Any of the three strings may be null, as a new CommandLine passes.
     */
    public AbstractDocument(long id, String uuid, String remoteId, String lastUpdateDate) {
        this.id = id;
        this.uuid = uuid;
        this.remoteId = remoteId;
        this.lastUpdateDate = lastUpdateDate;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public String getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(String lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }
}
