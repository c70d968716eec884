/*
 * Lists a document's send states: sent, waiting to be sent, or not applicable.
 */
package com.elvotia.catalogair.models;

public enum DocumentStatusEnum {
    SENT,
    TO_SEND,
    NA
}
