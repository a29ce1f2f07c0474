// Stand-in for Stripe's com.stripe.android.model.CardBrand.
package com.stripe.android.model;

/**
 * Only display names here; Stripe's also carries codes, icons.
 */
public enum CardBrand {
    AmericanExpress("American Express"),
    Discover("Discover"),
    JCB("JCB"),
    DinersClub("Diners Club"),
    Visa("Visa"),
    MasterCard("Mastercard"),
    UnionPay("UnionPay"),
    Unknown("Unknown");

    private final String displayName;

    CardBrand(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
