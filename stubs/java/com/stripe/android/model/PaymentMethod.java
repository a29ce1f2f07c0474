// Stand-in for Stripe's com.stripe.android.model.PaymentMethod (fields the app reads, Type, Card, BillingDetails).
package com.stripe.android.model;

import java.io.Serializable;

/**
 * Serializable here, where Stripe's PaymentMethod is Parcelable instead.
 */
public final class PaymentMethod implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String id;
    public final Type type;
    public final Card card;

    public PaymentMethod(String id, Type type, Card card) {
        this.id = id;
        this.type = type;
        this.card = card;
    }

    /**
     * Stripe's Type has more values, such as Fpx and SepaDebit.
     */
    public enum Type { Card, Ideal }

    public static final class Card implements Serializable {
        private static final long serialVersionUID = 1L;

        public final CardBrand brand;
        public final String last4;
        public final Integer expiryMonth;
        public final Integer expiryYear;

        public Card(CardBrand brand, String last4, Integer expiryMonth, Integer expiryYear) {
            this.brand = brand;
            this.last4 = last4;
            this.expiryMonth = expiryMonth;
            this.expiryYear = expiryYear;
        }
    }

    public static final class BillingDetails {
    }
}
