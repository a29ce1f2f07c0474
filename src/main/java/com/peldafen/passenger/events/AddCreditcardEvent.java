/*
 * Carries the result of adding a credit card: a success flag, the resulting payment data id and an
 * optional message, all fixed at construction.
 */
package com.peldafen.passenger.events;

public class AddCreditcardEvent {
    private boolean mSuccess;
    private String mMessage;
    private String mPaymentDataId;

    /**
     * Leaves the message null, so getmMessage returns null for events built here.
     */
    public AddCreditcardEvent(boolean success, String paymentDataId) {
        mSuccess = success;
        mPaymentDataId = paymentDataId;
    }

    public AddCreditcardEvent(boolean success, String paymentDataId, String message) {
        mSuccess = success;
        mPaymentDataId = paymentDataId;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public String getmMessage() {
        return mMessage;
    }

    public String getmPaymentDataId() {
        return mPaymentDataId;
    }
}
