/*
 * Describes one server-side data structure: its remote id, its kind (catalog, contact, command or
 * line) and its field definitions. It also carries a local id that is set after construction.
 */
package com.elvotia.catalogair.models;

import java.util.List;

public class Structure {

    private final long remoteId;
    private final StructureTypeEnum type;
    private final List<StructureField> fields;

    private long id;

    public Structure(long remoteId, StructureTypeEnum type, List<StructureField> fields) {
        this.remoteId = remoteId;
        this.type = type;
        // Stores the caller's list itself, so later changes to that list show through getFields.
        this.fields = fields;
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


    public StructureTypeEnum getType() {
        return type;
    }

    public List<StructureField> getFields() {
        return fields;
    }

    public enum StructureTypeEnum {
        CATALOG,
        CONTACT,
        COMMAND,
        LINE
    }
}
