/*
 * Tracks the passenger's current order and draft ride, keeping their ids in app preferences and
 * the fetched objects in Application.snappyDB. newRide is asynchronous and recursive. Each pass
 * checks the stored state and makes at most one Backend call, repeating until an order and a draft
 * ride of that order both exist. It then hands the ride response to the caller. getCurrentOrder
 * and the id getters read that state; setCurrentOrderId and setCurrentRideId write it.
 */
package com.peldafen.passenger.data.managers;

import com.snappydb.SnappydbException;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.data.models.Model;
import com.peldafen.passenger.data.models.Order;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.data.models.User;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class OrderManager {
    private static final String TAG = "OrderManager";
    private static OrderManager sOrderManager;
    private User mUser;

    public static OrderManager getInstance() {

        if (sOrderManager == null) {

            sOrderManager = new OrderManager();
        }
        return sOrderManager;
    }

    public Order getCurrentOrder() {
        Order order = null;
        try {
            // Orders are cached under "Order_" plus the id, e.g. "Order_42". If that key is
            // missing, the bare id is tried. Database errors are printed and yield null.
            if (Application.snappyDB.exists("Order_" + getCurrentOrderId())) {
                order = Application.snappyDB.get("Order_" + getCurrentOrderId(), Order.class);
            } else if (getCurrentOrderId() != null && Application.snappyDB.exists(getCurrentOrderId())) {
                order = Application.snappyDB.get(getCurrentOrderId(), Order.class);
            }
        } catch (SnappydbException ex) {
            ex.printStackTrace();
        }
        return order;
    }

    public String getCurrentOrderId() {
        return Application.getPrefString(R.string.shared_pref_current_order_id, null);
    }

    public String getCurrentRideId() {
        return Application.getPrefString(R.string.shared_pref_current_ride_id, null);
    }

    public void newRide(final Callback callback, boolean deleteAll) {
        // deleteAll forgets both ids so this pass starts over; cached database entries are left in
        // place.
        if (deleteAll) {
            Application.removePref(R.string.shared_pref_current_order_id);
            Application.removePref(R.string.shared_pref_current_ride_id);
        }
        if (getCurrentOrder() == null) {
            if (getCurrentOrderId() == null) {
                Order order = new Order();
                order.setUserId(Application.getPrefString(R.string.shared_pref_current_user_id, null));
                Backend.getDefault().post("orders", order, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        callback.onFailure(call, e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The created order is cached and its id recorded, then the next pass
                        // finds it and moves to the ride step.
                        Model order = Utils.fromJson(response.body().string(), Order.class);
                        try {
                            Application.snappyDB.put("Order_" + order.getId(), order);
                            Application.setPrefString(R.string.shared_pref_current_order_id, order.getId());
                        } catch (SnappydbException ex) {
                            ex.printStackTrace();
                        }
                        newRide(callback, false);
                    }
                });
            } else {
                Backend.getDefault().get("orders", getCurrentOrderId(), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // An id the server cannot serve is dropped, along with its cache entry,
                        // and the chain restarts with deleteAll.
                        setCurrentOrderId(null);
                        newRide(callback, true);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Order order = Utils.fromJson(response.body().string(), Order.class);
                        try {
                            // Stored under the current id so getCurrentOrder's Order_ lookup finds
                            // it on the next pass.
                            Application.snappyDB.put("Order_" + getCurrentOrderId(), order);
                        } catch (SnappydbException ex) {
                            ex.printStackTrace();
                        }
                        newRide(callback, false);
                    }
                });
            }
        } else {
            if (getCurrentRideId() == null) {
                // New rides start as drafts of the current order, with the pickupTime payment
                // trigger and empty addresses.
                Ride ride = new Ride();
                ride.setOrderId(getCurrentOrderId());
                ride.setStatus("draft");
                ride.setPaymentTrigger("pickupTime");
                ride.setDeparture(new Address());
                ride.setDestination(new Address());
                Backend.getDefault().post("rides", ride, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        callback.onFailure(call, e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // peekBody copies the body without consuming it, so the callback below can
                        // still read the same response. Rides are cached under their bare id.
                        Model ride = Utils.fromJson(response.peekBody(Long.MAX_VALUE).string(), Ride.class);
                        try {
                            Application.snappyDB.put(ride.getId(), ride);
                            Application.setPrefString(R.string.shared_pref_current_ride_id, ride.getId());
                        } catch (SnappydbException ex) {
                            ex.printStackTrace();
                        }
                        callback.onResponse(call, response);
                    }
                });
            } else {
                Backend.getDefault().get("rides", getCurrentRideId(), new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Any failure fetching the stored ride, network errors included, restarts
                        // with deleteAll instead of reporting the failure.
                        newRide(callback, true);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Ride ride = Utils.fromJson(response.peekBody(Long.MAX_VALUE).string(), Ride.class);
                        // The stored ride is reused only while it is still a draft of the current
                        // order. Any other status or order id causes a full restart.
                        if (!"draft".equalsIgnoreCase(ride.getStatus())) {
                            newRide(callback, true);
                        } else if (getCurrentOrderId() != null && getCurrentOrderId().equalsIgnoreCase(ride.getOrderId()))
                            callback.onResponse(call, response);
                        else
                            newRide(callback, true);
                    }
                });
            }
        }
    }

    public void setCurrentOrderId(String orderId) {
        // The cache entry is deleted before the preference because its key is built from the
        // stored id. In the reverse order the lookup would use "Order_null".
        if (Utils.isNull(orderId)) {
            try {
                Application.snappyDB.del("Order_" + getCurrentOrderId());
            } catch (SnappydbException ex) {
                ex.printStackTrace();
            }
            Application.removePref(R.string.shared_pref_current_order_id);
        } else {
            Application.setPrefString(R.string.shared_pref_current_order_id, orderId);
        }
    }

    public void setCurrentRideId(String rideId) {
        // Unlike setCurrentOrderId, clearing the ride id leaves any cached ride in the database.
        if (Utils.isNull(rideId)) {
            Application.removePref(R.string.shared_pref_current_ride_id);
        } else {
            Application.setPrefString(R.string.shared_pref_current_ride_id, rideId);
        }
    }
}
