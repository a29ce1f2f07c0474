/*
 * Holds one payment of an order: the ids of the user, order, payment method and stored payment
 * data, the amount as text, the status, the payment method itself and a string map named
 * adyenCallback. Model.save sends it to the payments collection (Payment becomes payments).
 */
package com.peldafen.passenger.data.models;

import java.util.Map;

public class Payment extends Model {

    private String paymentMethodId;
    private String paymentDataId;
    private String orderId;
    private String userId;
    private String amount;
    private String status;
    private Map<String, String> adyenCallback;
    /**
     * Has no setter here; it is only filled when read from JSON.
     */
    private PaymentMethod paymentMethod;

    public Payment() {
    }

    public Map<String, String> getAdyenCallback() {
        return adyenCallback;
    }

    public String getAmount() {
        return amount;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPaymentDataId() {
        return paymentDataId;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public String getPaymentMethodId() {
        return paymentMethodId;
    }

    public String getStatus() {
        return status;
    }

    public String getUserId() {
        return userId;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPaymentDataId(String paymentDataId) {
        this.paymentDataId = paymentDataId;
    }

    public void setPaymentMethodId(String paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
