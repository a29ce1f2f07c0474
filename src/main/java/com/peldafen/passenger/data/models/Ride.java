/*
 * Ride data model carrying booking, pricing, address and assignment fields, mostly behind plain
 * getters and setters. A few getters fill gaps instead of returning the raw field. The company id
 * falls back to the parent model's id, and the currency falls back to a value from the shared
 * Application instance. The foreign id falls back to the dispatch id, and the order and quote ids
 * prefer the attached object's id over the stored id string. save sends the whole object to the
 * backend's rides resource, updating when an id is given and creating otherwise.
 */
package com.peldafen.passenger.data.models;

import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;

import okhttp3.Callback;

public class Ride extends Model {

    private String amount;
    private String calculatedAmount;
    private String companyId;
    /**
     * Public with no getter or setter, so callers read and write it directly.
     */
    public String couponDiscount;
    private String couponId;
    private String currency;
    private Address departure;
    private Address destination;
    private Driver driver;
    private String flightNumber;
    private String foreignDispatchId;
    private String foreignId;
    private String name;
    private String note;
    /**
     * Boxed so it can be unset; getOnDemand and isOnDemand both treat null as false.
     */
    private Boolean onDemand;
    private Order order;
    /**
     * @see #getOrderId()
     * @see #setOrder(Order order)
     */
    private String orderId;
    private Integer passengerCount;
    private String paymentMethod;
    private String paymentTrigger;
    private String payout;
    private String pickupDate;
    private String poiCode;
    /**
     * @see #getQuote()
     * @see #setQuote(Quote quote)
     */
    private Quote quote;
    /**
     * @see #getQuoteId()
     * @see #setQuoteId(String quoteId)
     */
    private String quoteId;
    private String requestedDate;
    private String status;
    private String userId;
    private Vehicle vehicle;
    private String vehicleType;

    /**
     * Get the estimated ride's amount
     * @return the estimated ride's amount
     */
    public String getAmount() {
        return amount;
    }

    /**
     * Get the calculated ride's amount
     * @return the calculated ride's amount
     */
    public String getCalculatedAmount() {
        return calculatedAmount;
    }

    @Override
    public String getCompanyId() {
        // A null companyId defers to the value held by Model, so setting null here restores the
        // inherited id rather than clearing it.
        return companyId == null ? super.getCompanyId() : companyId;
    }

    public String getCouponId() {
        return couponId;
    }

    public String getCurrency() {
        // With no currency set, the value stored under currency_code in the shared Application
        // instance is used instead.
        return currency != null ? currency : Application.getSharedInstance().getString("currency_code");
    }

    public Address getDeparture() {
        return departure;
    }

    public Address getDestination() {
        return destination;
    }

    /**
     * Get the driver taking this ride
     * @return the driver taking this ride
     */
    public Driver getDriver() {
        return driver;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public String getForeignDispatchId() {
        return foreignDispatchId;
    }

    public String getForeignId() {
        // foreignId takes priority over foreignDispatchId; when Utils.isNull holds for both, an
        // empty string is returned rather than null.
        if(!Utils.isNull(foreignId)) {
            return foreignId;
        } else if(!Utils.isNull(foreignDispatchId)) {
            return foreignDispatchId;
        }
        return "";
    }

    public String getName() {
        return name;
    }

    /**
     * Get the additional notes for this ride
     * @return the additional notes for this ride
     */
    public String getNote() {
        return note;
    }

    public boolean getOnDemand() {
        // Unboxing a null Boolean would throw, so null is mapped to false, giving the same result
        // as isOnDemand.
        return onDemand != null ? onDemand : false;
    }

    public Order getOrder() {
        return order;
    }

    public String getOrderId() {
        // An attached Order's id wins over the stored orderId even if they differ. For example,
        // setOrder with an order whose id is "b", then setOrderId("a"), still returns "b". With
        // neither set, the result is null.
        return order != null ? order.getId() : (orderId != null ? orderId : null);
    }

    public Integer getPassengerCount() {
        return passengerCount;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public String getPaymentTrigger() {
        return paymentTrigger;
    }

    public String getPayout() {
        return payout;
    }

    public String getPickupDate() {
        return pickupDate;
    }

    public Quote getQuote() {
        return quote;
    }

    /**
     * @see #setQuote(Quote quote)
     * @see #setQuoteId(String quoteId) 
     * @return quote id
     */
    public String getQuoteId() {
        // Same priority as getOrderId: the attached Quote's id, else the stored quoteId. setQuote
        // does not copy the id into quoteId, so after setQuote(null) this falls back to whatever
        // quoteId held before.
        return quote != null ? quote.getId() : (quoteId != null ? quoteId : null);
    }

    /**
     * Get the date when this ride was requested
     * @return the date when this ride was requested
     */
    public String getRequestedDate() {
        return requestedDate;
    }

    public String getStatus() {
        return status;
    }

    public String getUserId() {
        return userId;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public boolean isOnDemand() {
        // Null-safe check equivalent to getOnDemand: only a stored true returns true.
        return onDemand != null && onDemand;
    }

    @Override
    public void save(final Callback callback, String rideId) {
        // A non-null rideId updates that ride through Backend.patch; null creates a new ride
        // through Backend.post. The outcome is delivered to the okhttp3 Callback rather than
        // returned.
        if(rideId != null) {
            Backend.getDefault().patch("rides", this, rideId, callback);
        } else {
            Backend.getDefault().post("rides", this, callback);
        }
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCalculatedAmount(String calculatedAmount) {
        this.calculatedAmount = calculatedAmount;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public void setCouponId(String couponId) {
        this.couponId = couponId;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDeparture(Address departure) {
        this.departure = departure;
    }

    public void setDestination(Address destination) {
        this.destination = destination;
    }

    public void setDriver(Driver driver) {
        this.driver = driver;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public void setForeignDispatchId(String foreignDispatchId) {
        this.foreignDispatchId = foreignDispatchId;
    }

    public void setForeignId(String foreignId) {
        this.foreignId = foreignId;
    }

    @Override
    public void setId(Object id) {
        super.setId(id);
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Set additional notes for this ride
     * @param note the additional notes
     */
    public void setNote(String note) {
        this.note = note;
    }

    /**
     * The primitive is boxed into the Boolean field, so after any call the value is no longer
     * null.
     */
    public void setOnDemand(boolean onDemand) {
        this.onDemand = onDemand;
    }

    public void setOrder(Order order) {
        this.order = order;
        // A null order clears the object but keeps the previous orderId, so getOrderId then
        // returns that old id.
        if(order != null) {
            this.orderId = order.getId();
        }
    }

    /**
     * @see #setOrder(Order order)
     * @param orderId order id
     */
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPassengerCount(Integer passengerCount) {
        this.passengerCount = passengerCount;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setPaymentTrigger(String paymentTrigger) {
        this.paymentTrigger = paymentTrigger;
    }

    public void setPayout(String payout) {
        this.payout = payout;
    }

    public void setPickupDate(String pickupDate) {
        this.pickupDate = pickupDate;
    }

    /**
     * Unlike setOrder, this does not copy the quote's id into quoteId.
     */
    public void setQuote(Quote quote) {
        this.quote = quote;
    }

    /**
     * @see #setQuote(Quote) quote
     * @param quoteId quote id
     */
    public void setQuoteId(String quoteId) {
        this.quoteId = quoteId;
    }

    public void setRequestedDate(String requestedDate) {
        this.requestedDate = requestedDate;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }
}
