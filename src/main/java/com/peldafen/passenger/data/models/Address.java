/*
 * Models an address that the backend stores, with coordinates, places id, street parts, alias and
 * point-of-interest code. Given free-form address text, the constructors split it on spaces into a
 * street name and, when the last word holds a digit, a house number. getAddressLine picks the text
 * to show. save sends the object to the backend's addresses resource, updating when an id is given
 * and creating otherwise.
 */
package com.peldafen.passenger.data.models;

import android.text.TextUtils;

import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;

import java.util.ArrayList;

import okhttp3.Callback;

public class Address extends Model {
    String city;
    String countryCode;
    String description;
    String houseNumber;
    String internationalAlias;
    Double latitude;
    Double longitude;
    String placesId;
    String postalCode;
    String streetName;
    String alias;
    String poiCode;
    String synonym;
    ArrayList<String> type;

    public Address() {
    }

    public String getAddressLine(){
        // Choice order: alias first, then "street number, city" when street, city and a house
        // number other than "0" are all present, else internationalAlias, which may be null.
        // Example: street "Long Lane", number "5", city "Town" gives "Long Lane 5, Town"; with
        // number "0" the internationalAlias is returned.
        if(!Utils.isNull(alias)){
            return alias;
        }
        if(!Utils.isNull(streetName) && !Utils.isNull(city) && !Utils.isNull(houseNumber) && !"0".equalsIgnoreCase(houseNumber)){
            return String.format("%s %s, %s", streetName, houseNumber, city);
        }
        return internationalAlias;
    }

    public String getAlias() {
        return alias;
    }

    public String getCity() {
        return city;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getDescription() {
        return description;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public String getInternationalAlias() {
        return internationalAlias;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getPlacesId() {
        return placesId;
    }

    public String getPoiCode() {
        return poiCode;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getStreetName() {
        return streetName;
    }

    public String getSynonym() {
        return synonym;
    }

    public ArrayList<String> getType() {
        return type;
    }

    public boolean isAirportPoi() {
        // Case-insensitive; a null poiCode gives false.
        return "airport".equalsIgnoreCase(poiCode);
    }

    @Override
    public void save(Callback callback, String id) {
        // A non-null id patches that record; null posts a new one.
        if (id != null) {
            Backend.getDefault().patch("addresses", this, id, callback);
        } else {
            Backend.getDefault().post("addresses", this, callback);
        }
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public void setInternationalAlias(String internationalAlias) {
        this.internationalAlias = internationalAlias;
    }

    public void setLatitude(String latitude) {
        // A null string leaves the current value unchanged; text that is not a number makes
        // Double.valueOf throw NumberFormatException.
        if (latitude != null) {
            this.latitude = Double.valueOf(latitude);
        }
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        // Same rules as the string latitude setter.
        if (longitude != null) {
            this.longitude = Double.valueOf(longitude);
        }
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setPlacesId(String placesId) {
        this.placesId = placesId;
    }

    public void setPoiCode(String poiCode) {
        this.poiCode = poiCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setStreetName(String streetName) {
        this.streetName = streetName;
    }

    public void setSynonym(String synonym) {
        this.synonym = synonym;
    }

    public void setType(ArrayList<String> type) {
        this.type = type;
    }

    public Address(Double lat, Double lng, String placesId, String adress){

        this.latitude = lat;
        this.longitude = lng;
        this.placesId = placesId;
        this.streetName = "";

        // With a places id the text is kept whole as internationalAlias; houseNumber stays null
        // and streetName stays empty.
        if(!TextUtils.isEmpty(placesId)){
            this.internationalAlias = adress;
            this.countryCode = null;

            return;
        }

        // Without a places id, split the address into street name and trailing house number
        String[] addressLines = adress.split(" ");

        // adress must be non-null here. The last word counts as a house number if it holds any
        // digit, so "Long Lane 5B" gives street "Long Lane" and number "5B", while "Long Lane" all
        // becomes the street.
        if(addressLines.length > 1) {
            if (addressLines[addressLines.length - 1].matches(".*\\d+.*")) {
                houseNumber = addressLines[addressLines.length - 1];
                for (int i = 0; i <= addressLines.length -2; i++) {
                    if (streetName.equals("")) {
                        streetName += addressLines[i];
                    } else {
                        streetName += " " + addressLines[i];
                    }
                }
            } else {
                for (int i = 0; i <= addressLines.length -1; i++) {
                    if (streetName.equals("")) {
                        streetName += addressLines[i];
                    } else {
                        streetName += " " + addressLines[i];
                    }
                }
            }
        } else if(addressLines.length == 1){
            // A one-word address, even a number such as "12", becomes the street, not the house
            // number; an empty string gives an empty street.
            streetName = addressLines[0];
        }
    }

    public Address(Double lat, Double lng, String city, String postcode, String adress, String country){

        this.latitude = lat;
        this.longitude = lng;
        this.city = city;
        this.postalCode = postcode;
        this.streetName = "";

        countryCode = country;

        // Example: adress "Long Lane 5B", postcode "1234", city "Town" gives "Long Lane 5B, 1234,
        // Town"; when Utils.isNull reports the postcode, it gives "Long Lane 5B, Town".
        if(!Utils.isNull(postcode)){
            internationalAlias = String.format("%s, %s, %s",adress,postcode,city);
        }else{
            internationalAlias = String.format("%s, %s",adress,city);
        }

        // Split the address into street name and trailing house number
        String[] addressLines = adress.split(" ");

        // Same split as the places-id constructor, but here it always runs, and adress must be
        // non-null.
        if(addressLines.length > 1) {
            if (addressLines[addressLines.length - 1].matches(".*\\d+.*")) {
                houseNumber = addressLines[addressLines.length - 1];
                for (int i = 0; i <= addressLines.length -2; i++) {
                    if (streetName.equals("")) {
                        streetName += addressLines[i];
                    } else {
                        streetName += " " + addressLines[i];
                    }
                }
            } else {
                for (int i = 0; i <= addressLines.length -1; i++) {
                    if (streetName.equals("")) {
                        streetName += addressLines[i];
                    } else {
                        streetName += " " + addressLines[i];
                    }
                }
            }
        } else if(addressLines.length == 1){
            streetName = addressLines[0];
        }
    }

    public Address(Double latitude, Double longitude, String placesId, String streetName, String countryCode,
                   String city, String postalCode, String houseNumber, String internationalAlias) {
        // Copies every argument as given, with no splitting or formatting; alias, description,
        // poiCode, synonym and type stay unset.
        this.latitude = latitude;
        this.longitude = longitude;
        this.placesId = placesId;
        this.streetName = streetName;
        this.countryCode = countryCode;
        this.city = city;
        this.postalCode = postalCode;
        this.houseNumber = houseNumber;
        this.internationalAlias = internationalAlias;
    }

}
