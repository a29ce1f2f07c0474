/*
 * Shows one ride by hosting a map child fragment and a data child fragment, and keeps the ride
 * current by polling the backend for its active data. onCreate reads the ride from the arguments,
 * builds both child fragments and registers on the EventBus. onActivityCreated draws the current
 * status and builds the poller, which onResume starts at once and onPause cancels. Each poll reply
 * copies driver, vehicle and some ride fields into mRide and calls setStatus, which posts a
 * RideDataEvent and updates the toolbar title, the requested overlay and the map markers for that
 * status. Polls repeat every 30 seconds, back off on failure up to two minutes, and are not
 * rescheduled once the status is canceled or completed.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.model.LatLng;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Driver;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.data.models.Vehicle;
import com.peldafen.passenger.events.CancelPollerEvent;
import com.peldafen.passenger.events.CloseAppEvent;
import com.peldafen.passenger.events.EventMapTaxiSettings;
import com.peldafen.passenger.events.RideDataEvent;
import com.peldafen.passenger.views.MenuToolbar;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import androidx.core.content.ContextCompat;

/*
 *
 * Fragment to show information about previous, active or future ride.
 * <p/>
 * The information is split into a map and the data.
 * Both are represented by a Fragment this class will wrap.
 *
 */

public class ActiveRideFragment extends BaseFragment {

    private ViewGroup mRootView;

    private MenuToolbar mMenuToolbar;

    /**
     * Child fragment in the map container, created in onCreate; setStatus returns early while it
     * is null.
     */
    private MapFragment mMapFragment;

    /**
     * Child fragment in the data container; its arguments carry whatever ride, driver and vehicle
     * are known in onCreate.
     */
    private RideDataFragment mDataFragment;

    /**
     * Read from the arguments in onCreate, then updated in place: polls overwrite status, dispatch
     * id and amount, and a completed ride may gain its destination.
     */
    private Ride mRide;

    /**
     * Replaced by each successful poll or updateData; starts null, so the first RideDataEvent may
     * carry no driver or vehicle.
     */
    private Driver mDriver;

    /**
     * Its GPS position places the taxi marker for the active and started statuses.
     */
    private Vehicle mVehicle;

    /**
     * Built once in onActivityCreated and rescheduled by its own callbacks; canceled in onPause,
     * onDestroy, on a CancelPollerEvent and by setStatus for canceled or completed rides.
     */
    private Runnable mPoller;

    //Whether the toolbar shows the menu instead of a back arrow
    private boolean backIsMenu;

    /**
     * Overlay shown while the ride is requested or has failed, hidden for every other status.
     */
    private ViewGroup mRequestOverlay;

    private ImageView mRequestIconRing;

    /**
     * Created on the first requested status and reposts itself, so it must be canceled or stopped
     * through mStopAnimating.
     */
    private Runnable animationRunnable;

    /**
     * Set once the request has failed; the animation then finishes its current turn and is not
     * posted again.
     */
    private boolean mStopAnimating;

    private TextView mRequestedText;

    /**
     * onCreate reads getArguments() without a null check, so callers must set arguments holding
     * the ride before the fragment is created.
     */
    public static ActiveRideFragment getInstance() {
        return new ActiveRideFragment();
    }

    /**
     * Retries itself on the main thread every 500 ms until the map exists, then adds a departure
     * marker (true) and a destination marker (false) for each point with both coordinates,
     * followed by the route.
     */
    private void addMarkers() {
        if (mMapFragment.getMap() == null) {
            BackgroundExecutor.executeOnMainThread(() -> addMarkers(), 500);
        } else if (mRide != null) {
            if (mRide.getDeparture() != null && mRide.getDeparture().getLatitude() != null
                    && mRide.getDeparture().getLongitude() != null) {
                LatLng position = new LatLng(mRide.getDeparture().getLatitude(),
                        mRide.getDeparture().getLongitude());
                mMapFragment.addMarker(position, true);
            }
            if (mRide.getDestination() != null && mRide.getDestination().getLatitude() != null
                    && mRide.getDestination().getLongitude() != null) {
                LatLng position = new LatLng(mRide.getDestination().getLatitude(),
                        mRide.getDestination().getLongitude());
                mMapFragment.addMarker(position, false);
            }

            mMapFragment.addRoute();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null && !getActivity().isFinishing()) {

            setRideData();

            // Built only once; the counters live as fields of the anonymous Runnable, so interval
            // and pollCount carry over from one poll to the next.
            if (mPoller == null) {
                mPoller = new Runnable() {
                    int pollCount = 0;
                    int interval = 30 * 1000; //Every 30 seconds
                    int mininterval = 30 * 1000; //so not less than 30 seconds.
                    int maxinterval = 2 * 60 * 1000; //and not more than 2 minutes

                    @Override
                    public void run() {
                        //Request the active data of this ride from the backend
                        Backend.getDefault().get("rides", mRide.getId(), "activeData", new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                // The failure message is parsed as an APIError body; when it is
                                // not one, the exception itself is shown instead.
                                final APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                                if (isLoaderShowing("loading")) {
                                    hideLoader("loading");
                                }
                                BackgroundExecutor.executeOnMainThread(() -> {
                                    if (error != null) {
                                        showError(error);
                                    } else {
                                        showError(e);
                                    }
                                });

                                // Once the fragment is detached or has no view, the poller stops
                                // here without scheduling another run.
                                if (getActivity() == null || getActivity().isFinishing()
                                        || getView() == null) {
                                    return;
                                }

                                //Exponential back-off
                                interval *= 2;
                                // Starting from 30 s, failures give 60 s, then 120 s, and every
                                // further failure stays at the 120 s cap.
                                if (interval > maxinterval) {
                                    interval = maxinterval;
                                }

                                //Do not stop when check was negative, retry after back-off interval
                                BackgroundExecutor.executeOnBackground(mPoller, interval);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // The body is read on the callback thread; parsing and all view
                                // work happen on the main thread below.
                                String result = response.body().string();
                                BackgroundExecutor.executeOnMainThread(() -> {
                                    final Ride fullRide = Utils.fromJson(result, Ride.class);

                                    // A success resets the back-off, so after 120 s of failures
                                    // the next poll is again 30 s away.
                                    interval = mininterval;
                                    // pollCount counts successful polls; the active count is
                                    // refreshed on the seventh since the last reset, about every
                                    // 3.5 minutes at the 30 s pace.
                                    pollCount++;
                                    if (getActivity() != null && !getActivity().isFinishing()
                                            && getView() != null) {

                                        //Refresh the active ride count every few polls
                                        if (pollCount > 6) {
                                            ((MainActivity) getActivity()).updateActiveCount();
                                            pollCount = 0;
                                        }

                                        // Only these fields are copied; departure and destination
                                        // stay as they came from the arguments.
                                        mDriver = fullRide.getDriver();
                                        mVehicle = fullRide.getVehicle();
                                        mRide.setStatus(fullRide.getStatus());
                                        mRide.setForeignDispatchId(fullRide.getForeignDispatchId());
                                        mRide.setAmount(fullRide.getAmount());

                                        // setStatus may already cancel the poller for canceled or
                                        // completed rides before the reschedule check below.
                                        setStatus();

                                        //Stop checking if the ride is given the status 'completed'
                                        //and also Cancel when ride status is 'canceled'
                                        if (!"canceled".equals(mRide.getStatus()) &&
                                                !"completed".equals(mRide.getStatus())) {
                                            BackgroundExecutor.executeOnBackground(mPoller, interval);
                                        }
                                    }

                                    // The loader is hidden even when the view is gone, so it does
                                    // not stay up after a late reply.
                                    if (isLoaderShowing("loading")) {
                                        hideLoader("loading");
                                    }
                                });
                            }
                        });
                    }
                };
                // The loader stays until the first poll reply or failure hides it; that first poll
                // is started by onResume, which runs after this method.
                showLoader("loading");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ride is read from the arguments only when it is not already set.
        if (mRide == null) {
            if (getArguments().getSerializable(getString(R.string.bundle_ride)) != null) {
                mRide = (Ride) getArguments().getSerializable(getString(R.string.bundle_ride));
            }
        }

        // The data fragment's arguments are fixed here, when driver and vehicle are usually still
        // null; later values are sent with RideDataEvent posts instead.
        mDataFragment = RideDataFragment.getInstance();
        Bundle dataFragmentArgs = new Bundle();
        // put all data so the DataFragment can use it
        if (mRide != null) {
            dataFragmentArgs.putSerializable
                    (getString(R.string.bundle_ride), mRide);
        }
        if (mDriver != null) {
            dataFragmentArgs.putSerializable
                    (getString(R.string.bundle_driver), mDriver);
        }
        if (mVehicle != null) {
            dataFragmentArgs.putSerializable
                    (getString(R.string.bundle_vehicle), mVehicle);
        }
        mDataFragment.setArguments(dataFragmentArgs);

        // Defaults to false, giving a back arrow whenever the activity back stack has entries.
        backIsMenu = getArguments().getBoolean(getString(R.string.bundle_menu_burger), false);

        mMapFragment = MapFragment.getInstance();
        Bundle mapFragmentArgs = new Bundle();
        mapFragmentArgs.putBoolean("functionalMap", false);
        mMapFragment.setArguments(mapFragmentArgs);

        // Both children are placed through the child fragment manager; the commit runs
        // asynchronously, so mMapFragment.getMap() can still be null at first, which addMarkers
        // handles by retrying.
        getChildFragmentManager().beginTransaction().
                replace(R.id.map_container, mMapFragment).
                replace(R.id.data_container, mDataFragment).commit();

        // Registered here and again in onResume after onPause has unregistered.
        EventBus.getDefault().register(this);
        EventMapTaxiSettings eventMapTaxiSettings = new EventMapTaxiSettings();
        eventMapTaxiSettings.setDontDraw(true);
        // Posted sticky, so subscribers that register later still receive the dontDraw setting.
        EventBus.getDefault().postSticky(eventMapTaxiSettings);

        //Do this later on
        BackgroundExecutor.executeOnMainThread(() -> {
            // Delayed by 500 ms because mMenuToolbar is only assigned in onCreateView, which runs
            // after onCreate.
            if (getActivity() != null &&
                    getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0 &&
                    !backIsMenu) {
            mMenuToolbar.setLogo(R.drawable.back_arrow);
            mMenuToolbar.setMode(ToolbarMode.BACK);
        } else {
            mMenuToolbar.setLogo(R.drawable.ic_action_menu);
            mMenuToolbar.setMode(ToolbarMode.HAMBURGER);
        }

    }, 500);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_active_ride, container, false);

        mRequestOverlay = mRootView.findViewById(R.id.requested_overlay);
        mRequestIconRing = mRootView.findViewById(R.id.requested_icon_ring);

        // The toolbar id comes from a different R class than the other views in this layout.
        mMenuToolbar = mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.menu_toolbar);

        mRequestedText = mRootView.findViewById(R.id.requested_text);
        mRequestedText.setText(getString("taxi_requested_info"));

        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending poll so it does not run after the fragment is destroyed.
        BackgroundExecutor.cancel(mPoller);

        // onPause has usually unregistered already, so the check avoids unregistering twice.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        BackgroundExecutor.cancel(mPoller);

        mRootView = null;
    }

    @Subscribe
    public void onEvent(CancelPollerEvent event) {
        // Only the pending run is dropped; onResume starts polling again.
        BackgroundExecutor.cancel(mPoller);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling and event delivery stop while the fragment is not visible.
        BackgroundExecutor.cancel(mPoller);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // mPoller is still null if onActivityCreated bailed out; canceling first leaves a single
        // pending run before the immediate one.
        if (mPoller != null) {
            //Do not delay at first run
            BackgroundExecutor.cancel(mPoller);
            BackgroundExecutor.executeOnBackground(mPoller);
        }
    }


    /**
     * Refreshes the ride data from the backend.
     */
    public void updateData() {
        //Request the active data of this ride from the backend
        Backend.getDefault().get("rides", mRide.getId(), "activeData", new Callback() {
            // One-off refresh: unlike mPoller it never reschedules, copies only driver, vehicle
            // and status, and a failure just shows the error.
            @Override
            public void onFailure(Call call, IOException e) {
                final APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                if (isLoaderShowing("loading")) {
                    hideLoader("loading");
                }
                BackgroundExecutor.executeOnMainThread(() -> {
                    if (error != null) {
                        showError(error);
                    } else {
                        showError(e);
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                BackgroundExecutor.executeOnMainThread(() -> {
                    final Ride fullRide = Utils.fromJson(result, Ride.class);

                    // Only the activity is checked here, not the view, before setStatus touches
                    // the toolbar and overlay.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        mDriver = fullRide.getDriver();
                        mVehicle = fullRide.getVehicle();
                        mRide.setStatus(fullRide.getStatus());

                        setStatus();
                    }

                    if (isLoaderShowing("loading")) {
                        hideLoader("loading");
                    }
                });
            }
        });
    }

    /**
     * Show the current ride data on the device.
     */
    private void setRideData() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // Needs the view because setStatus uses views found in onCreateView.
        if (mRide == null || getView() == null) {
            return;
        }

        setStatus();
    }


    /**
     * Posts the current ride, driver and vehicle, then runs two separate status checks: the first
     * sets the requested or failed overlay, the second sets the title and map for the remaining
     * statuses. For requested and failed only the first check matches, so their titles are the
     * ones that stay.
     */
    private void setStatus() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (mMapFragment == null) {
            return;
        }

        EventBus.getDefault().post(new RideDataEvent(mRide, mDriver, mVehicle));
        if ("requested".equalsIgnoreCase(mRide.getStatus())) {
            mMenuToolbar.setTitle(getString("title_requested"));
            mRequestOverlay.setVisibility(View.VISIBLE);
            // The animation is started only once, however many polls report the requested status.
            if (animationRunnable == null) {
                final AccelerateDecelerateInterpolator interpolator =
                        new AccelerateDecelerateInterpolator();
                animationRunnable = () -> {
                    // Each turn lasts 750 ms and a new turn starts every 1500 ms, so the ring
                    // spins and then rests for about 750 ms.
                    mRequestIconRing.animate().rotationBy(360f).setDuration(750).setInterpolator(interpolator).start();
                    if(!mStopAnimating) {
                        BackgroundExecutor.executeOnMainThread(animationRunnable, 1500);
                    }
                };
                BackgroundExecutor.executeOnMainThread(animationRunnable);
            }
        } else if ("failed".equalsIgnoreCase(mRide.getStatus())) {
            mMenuToolbar.setTitle(getString("title_request_failed"));
            mRequestOverlay.setVisibility(View.VISIBLE);
            mRequestOverlay.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.refused_bg));
            ((TextView) mRequestOverlay.findViewById(R.id.requested_text)).setText(
                    getString("text_request_failed")
            );
            // The failed overlay stays visible; only the repeating animation stops.
            mStopAnimating = true;
        } else {
            // Leaving requested or failed hides the overlay once and drops any pending animation
            // run.
            if(mRequestOverlay.getVisibility() == View.VISIBLE) {
                mRequestOverlay.setVisibility(View.GONE);
                BackgroundExecutor.cancel(animationRunnable);
            }
        }
        // For pending and accepted rides the map shows departure, destination and the route.
        if ("processing".equalsIgnoreCase(mRide.getStatus()) ||
                "matching".equalsIgnoreCase(mRide.getStatus())) {
            mMenuToolbar.setTitle(getString("title_pending"));
            addMarkers();

        } else if ("accepted".equalsIgnoreCase(mRide.getStatus())) {
            mMenuToolbar.setTitle(getString("title_reservation"));
            addMarkers();

        } else if ("active".equalsIgnoreCase(mRide.getStatus())) {
            mMenuToolbar.setTitle(getString("title_underway"));
            // Needs both a known vehicle and a ready map; otherwise the map keeps its previous
            // markers until a later status update.
            if (mVehicle != null) {
                // The old markers and route are swapped for the departure marker and, when the
                // vehicle has a GPS fix, a taxi marker.
                if (mMapFragment.getMap() != null) {
                    mMapFragment.removeMarker(false);
                    mMapFragment.removeMarker(true);
                    mMapFragment.removeRoute();
                    mMapFragment.addMarker(new LatLng(
                            mRide.getDeparture().getLatitude(),
                            mRide.getDeparture().getLongitude()),
                            true);
                    if (mVehicle.getGps() != null) {
                        mMapFragment.addMarkerTaxi(new LatLng(
                                mVehicle.getGps().getLatitude(),
                                mVehicle.getGps().getLongitude()));
                    }

                }
            }
        } else if ("started".equalsIgnoreCase(mRide.getStatus())) {
            mMenuToolbar.setTitle(getString("title_to_destination"));
            if (mVehicle != null) {
                if (mMapFragment.getMap() != null) {
                    // The old markers and route are swapped for the destination marker, when its
                    // coordinates are known, and the taxi marker.
                    mMapFragment.removeMarker(true);
                    mMapFragment.removeMarker(false);
                    mMapFragment.removeRoute();
                    if (mRide.getDestination() != null && mRide.getDestination().getLongitude() != null
                            && mRide.getDestination().getLatitude() != null) {

                        mMapFragment.addMarker(new LatLng(
                                mRide.getDestination().getLatitude(),
                                mRide.getDestination().getLongitude()),
                                false);
                    }
                    if (mVehicle.getGps() != null) {
                        mMapFragment.addMarkerTaxi(new LatLng(
                                mVehicle.getGps().getLatitude(),
                                mVehicle.getGps().getLongitude()));
                    }
                }
            }
        } else if ("canceled".equalsIgnoreCase(mRide.getStatus())
                || "canceled_passenger".equals(mRide.getStatus())
                || "canceled_driver".equals(mRide.getStatus())) {
            // Plain canceled is matched ignoring case, while the two suffixed forms must match
            // exactly.
            mMenuToolbar.setTitle(getString("title_canceled"));
            mMapFragment.removeMarkerTaxi();
            // Polling ends here; the map falls back to the departure and destination markers
            // without the taxi.
            BackgroundExecutor.cancel(mPoller);
            addMarkers();

        } else if ("completed".equalsIgnoreCase(mRide.getStatus())) {
            mMenuToolbar.setTitle(getString("title_history"));
            mMapFragment.removeMarkerTaxi();
            BackgroundExecutor.cancel(mPoller);

            // Without a destination the full ride is fetched, then the event is posted again and
            // the markers redrawn; a failed fetch is ignored and the map keeps what it has.
            if (mRide.getDestination() == null) {
                Backend.getDefault().get("rides", mRide.getId(), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        final String result = response.body().string();
                        BackgroundExecutor.executeOnMainThread(() -> {
                            final Ride ride = Utils.fromJson(result, Ride.class);
                            if (ride.getDestination() != null) {

                                //Add the destination to the ride.

                                mRide.setDestination(ride.getDestination());
                            }

                            EventBus.getDefault().post(new RideDataEvent(mRide, mDriver, mVehicle));

                            addMarkers();
                        });
                    }
                });
            }
            // Draws at once with the points already known, before any fetch above returns.
            addMarkers();
        }
    }

    /**
     * Goes back one step at a time: a RateFragment in the data container is popped from the child
     * stack first, then the activity's back stack, and only when both leave nothing does it ask to
     * close the app.
     */
    public void backPressed() {
        final FragmentManager fragmentManager = getChildFragmentManager();
        final Fragment fragment = fragmentManager.findFragmentById(R.id.data_container);

        if (fragment instanceof RateFragment) {
            fragmentManager.popBackStack();
            return;
        } else if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getActivity().getSupportFragmentManager().popBackStack();
            return;

        }

        //Nothing to go back to: close the app with the closing event
        EventBus.getDefault().post(new CloseAppEvent());
    }
}
