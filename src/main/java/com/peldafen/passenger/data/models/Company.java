/*
 * Holds a company's contact details, status and two separate Address objects, one for mail and one
 * for visits. save sends it to the backend's companies resource. It patches the record with the
 * given id, or posts a new one when the id is null.
 */
package com.peldafen.passenger.data.models;

import com.peldafen.passenger.data.managers.Backend;

import okhttp3.Callback;

public class Company extends Model {
    private String adUrl;
    private String email;
    private String foreignId;
    /**
     * Kept apart from visitAddress; setting one leaves the other as it was.
     */
    private Address mailingAddress;

    private String name;
    private String phoneNumber;
    private String status;
    private String statusText;

    private Address visitAddress;

    public String getAdUrl() {
        return adUrl;
    }

    public String getEmail() {
        return email;
    }

    public String getForeignId() {
        return foreignId;
    }

    public Address getMailingAddress() {
        return mailingAddress;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getStatus() {
        return status;
    }

    public String getStatusText() {
        return statusText;
    }

    public Address getVisitAddress() {
        return visitAddress;
    }

    @Override
    public void save(Callback callback, String id) {
        // A null id means create by post; any other id updates that record by patch.
        if (id != null) {
            Backend.getDefault().patch("companies", this, id, callback);
        } else {
            Backend.getDefault().post("companies", this, callback);
        }
    }

    public void setAdUrl(String adUrl) {
        this.adUrl = adUrl;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setForeignId(String foreignId) {
        this.foreignId = foreignId;
    }

    public void setMailingAddress(Address mailingAddress) {
        this.mailingAddress = mailingAddress;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public void setVisitAddress(Address visitAddress) {
        this.visitAddress = visitAddress;
    }
}
