package com.peldafen.passenger.data.models;

import com.peldafen.passenger.data.managers.Backend;

import java.io.Serializable;

import okhttp3.Callback;

/**
 * Base of every model: the record id (JSON key "id") and the PATCH / POST of the model to its collection.
 */
public class Model implements Serializable {

    private String id;

    // Ride and Supplier declare a serialised companyId of their own; this one is never (de)serialised.
    private transient String companyId;

    public Model() {
    }

    public String getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id != null ? id.toString() : null;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    /**
     * PATCHes the model in its collection when an id is given, POSTs it as a new record otherwise.
     * The collection is the class name with a lower-case first letter and an "s" (Promotion -> promotions).
     */
    public void save(Callback callback, String id) {
        String name = getClass().getSimpleName();
        String collection = Character.toLowerCase(name.charAt(0)) + name.substring(1) + "s";
        if (id != null) {
            Backend.getDefault().patch(collection, this, id, callback);
        } else {
            Backend.getDefault().post(collection, this, callback);
        }
    }
}
