/*
 * Wraps a stored payment means whose details sit in a free-form data map, and derives display
 * values from whichever part the map holds. The getters check the parts in a fixed order (card,
 * then bank, then debtor, then paypal), and the first map found decides the answer. save writes to
 * the paymentData collection, and equality and hash code rest on the record id alone.
 */
package com.peldafen.passenger.data.models;

import com.peldafen.passenger.data.managers.Backend;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Callback;

/**
 * A stored payment means of the user. Its details live in the data map:
 * {"label", "status", "card":{"number" (last digits),"holderName","expiryMonth","expiryYear","brand"},
 * "bank":{"iban","ownerName","bankName","logo"}, "debtor":{"name","code"}, "paypal":{"email"}};
 * the getters below are read from it.
 */
public class PaymentData extends Model implements Serializable {

    private String paymentMethodId;
    private String userId;
    /**
     * Gson may set this to null from the JSON; getData then puts an empty map in its place, and
     * the data getters all read through getData.
     */
    private Map<String, Object> data = new HashMap<>();

    public PaymentData() {
    }

    public String getBrand() {
        Map<String, Object> card = getPart("card");
        if (card != null) {
            return text(card.get("brand"));
        }
        Map<String, Object> bank = getPart("bank");
        if (bank != null) {
            // For a bank, the logo wins over the bank name when both are present.
            return bank.get("logo") != null ? text(bank.get("logo")) : text(bank.get("bankName"));
        }
        return null;
    }

    public String getCardNumber() {
        Map<String, Object> card = getPart("card");
        if (card != null) {
            // Shows only the last digits behind a fixed mask, e.g. number 4242.0 from JSON gives
            // "**** **** **** 4242".
            return card.get("number") != null ? "**** **** **** " + text(card.get("number")) : null;
        }
        Map<String, Object> bank = getPart("bank");
        if (bank != null) {
            return text(bank.get("iban"));
        }
        return null;
    }

    public Map<String, Object> getData() {
        if (data == null) {
            data = new HashMap<>();
        }
        return data;
    }

    public String getExpireDate() {
        Map<String, Object> card = getPart("card");
        // Both month and year must be present, else null; whole numbers lose their .0 through
        // text.
        if (card == null || card.get("expiryMonth") == null || card.get("expiryYear") == null) {
            return null;
        }
        return String.format("%s/%s", text(card.get("expiryMonth")), text(card.get("expiryYear")));
    }

    public String getHolderName() {
        Map<String, Object> part;
        if ((part = getPart("card")) != null) {
            return text(part.get("holderName"));
        } else if ((part = getPart("bank")) != null) {
            return text(part.get("ownerName"));
        } else if ((part = getPart("debtor")) != null) {
            return text(part.get("name"));
        } else if ((part = getPart("paypal")) != null) {
            return text(part.get("email"));
        }
        return null;
    }

    public String getLabel() {
        return text(getData().get("label"));
    }

    public String getOnAccountStatus() {
        return text(getData().get("status"));
    }

    public String getPaymentMethodId() {
        return paymentMethodId;
    }

    /**
     * @return "card", "bank", "account" (on-account debtor) or "paypal", after the part the data holds
     */
    public String getType() {
        // A map holding both card and bank parts counts as card, the same order the other getters
        // use.
        if (getPart("card") != null) {
            return "card";
        } else if (getPart("bank") != null) {
            return "bank";
        } else if (getPart("debtor") != null) {
            return "account";
        } else if (getPart("paypal") != null) {
            return "paypal";
        }
        return null;
    }

    @Override
    public void save(Callback callback, String id) {
        // Uses the fixed collection paymentData, since Model.save would derive paymentDatas from
        // the class name.
        if (id != null) {
            Backend.getDefault().patch("paymentData", this, id, callback);
        } else {
            Backend.getDefault().post("paymentData", this, callback);
        }
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public void setPaymentMethodId(String paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Without an id, a payment equals only itself and its hash code is 0, which keeps equals
        // and hashCode consistent.
        if (!(o instanceof PaymentData) || getId() == null) {
            return false;
        }
        return getId().equals(((PaymentData) o).getId());
    }

    @Override
    public int hashCode() {
        return getId() != null ? getId().hashCode() : 0;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getPart(String key) {
        Object part = getData().get(key);
        // A part that is missing or not a map, such as a string, counts as absent.
        return part instanceof Map ? (Map<String, Object>) part : null;
    }

    // Gson reads JSON numbers into a Map<String, Object> as doubles: 3.0 is shown as 3
    private static String text(Object value) {
        // Fractional and non-numeric values use toString, e.g. 12.5 stays "12.5", and null stays
        // null.
        if (value instanceof Double && ((Double) value) == Math.rint((Double) value)) {
            return String.valueOf(((Double) value).longValue());
        }
        return value != null ? value.toString() : null;
    }
}
