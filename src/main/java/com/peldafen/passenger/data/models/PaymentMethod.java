/*
 * Holds a payment method's tag, label, library and two transaction cost figures. Only the two cost
 * fields have setters; the other three have only getters.
 */
package com.peldafen.passenger.data.models;

public class PaymentMethod extends Model {

    private String tag;
    private String label;
    private String library;
    private Long transactionCosts;
    private Long transactionPercentage;

    public PaymentMethod() {
    }

    public String getLabel() {
        return label;
    }

    public String getLibrary() {
        return library;
    }

    public String getTag() {
        return tag;
    }

    /**
     * The getter returns a boxed Long, so it is null while unset. Both setters take a primitive
     * long and so can never store null.
     */
    public Long getTransactionCosts() {
        return transactionCosts;
    }

    public Long getTransactionPercentage() {
        return transactionPercentage;
    }

    public void setTransactionCosts(long transactionCosts) {
        this.transactionCosts = transactionCosts;
    }

    public void setTransactionPercentage(long transactionPercentage) {
        this.transactionPercentage = transactionPercentage;
    }
}
