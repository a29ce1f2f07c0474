/*
 * Holds an order with its user, company, payment and rides, and asks the backend to dispatch it
 * through the two process calls. Model.save sends it to the orders collection.
 */
package com.peldafen.passenger.data.models;

import com.peldafen.passenger.data.managers.Backend;

import java.util.List;

import okhttp3.Callback;

public class Order extends Model {

    private String userId;
    /**
     * Shadows Model's transient companyId so this one is serialised; the overridden getter and
     * setter use it.
     */
    private String companyId;
    private Payment payments;
    private List<Ride> rides;

    public Order() {
    }

    @Override
    public String getCompanyId() {
        return companyId;
    }

    public Payment getPayments() {
        return payments;
    }

    public List<Ride> getRides() {
        return rides;
    }

    /**
     * Dispatches the paid order as a prebooked ride: POST orders/{id}/process
     */
    public void process(String orderId, Callback callback) {
        // The id is passed in rather than read from getId, and joined to the sub-path, e.g.
        // orderId abc gives abc/process.
        Backend.getDefault().post("orders", orderId + "/process", callback);
    }

    /**
     * Dispatches the paid order as an on-demand ride: POST orders/{id}/processRequest
     */
    public void processRequest(String orderId, Callback callback) {
        Backend.getDefault().post("orders", orderId + "/processRequest", callback);
    }

    @Override
    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
