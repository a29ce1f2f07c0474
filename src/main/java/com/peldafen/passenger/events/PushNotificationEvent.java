/*
 * Turns a push notification Bundle into fixed typed fields while keeping the original Bundle, and
 * implements Parcelable so the event can be written to a Parcel and rebuilt. Reading and writing
 * must keep one order: bundle, five strings, then a byte for the active flag.
 */
package com.peldafen.passenger.events;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class PushNotificationEvent implements Parcelable {
    private final Bundle originalPushNotification;
    private final String title;
    private final String message;
    private final String type;
    private final String rideId;
    private final String action;
    private final boolean rideActive;
    private final String category;

    /**
     * Reads fixed keys from data, which must be non-null; a missing string key yields null.
     */
    public PushNotificationEvent(Bundle data) {
        originalPushNotification = data;
        title = data.getString("title");
        message = data.getString("message");
        type = data.getString("type");
        rideId = data.getString("rideId");
        // A missing "active" key counts as not active.
        rideActive = data.getBoolean("active", false);
        category = data.getString("category", null);
        // No bundle key feeds action, so events built from a Bundle have a null action; only the
        // Parcel path can supply one.
        action = null;
    }

    /**
     * Mirrors writeToParcel field by field; reordering either side shifts every later value into
     * the wrong field.
     */
    protected PushNotificationEvent(Parcel in) {
        originalPushNotification = in.readBundle();
        title = in.readString();
        message = in.readString();
        type = in.readString();
        rideId = in.readString();
        action = in.readString();
        category = in.readString();
        rideActive = in.readByte() != 0;
    }

    public String getAction() {
        return action;
    }

    public String getCategory() {
        return category;
    }

    public String getMessage() {
        return message;
    }

    public Bundle getOriginalPushNotification() {
        return originalPushNotification;
    }

    public String getRideId() {
        return rideId;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public boolean isRideActive() {
        return rideActive;
    }

    /**
     * Returns true no matter what the notification holds.
     */
    public boolean shouldShowDialog() {
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(originalPushNotification);
        dest.writeString(this.title);
        dest.writeString(this.message);
        dest.writeString(this.type);
        dest.writeString(this.rideId);
        dest.writeString(this.action);
        dest.writeString(this.category);
        // The boolean is stored as 1 or 0 and decoded by readByte() != 0.
        dest.writeByte((byte) (this.rideActive ? 1 : 0));

    }

    public static final Parcelable.Creator<PushNotificationEvent> CREATOR = new Parcelable.Creator<PushNotificationEvent>() {
        @Override
        public PushNotificationEvent createFromParcel(Parcel source) {
            return new PushNotificationEvent(source);
        }

        @Override
        public PushNotificationEvent[] newArray(int size) {
            return new PushNotificationEvent[size];
        }
    };
}
