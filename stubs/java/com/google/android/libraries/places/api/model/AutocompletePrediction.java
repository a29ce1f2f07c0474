// Stand-in for the Google Places SDK's com.google.android.libraries.places.api.model.AutocompletePrediction.
// The texts come back plain (the CharacterStyle for matched parts is not applied).
package com.google.android.libraries.places.api.model;

import android.text.style.CharacterStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AutocompletePrediction {
    private final String placeId;
    private final String primaryText;
    private final String secondaryText;
    private final String fullText;
    private final List<Place.Type> placeTypes;

    private AutocompletePrediction(Builder builder) {
        this.placeId = builder.placeId;
        this.primaryText = builder.primaryText;
        this.secondaryText = builder.secondaryText;
        this.fullText = builder.fullText;
        this.placeTypes = Collections.unmodifiableList(new ArrayList<>(builder.placeTypes));
    }

    public static Builder builder(String placeId) {
        return new Builder(placeId);
    }

    public String getPlaceId() {
        return placeId;
    }

    public CharSequence getFullText(CharacterStyle matchStyle) {
        return fullText;
    }

    public CharSequence getPrimaryText(CharacterStyle matchStyle) {
        return primaryText;
    }

    public CharSequence getSecondaryText(CharacterStyle matchStyle) {
        return secondaryText;
    }

    public List<Place.Type> getPlaceTypes() {
        return placeTypes;
    }

    @Override
    public String toString() {
        return fullText;
    }

    public static final class Builder {
        private final String placeId;
        private String primaryText = "";
        private String secondaryText = "";
        private String fullText = "";
        private List<Place.Type> placeTypes = new ArrayList<>();

        private Builder(String placeId) {
            this.placeId = placeId;
        }

        public Builder setPrimaryText(String primaryText) {
            this.primaryText = primaryText;
            return this;
        }

        public Builder setSecondaryText(String secondaryText) {
            this.secondaryText = secondaryText;
            return this;
        }

        public Builder setFullText(String fullText) {
            this.fullText = fullText;
            return this;
        }

        public Builder setPlaceTypes(List<Place.Type> placeTypes) {
            this.placeTypes = placeTypes;
            return this;
        }

        public AutocompletePrediction build() {
            return new AutocompletePrediction(this);
        }
    }
}
