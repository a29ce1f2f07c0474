/*
 * Vehicle data model with brand, model, plate, type, passenger limit, heading and a GPS position.
 * save sends the object to the backend's vehicles resource, updating by id when one is given and
 * creating otherwise, the same pattern Ride uses.
 */
package com.peldafen.passenger.data.models;

import com.peldafen.passenger.data.managers.Backend;

import okhttp3.Callback;

public class Vehicle extends Model {

    /**
     * Primitive double, so a bearing that was never set reads as 0.
     */
    private double bearing;
    private String brand;
    private POI.LatLng gps;
    private String licensePlate;
    /**
     * Kept as a string rather than a number; callers must parse it before any arithmetic.
     */
    private String maxPassengers;
    private String model;
    private String type;


    public double getBearing() {
        return bearing;
    }

    public String getBrand() {
        return brand;
    }

    @Override
    public String getCompanyId() {
        return super.getCompanyId();
    }

    public POI.LatLng getGps() {
        return gps;
    }

    public String getLicensePlate() {
        return licensePlate;
    }

    public String getMaxPassengers() {
        return maxPassengers;
    }

    public String getModel() {
        return model;
    }

    public String getType() {
        return type;
    }

    @Override
    public void save(final Callback callback, String vehicleId) {
        // A non-null vehicleId updates that vehicle through Backend.patch; null creates one
        // through Backend.post. The outcome is delivered to the okhttp3 Callback.
        if(vehicleId != null) {
            Backend.getDefault().patch("vehicles", this, vehicleId, callback);
        } else {
            Backend.getDefault().post("vehicles", this, callback);
        }
    }

    public void setBearing(double bearing) {
        this.bearing = bearing;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setGps(POI.LatLng gps) {
        this.gps = gps;
    }

    @Override
    public void setId(Object id) {
        super.setId(id);
    }

    public void setLicensePlate(String licensePlate) {
        this.licensePlate = licensePlate;
    }

    public void setMaxPassengers(String maxPassengers) {
        this.maxPassengers = maxPassengers;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setType(String type) {
        this.type = type;
    }

}
