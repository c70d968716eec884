/*
 * Describes one field of a server structure as a mutable bean. StructureFieldParser creates each
 * one with id -1, copies remoteId, name, systemName, label, description, type and mandatory from
 * the XML attributes, and leaves structureId at 0.
 */
package com.elvotia.catalogair.models;

import com.elvotia.catalogair.data.FieldType;

/**
 * One field of a server structure: its system name identifies it, its label is shown; the field
 * type is null when the server sends a type the app does not know.
 */
public class StructureField {

    /**
     * Local id, separate from remoteId; the parser sets -1, which marks a field that is not stored
     * yet.
     */
    private long id;
    private long remoteId;
    private long structureId;
    private String name;
    private String systemName;
    private String label;
    private String description;
    private FieldType fieldType;
    private boolean mandatory;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(long remoteId) {
        this.remoteId = remoteId;
    }

    public long getStructureId() {
        return structureId;
    }

    public void setStructureId(long structureId) {
        this.structureId = structureId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public void setFieldType(FieldType fieldType) {
        this.fieldType = fieldType;
    }

    /**
     * False when the XML attribute is missing or is anything other than "true" in any letter case,
     * because the parser uses Boolean.parseBoolean.
     */
    public boolean getMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }
}
