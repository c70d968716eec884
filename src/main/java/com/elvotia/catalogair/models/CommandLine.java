package com.elvotia.catalogair.models;

/**
 * One product of a command with its quantity, discount and an optional price of its own.
 */
public class CommandLine extends AbstractDocument {

    private long commandId;
    private long productId;
    /**
     * No bounds are enforced here.
     */
    private int quantity;
    /** Line discount, in percent. */
    private double discount;
    private boolean sent;
    /** A negative price means the catalogue price applies. */
    private double newPrice = -1;

    /**
     * A new line, not stored yet (id -1).
     */
    public CommandLine() {
        // uuid, remote id and update date start null.
        super(-1, null, null, null);
    }

    public long getCommandId() {
        return commandId;
    }

    public void setCommandId(long commandId) {
        this.commandId = commandId;
    }

    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public double getNewPrice() {
        return newPrice;
    }

    public void setNewPrice(double newPrice) {
        this.newPrice = newPrice;
    }
}
