package com.peldafen.passenger.data.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.peldafen.passenger.data.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.joda.time.DateTime;

/**
 * Representation of vehicle types.
 */
public class VehicleType extends Model implements Parcelable {

    /**
     * Whether this vehicle type is an alternative to a default one.
     */
    private boolean alternative;
    private Long amount;
    private String availability;
    private String currency;
    private Long defaultAmount;
    private String etp;
    private String maxSuitcases;
    private int minPeople;
    private ArrayList<Supplier> supplier;
    private String icon;
    private String tag;
    private String maxPeople;
    private String eta;
    private String translation;
    private boolean fixedAmount;

    public static final Creator<VehicleType> CREATOR = new Creator<VehicleType>() {
        @Override
        public VehicleType createFromParcel(Parcel in) {
            return new VehicleType(in);
        }

        @Override
        public VehicleType[] newArray(int size) {
            return new VehicleType[size];
        }
    };

    /**
     * Get the estimated vehicle amount
     * @return the estimated vehicle amount
     */
    public Long getAmount() {
        return amount;
    }

    /**
     * Get vehicle availability
     * @return vehicle availability
     */
    public String getAvailability() {
        return availability;
    }

    /**
     * Get vehicle price currency code
     * @return vehicle price currency code
     */
    public String getCurrency() {
        return currency;
    }

    public Long getDefaultAmount() {
        return defaultAmount;
    }

    /**
     * Get the estimated time of arrival, if available
     * @return the estimated time of arrival, if available
     */
    public String getEta() {
        return eta;
    }

    public DateTime getEtp() {
        return !Utils.isNull(etp) ? DateTime.parse(etp) : null;
    }

    /**
     * Get vehicle icon identifier
     * @return vehicle icon identifier
     */
    public String getIcon() {
        if(TextUtils.isEmpty(icon)) {
            return icon;
        } else {
            return icon.replace("-", "_").toLowerCase();
        }
    }

    /**
     * Get the maximum number of passengers
     * @return the maximum number of passengers
     */
    public String getMaxPeople() {
        return maxPeople;
    }

    /**
     * Get the maximum number of suitcases
     * @return the maximum number of suitcases
     */
    public String getMaxSuitcases() {
        return maxSuitcases;
    }

    /**
     * Get the minimum number of passengers
     * @return the minimum number of passengers
     */
    public int getMinPeople() {
        return minPeople;
    }

    public ArrayList<Supplier> getSupplier() {
        return supplier;
    }

    /**
     * Get localization tag for this vehicle type
     * @return localization tag for this vehicle type
     */
    public String getTag() {
        return tag;
    }

    public String getTranslation() {
        return translation;
    }

    /**
     * Check if vehicle type is alternative to a default one
     * @return whether this vehicle type is an alternative
     */
    public boolean isAlternative() {
        return alternative;
    }

    /**
     * If this vehicle type has fixed amount
     * @return if this vehicle type has fixed amount
     */
    public boolean isFixedAmount() {
        return fixedAmount;
    }

    public void setAlternative(boolean alternative) {
        this.alternative = alternative;
    }

    /**
     * Set the estimated vehicle amount
     * @param amount the estimated vehicle amount
     */
    public void setAmount(Integer amount) {
        this.amount = amount.longValue();
    }

    /**
     * Set vehicle availability
     * @param availability vehicle availability
     */
    public void setAvailability(String availability) {
        this.availability = availability;
    }

    /**
     * Set vehicle price currency code
     * @param currency vehicle price currency code
     */
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDefaultAmount(Integer defaultAmount) {
        this.defaultAmount = defaultAmount.longValue();
    }

    public void setDefaultAmount(Long defaultAmount) {
        this.defaultAmount = defaultAmount;
    }

    public void setDescription(String description) {
        this.tag = description;
    }

    /**
     * Set the estimated time of arrival, if available
     * @param eta the estimated time of arrival, if available
     */
    public void setEta(String eta) {
        this.eta = eta;
    }
    
    public void setEtp(DateTime etp) {
        this.etp = etp.toString();
    }

    public void setEtp(String etp) {
        this.etp = etp;
    }

    public void setFixedAmount(boolean fixedAmount) {
        this.fixedAmount = fixedAmount;
    }

    public void setFixedAmount(String fixed) {
        this.fixedAmount = Boolean.parseBoolean(fixed);
    }

    /**
     * Set vehicle icon identifier
     * @param icon vehicle icon identifier
     */
    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Set the maximum number of passengers
     * @param maxPeople the maximum number of passengers
     */
    public void setMaxPeople(String maxPeople) {
        this.maxPeople = maxPeople;
    }

    /**
     * Set the maximum number of suitcases
     * @param maxSuitcases the maximum number of suitcases
     */
    public void setMaxSuitcases(String maxSuitcases) {
        this.maxSuitcases = maxSuitcases;
    }

    /**
     * Set the minimum number of passengers
     * @param minPeople the minimum number of passengers
     */
    public void setMinPeople(int minPeople) {
        this.minPeople = minPeople;
    }

    public void setName(String name) {
        this.icon = name;
    }

    public void setSupplier(ArrayList supplier) {
        if(this.supplier == null) this.supplier = new ArrayList<>();

        Gson gson = new Gson();

        for(int i = 0; i < supplier.size(); i++) {
            if(supplier.get(i) != null && supplier.get(i) instanceof HashMap) {
                Supplier s = Utils.fromJson(gson.toJson(supplier.get(i)), Supplier.class);
                this.supplier.add(s);
            } else if(supplier.get(i) != null && supplier.get(i) instanceof Supplier) {
                this.supplier.add( (Supplier) supplier.get(i));
            }
        }
    }

    /**
     * Set localization tag for this vehicle type
     * @param tag localization tag for this vehicle type
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTranslation(String translation) {
        this.translation = translation;
    }

    /**
     * VehicleType constructor
     */
    public VehicleType() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(icon);
        dest.writeString(tag);
        dest.writeString(maxPeople);
        dest.writeString(eta);
        dest.writeByte((byte) (fixedAmount ? 1 : 0));
        dest.writeString(getId());
        dest.writeByte((byte) (alternative ? 1 : 0));
        dest.writeValue(amount);
        dest.writeString(availability);
        dest.writeString(currency);
        dest.writeValue(defaultAmount);
        dest.writeString(etp);
        dest.writeString(maxSuitcases);
        dest.writeInt(minPeople);
        dest.writeSerializable(supplier);
        dest.writeString(translation);
    }

    @SuppressWarnings("unchecked")
    protected VehicleType(Parcel in) {
        icon = in.readString();
        tag = in.readString();
        maxPeople = in.readString();
        eta = in.readString();
        fixedAmount = in.readByte() != 0;
        setId(in.readString());
        alternative = in.readByte() != 0;
        amount = (Long) in.readValue(Long.class.getClassLoader());
        availability = in.readString();
        currency = in.readString();
        defaultAmount = (Long) in.readValue(Long.class.getClassLoader());
        etp = in.readString();
        maxSuitcases = in.readString();
        minPeople = in.readInt();
        supplier = (ArrayList<Supplier>) in.readSerializable();
        translation = in.readString();
    }
}
