/*
 * Models a driver with name, phone, avatar URL and active vehicle. It is saved through the
 * backend's drivers resource, by patch when an id is given and by post otherwise.
 */
package com.peldafen.passenger.data.models;

import com.peldafen.passenger.data.managers.Backend;

import okhttp3.Callback;

public class Driver extends Model {

    private String fname;
    private String lname;

    /**
     * Stored apart from activeVehicle; neither setter updates the other.
     */
    private String activeVehicleId;
    private Vehicle activeVehicle;

    private String phoneNumber;
    private String avatarUrl;

    public Vehicle getActiveVehicle() {
        return activeVehicle;
    }

    public String getActiveVehicleId() {
        return activeVehicleId;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getFname() {
        return fname;
    }

    /**
     * Only delegates to Model, as does setId below.
     */
    @Override
    public String getId() {
        return super.getId();
    }

    public String getLname() {
        return lname;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public void save(Callback callback, String id) {
        // A null id creates a record; any other id updates the record with that id.
        if (id != null) {
            Backend.getDefault().patch("drivers", this, id, callback);
        } else {
            Backend.getDefault().post("drivers", this, callback);
        }
    }

    public void setActiveVehicle(Vehicle activeVehicle) {
        this.activeVehicle = activeVehicle;
    }

    public void setActiveVehicleId(String activeVehicleId) {
        this.activeVehicleId = activeVehicleId;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    @Override
    public void setId(Object id) {
        super.setId(id);
    }

    public void setLname(String lname) {
        this.lname = lname;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
