/*
 * Describes a link between a master structure and a child structure, identified on the server by
 * remoteId. The local id and the sent flag are the only mutable parts, and the flag starts false.
 */
package com.elvotia.catalogair.models;

public class Relation {

    private final long remoteId;
    private final long masterStructureId;
    private final long childStructureId;

    /**
     * Starts at 0 until setId assigns the local id after construction.
     */
    private long id;
    private boolean isSent = false;

    public Relation(long remoteId, long masterStructureId, long childStructureId) {
        this.remoteId = remoteId;
        this.masterStructureId = masterStructureId;
        this.childStructureId = childStructureId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getRemoteId() {
        return remoteId;
    }

    public long getMasterStructureId() {
        return masterStructureId;
    }

    public long getChildStructureId() {
        return childStructureId;
    }

    public boolean isSent() {
        return isSent;
    }

    public void setSent(boolean isSent) {
        this.isSent = isSent;
    }

}
