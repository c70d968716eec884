/*
 * Carries the header of one order or quotation on top of the identity kept by AbstractDocument,
 * while its lines are separate CommandLine objects holding a command id. EmailHelper reads it to
 * build the customer mail: the quotation flag picks the subject word, the order id ends the
 * subject, the e-mail is the only recipient, and the terms-of-sale path, when not empty, is added
 * to the attachments. The quotation, currentBasket and sent flags start false and change only
 * through their setters.
 */
package com.elvotia.catalogair.models;

/**
 * An order or a quotation; the current basket is the command being filled.
 */
public class Command extends AbstractDocument {

    /**
     * Both date and deliveryDate are raw long values that nothing here checks, and each is 0 until
     * set.
     */
    private long date;
    private String orderId;
    /** Global discount, in percent. */
    private double discount;
    private String currency;
    private String company;
    private String signatureFileName;
    private String name;
    private String email;
    private String address;
    private String comment;
    /**
     * EmailHelper passes this unchanged to new File(...) as an attachment, while null or empty
     * means no terms file is attached.
     */
    private String tosFilePath;
    private long deliveryDate;
    private boolean quotation;
    private boolean currentBasket;
    private boolean sent;
    /** Stored as its ordinal, so never null; NA until the command is to be sent. */
    private DocumentStatusEnum globalStatus = DocumentStatusEnum.NA;

    /**
     * The four identity values go unchanged to AbstractDocument, where id -1 marks a command not
     * stored yet; every field declared here keeps its Java default until a setter runs.
     */
    public Command(long id, String uuid, String remoteId, String lastUpdateDate) {
        super(id, uuid, remoteId, lastUpdateDate);
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getSignatureFileName() {
        return signatureFileName;
    }

    public void setSignatureFileName(String signatureFileName) {
        this.signatureFileName = signatureFileName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getTosFilePath() {
        return tosFilePath;
    }

    public void setTosFilePath(String tosFilePath) {
        this.tosFilePath = tosFilePath;
    }

    public long getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(long deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public boolean isQuotation() {
        return quotation;
    }

    public void setQuotation(boolean quotation) {
        this.quotation = quotation;
    }

    public boolean isCurrentBasket() {
        return currentBasket;
    }

    public void setCurrentBasket(boolean currentBasket) {
        this.currentBasket = currentBasket;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public DocumentStatusEnum getGlobalStatus() {
        return globalStatus;
    }

    public void setGlobalStatus(DocumentStatusEnum globalStatus) {
        this.globalStatus = globalStatus;
    }
}
