// Stand-in for the Google Places SDK's com.google.android.libraries.places.api.model.Place (with Field, Type and
// Builder). As with the real SDK, a fetched Place holds only the fields asked for; the others are null.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Field and Type hold only a few of the real SDK's constants, so their ordinals and values()
 * differ from the real enums, and any other constant is missing.
 */
public final class Place {
    public enum Field { ID, NAME, ADDRESS, LAT_LNG, TYPES }

    public enum Type {
        AIRPORT, TRAIN_STATION, TRANSIT_STATION, TOURIST_ATTRACTION, MUSEUM, STADIUM, POINT_OF_INTEREST
    }

    private final String id;
    private final String name;
    private final String address;
    private final LatLng latLng;
    private final List<Type> types;

    private Place(Builder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.address = builder.address;
        this.latLng = builder.latLng;
        this.types = builder.types == null ? null : Collections.unmodifiableList(new ArrayList<>(builder.types));
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public List<Type> getTypes() {
        return types;
    }

    @Override
    public String toString() {
        return "Place{id=" + id + ", name=" + name + ", address=" + address + ", latLng=" + latLng + ", types=" + types + "}";
    }

    public static final class Builder {
        private String id;
        private String name;
        private String address;
        private LatLng latLng;
        private List<Type> types;

        private Builder() {
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setAddress(String address) {
            this.address = address;
            return this;
        }

        public Builder setLatLng(LatLng latLng) {
            this.latLng = latLng;
            return this;
        }

        public Builder setTypes(List<Type> types) {
            this.types = types;
            return this;
        }

        public Place build() {
            return new Place(this);
        }
    }
}
