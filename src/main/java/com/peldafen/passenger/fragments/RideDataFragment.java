/*
 * Shows one ride in a card: its pickup, destination, payment, ride number, and driver and vehicle
 * details. It also switches the status title and the contact, cancel, share and rate actions
 * according to the ride's status string. The ride, driver and vehicle first come from the fragment
 * arguments in onCreate. A RideDataEvent for the same ride id replaces them, and each such update
 * runs setRideData, which calls setStatus before filling the text fields. The rating is fetched
 * when the activity is created and again on a matching sticky RideRateEvent. Network callbacks
 * hand their results to the main thread through BackgroundExecutor before touching any view.
 */
package com.peldafen.passenger.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.data.models.Company;
import com.peldafen.passenger.data.models.Driver;
import com.peldafen.passenger.data.models.Eta;
import com.peldafen.passenger.data.models.Rating;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.data.models.Vehicle;
import com.peldafen.passenger.events.CancelPollerEvent;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.RideDataEvent;
import com.peldafen.passenger.events.RideRateEvent;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.base.AbstractInstant;

/**
 * The fragment is registered on the default EventBus from onCreate and again on each onResume, and
 * unregistered in onPause and onDestroy. Event handlers therefore run only while it is resumed, or
 * between onCreate and the first onPause.
 */
public class RideDataFragment extends BaseFragment {
    private ViewGroup mRootView;
    private CardView mCardView;
    private CircularImageView mDriverPicture, mDriverCircle;
    private ViewGroup mContact, mCancel, mShare, mRate, mArrivalContainer, mDriverInfo;
    private TextView
            mDeparture,
            mDestination,
            mPaymentMethod,
            mAmount,
            mDriverName,
            mDriverVehicle,
            mRideStatus
            , mRateText, mRideNumber, mArrivalText;
    private ImageView mRated;
    private ViewGroup mDestinationContainer,mFailedRequestOk;
    /**
     * Every click handler, getRating and both event handlers dereference this without a null
     * check, so it must be set before any of them run.
     */
    private Ride mRide;
    private Driver mDriver;
    private Rating mRating;
    private Vehicle mVehicle;
    /**
     * Holds the last tel: URI built by the contact button, either the driver's number or the
     * company's.
     */
    private String mPhoneUri;
    /**
     * Set once the completed branch of setStatus has opened the rate screen by itself, so repeated
     * status refreshes of a completed ride open it at most once per fragment instance.
     */
    private boolean didOpenRate;
    // Great-circle distance; "K" returns kilometers, "M" nautical miles, anything else statute miles
    private double getDistance(double lat_start, double lon_start, double lat_end, double lon_end, String unit) {

        // Uses the spherical law of cosines: the arc cosine gives the central angle, which is
        // converted to degrees, then to nautical miles at 60 per degree, then to statute miles by
        // 1.1515.
        double theta = lon_start - lon_end;
        double dist = Math.sin(deg2rad(lat_start)) * Math.sin(deg2rad(lat_end)) + Math.cos(deg2rad(lat_start)) * Math.cos(deg2rad(lat_end)) * Math.cos(deg2rad(theta));
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        // Worked example: two points one degree of latitude apart on the same meridian give 1
        // degree, then 69.09 statute miles, then about 111.2 km after the K factor below. The
        // 0.050 used by the callers with "K" therefore means 50 metres.
        dist = dist * 60 * 1.1515;

        // The unit is dereferenced, so it must not be null; every caller in this class passes "K".
        if (unit.equalsIgnoreCase("K")) {
            dist = dist * 1.609344;
        } else if (unit.equalsIgnoreCase("M")) {
            dist = dist * 0.8684;
        }
        return dist;
    }

    private double deg2rad(double deg) {

        return (deg * Math.PI / 180.0);
    }

    private double rad2deg(double rad) {
        return (rad * 180 / Math.PI);
    }



    /**
     * Returns a fragment without arguments. Callers must call setArguments before it is created,
     * because onCreate reads getArguments() without a null check.
     */
    public static RideDataFragment getInstance() {
        return new RideDataFragment();
    }

    /**
     * Indexed by score minus one, so a score of 1 to 5 maps to index 0 to 4; for example, score 3
     * selects rating_3.
     */
    private int[] drawableIds = {R.drawable.rating_1, R.drawable.rating_2, R.drawable.rating_3, R.drawable.rating_4, R.drawable.rating_5};


    /**
     * Asks the backend for the current ride's rating and shows it as a tinted star image in place
     * of the "rate" text. A missing rating is not treated as an error.
     */
    private void getRating() {
        Backend.getDefault().get("rides", mRide.getId(), "rating", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The IOException message is parsed as an APIError JSON body; if parsing yields
                // null, the raw exception is shown instead.
                final APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                BackgroundExecutor.executeOnMainThread(() -> {
                    if(isLoaderShowing("loading"))
                        hideLoader("loading");
                    if (error != null){
                        // A not-found result means the ride has no rating yet. It is detected by
                        // the MODEL_NOT_FOUND text in the message, by the MODEL_NOT_FOUND code, or
                        // by status 404, and no error is shown in that case.
                        if (!e.getMessage().contains("MODEL_NOT_FOUND") && !"MODEL_NOT_FOUND".equals(error.getCode()) && error.getStatusCode() != 404)
                            showError(error);
                    }else{
                        showError(e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the OkHttp callback thread, and only the resulting string is
                // passed to the main thread.
                String body = response.body().string();
                BackgroundExecutor.executeOnMainThread(() -> {
                    if(isLoaderShowing("loading"))
                        hideLoader("loading");
                    // The fragment may have been detached while the request ran; getResources()
                    // and the views below need it attached.
                    if (!isAdded())
                        return;
                    mRating = Utils.fromJson(body, Rating.class);
                    mRateText.setVisibility(View.GONE);
                    // Assumes the score is between 1 and 5, matching the five entries of
                    // drawableIds.
                    mRated.setImageResource(drawableIds[mRating.getScore().intValue() - 1]);
                    // SRC_ATOP paints the primary colour only over the drawable's opaque pixels,
                    // keeping the star shapes.
                    mRated.getDrawable().setColorFilter(getResources().getColor(R.color.app_primary_color), PorterDuff.Mode.SRC_ATOP);
                    mRated.setVisibility(View.VISIBLE);
                });
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null || getActivity().isFinishing())
            return;
        getRating();
        setRideData();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mRide is filled from the bundle only while still null; driver and vehicle are
        // overwritten whenever the bundle holds them.
        if (mRide == null && getArguments().getSerializable(getString(R.string.bundle_ride)) != null)
            mRide = (Ride) getArguments().getSerializable(getString(R.string.bundle_ride));
        if (getArguments().getSerializable(getString(R.string.bundle_driver)) != null)
            mDriver = (Driver)getArguments().getSerializable(getString(R.string.bundle_driver));
        if (getArguments().getSerializable(getString(R.string.bundle_vehicle)) != null)
            mVehicle = (Vehicle)getArguments().getSerializable(getString(R.string.bundle_vehicle));
        // onResume checks isRegistered before registering, because greenrobot EventBus throws when
        // the same subscriber registers twice.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment manager attaches the returned
        // view itself.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_ride_data, container, false);
        mCardView = mRootView.findViewById(R.id.cardview);

        mDriverPicture = mRootView.findViewById(R.id.driver_pic);
        mDriverCircle = mRootView.findViewById(R.id.circle);
        mDriverInfo = mRootView.findViewById(R.id.active_ride_driver_group);
        // Hidden until showDriverinfo runs for an active or started ride.
        mDriverInfo.setVisibility(View.GONE);
        mContact = mRootView.findViewById(R.id.active_ride_contact);
        mCancel = mRootView.findViewById(R.id.active_ride_cancel);
        mRate = mRootView.findViewById(R.id.active_ride_rate);
        mShare = mRootView.findViewById(R.id.active_ride_share);
        mDestination = mRootView.findViewById(R.id.active_ride_destination);
        mDeparture = mRootView.findViewById(R.id.active_ride_pickup_location);
        mPaymentMethod = mRootView.findViewById(R.id.active_ride_payment_method);
        mAmount = mRootView.findViewById(R.id.active_ride_payment_amount);
        mDriverName = mRootView.findViewById(R.id.active_ride_driver_name);
        mDriverVehicle = mRootView.findViewById(R.id.active_ride_vehicle_type);
        mRideStatus = mRootView.findViewById(R.id.active_ride_title);
        mRateText = mRootView.findViewById(R.id.active_ride_rate_text);
        mRateText.setText(getString("rate"));
        mRated = mRootView.findViewById(R.id.active_ride_rated);
        mRideNumber = mRootView.findViewById(R.id.active_ride_foreign_id);
        mDestinationContainer = mRootView.findViewById(R.id.destination_container);
        mArrivalText = mRootView.findViewById(R.id.arrival_time);
        mArrivalContainer = mRootView.findViewById(R.id.arrival_container);
        mFailedRequestOk = mRootView.findViewById(R.id.active_ride_close);
        ((TextView) mRootView.findViewById(R.id.pickup_title)).setText(getString("pickup_location"));
        ((TextView) mRootView.findViewById(R.id.destination_title)).setText(getString("destination"));
        ((TextView) mRootView.findViewById(R.id.active_ride_driver)).setText(getString("driver"));
        ((TextView) mRootView.findViewById(R.id.active_ride_vehicle)).setText(getString("vehicle"));
        ((TextView) mRootView.findViewById(R.id.foreign_id)).setText(getString("foreign_id"));
        ((TextView) mRootView.findViewById(R.id.share_text)).setText(getString("share"));
        ((TextView) mRootView.findViewById(R.id.contact_text)).setText(getString("contact"));
        ((TextView) mRootView.findViewById(R.id.cancel_text)).setText(getString("cancel_order"));
        ((TextView) mRootView.findViewById(R.id.close_ok)).setText(getString("ok"));


        // Asks for confirmation, then posts the cancel request. Both success and failure post
        // CancelPollerEvent, so whatever polls the ride is told to stop in either case.
        mCancel.setOnClickListener(view -> {
            new AlertDialog.Builder(getActivity()).setMessage(getString("cancel_ride"))
                    .setPositiveButton(getString("yes"), (di, i) -> {
                        showLoader("loading");
                        Backend.getDefault().post("rides", mRide.getId() + "/cancel", new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                final APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                                hideLoader("loading");
                                EventBus.getDefault().post(new CancelPollerEvent());
                                BackgroundExecutor.executeOnMainThread(() -> {
                                    if (error != null) {
                                        // A PAYMENT_ALREADY_PROCESSED code gets its own message
                                        // explaining why cancelling failed; any other API error
                                        // goes through the generic showError.
                                        if ("PAYMENT_ALREADY_PROCESSED".equals(error.getCode())){
                                            showMessage(getString("cancelation_failed_payment"));
                                        }else{
                                            showError(error);
                                        }
                                    } else {
                                        showError(e);
                                    }
                                });
                            }

                            @Override
                            public void onResponse(Call call, Response response) {
                                // On success no view is changed here; the ride data is not
                                // refreshed locally.
                                hideLoader("loading");
                                EventBus.getDefault().post(new CancelPollerEvent());
                            }
                        });
                    })
                    .setNegativeButton(getString("no"), null).show();
        });

        // ACTION_DIAL only opens the dialer with the number filled in and does not place the call.
        // NEW_TASK is added because the activity is started from the application context rather
        // than from an activity.
        mContact.setOnClickListener(view -> {

            // The driver is dialled only while the ride is active and a driver is known. Otherwise
            // the company number is used, read from JSON stored in shared preferences.
            if ("active".equals(mRide.getStatus()) && mDriver != null) {
                mPhoneUri = "tel:" + mDriver.getPhoneNumber();
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(mPhoneUri));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Application.getSharedInstance().startActivity(intent);
            } else {
                String company = Application.getPrefString(R.string.shared_pref_company, "");
                // When no company is stored, the click does nothing.
                if (!TextUtils.isEmpty(company)) {
                    mPhoneUri = "tel:" + Utils.fromJson(company, Company.class).getPhoneNumber();
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(mPhoneUri));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Application.getSharedInstance().startActivity(intent);
                }
            }
        });

        // Builds the arguments for RateFragment. When a rating has already been loaded, its score,
        // comment and id are passed with the update flag set, so the rate screen receives the
        // existing values.
        mRate.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            AbstractInstant date;
            if (!Utils.isNull(mRide.getRequestedDate())) {
                // The requested date is parsed with the read format and passed on already
                // converted to the display format.
                date = sReadFormatSecondary.parseDateTime(mRide.getRequestedDate());
                bundle.putString(getString(R.string.bundle_ride_date), date.toString(sDateFormatSecondary));
            }
            bundle.putSerializable(getString(R.string.bundle_ride), mRide);
            if (mDriver != null)
                bundle.putSerializable(getString(R.string.bundle_driver), mDriver);
            if (mRating != null) {
                bundle.putInt(getString(R.string.rating_amount), mRating.getScore().intValue());
                bundle.putString(getString(R.string.rating_note), mRating.getComment());
                bundle.putBoolean(getString(R.string.rating_update), true);
                bundle.putString(getString(R.string.rating_id),mRating.getId());

            }
            Fragment fragment = RateFragment.getInstance();
            fragment.setArguments(bundle);
            // replace plus addToBackStack lets the back button return to this card from the rate
            // screen.
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3))
                    .replace(R.id.data_container, fragment)
                    .addToBackStack(null)
                    .commit();
        });

        // Shares a plain-text message with a tracking link built from the ride id, through the
        // system chooser.
        mShare.setOnClickListener(view -> {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            String shareBody = String.format("%s https://tracking.example/v3/%s/",
                    getString("share_msg"), mRide.getId());
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString("share_ride_title"));
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(sendIntent, getString("share_ride_title")));
        });

        // Shown only for failed requests. The navigation event is posted sticky, so a subscriber
        // that registers after the post still receives it.
        mFailedRequestOk.setOnClickListener(v -> EventBus.getDefault().postSticky(new NavigationEvent(
                NavigationType.MENU, R.string.nav_main_fragment,
                R.id.container, animlist, false
        )));

        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(RideDataEvent event) {
        if (mRide.getId().equalsIgnoreCase(event.mRide.getId())) {
            mRide = event.mRide;
            if (event.mDriver != null)
                mDriver = event.mDriver;
            if (event.mVehicle != null)
                mVehicle = event.mVehicle;
            setRideData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Subscribe(sticky = true)
    public void onEvent(RideRateEvent event) {
        if (mRide.getId().equals(event.getRideId())) {
            getRating();
            EventBus.getDefault().removeStickyEvent(event);
        }
    }


    /**
     * Places the driver circle above the card's bottom edge using the card's measured height. The
     * card must already be laid out; for example, a 400 px card with a 32 px large margin gives a
     * 368 px bottom margin.
     */
    private void updateDriverCircle() {
        if (mCardView != null && mDriverPicture != null) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mDriverCircle.getLayoutParams();
            int startpadding = getResources().getDimensionPixelSize(R.dimen.default_margin);
            int padding = mCardView.getMeasuredHeight() - getResources().getDimensionPixelSize(R.dimen.large_margin);
            params.setMargins(startpadding, 0, 0, padding);

            mDriverCircle.setLayoutParams(params);
            if (mDriverPicture.getVisibility() != View.VISIBLE) {
                mDriverPicture.setVisibility(View.VISIBLE);
                mDriverCircle.setVisibility(View.VISIBLE);
            }
        }
    }
    private void setRideData() {
        // Needs an attached activity and a created view, because it writes straight into the
        // views. The departure address is dereferenced without a check, so it must be present.
        if (getActivity() == null || getActivity().isFinishing() || mRide == null || getView() == null)
            return;
        // setStatus runs first, so any amount text it sets can be overwritten by the payment code
        // below.
        setStatus();
        Address departure = mRide.getDeparture();
        Address destination = mRide.getDestination();

        mDeparture.setText(departure.getAddressLine());
        // A missing destination or destination line hides the whole destination row.
        if ((Utils.isNull(destination)) || (Utils.isNull(destination.getAddressLine()))){
            mDestinationContainer.setVisibility(View.GONE);
        }else{
            mDestination.setText(destination.getAddressLine());
        }

        // Amounts are cent strings, and the plain amount wins over the calculated one here; for
        // example, "1250" shows as 12.5 in the ride's currency.
        float amount = 0;
        if (!Utils.isNull(mRide.getAmount()))
            amount = Float.valueOf(mRide.getAmount()) / 100;
        else if (!Utils.isNull(mRide.getCalculatedAmount()))
            amount = Float.valueOf(mRide.getCalculatedAmount()) / 100;
        if (mRide.getPaymentMethod() != null && !mRide.getPaymentMethod().isEmpty()) {
            // The payment method value itself is used as the key for the label text.
            mPaymentMethod.setText(getString(mRide.getPaymentMethod()));
            // This reduces to "both amounts are missing". If the calculated amount is null, the
            // second part can only hold through a null plain amount; in that case the meter text
            // is shown.
            if (Utils.isNull(mRide.getCalculatedAmount()) && (Utils.isNull(mRide.getAmount()) || !Utils.isNull(mRide.getCalculatedAmount()))){
                mAmount.setText(getString("on_meter"));
            }else{
                mAmount.setText(Utils.priceFormat(amount, mRide.getCurrency()));
            }
        } else {
            // Without a payment method on the ride, the tag of the order's payment method is used.
            // If that is missing too, both payment fields keep their current text.
            if (mRide.getOrder() != null && mRide.getOrder().getPayments() != null
                    && mRide.getOrder().getPayments().getPaymentMethod() != null){
                mPaymentMethod.setText(getString(
                        mRide.getOrder().getPayments().getPaymentMethod().getTag()));
                mAmount.setText(Utils.priceFormat(amount, mRide.getCurrency()));
            }
        }
        mRideNumber.setText(mRide.getForeignId());
    }

    /**
     * Maps the status string to the title text, the title gravity and the visible actions.
     * Requested and failed are handled in a first chain, and all other statuses in a separate
     * second chain. Matching is case-insensitive, except for canceled_passenger and
     * canceled_driver, which are compared exactly.
     */
    private void setStatus() {
        if (getActivity() == null || getActivity().isFinishing())
            return;
        AbstractInstant date = null;
        if (!Utils.isNull(mRide.getRequestedDate())) {
            // Parsed once and reused as the title for the processing, matching, accepted, canceled
            // and completed statuses; it stays null when the ride has no requested date.
            date = sReadFormatSecondary.parseDateTime(mRide.getRequestedDate());
        }
        if ("requested".equalsIgnoreCase(mRide.getStatus())) {
            mRideStatus.setText(getString("eta_asap"));
            mRideStatus.setGravity(Gravity.CENTER);
            mContact.setVisibility(View.VISIBLE);
            mCancel.setVisibility(View.VISIBLE);
            mShare.setVisibility(View.GONE);
            mRate.setVisibility(View.GONE);
        }else if ("failed".equalsIgnoreCase(mRide.getStatus())){
            mRideStatus.setText(getString("title_request_failed"));
            mRideStatus.setGravity(Gravity.CENTER);
            mContact.setVisibility(View.GONE);
            mCancel.setVisibility(View.GONE);
            mShare.setVisibility(View.GONE);
            mRate.setVisibility(View.GONE);
            // The OK button leads back to the main screen through a sticky NavigationEvent.
            mFailedRequestOk.setVisibility(View.VISIBLE);
        }

        if ("processing".equalsIgnoreCase(mRide.getStatus()) || "matching".equalsIgnoreCase(mRide.getStatus())) {
            if (date != null)
                mRideStatus.setText(date.toString(sDateFormatSecondary));
            mRideStatus.setGravity(Gravity.CENTER);
            mContact.setVisibility(View.VISIBLE);
            mCancel.setVisibility(View.VISIBLE);
            mShare.setVisibility(View.GONE);
            mRate.setVisibility(View.GONE);
        } else if ("accepted".equalsIgnoreCase(mRide.getStatus())) {
            mContact.setVisibility(View.GONE);
            mCancel.setVisibility(View.VISIBLE);
            mShare.setVisibility(View.GONE);
            mRate.setVisibility(View.GONE);
            mRideStatus.setGravity(Gravity.CENTER);
            if (date != null)
                mRideStatus.setText(date.toString(sDateFormatSecondary));
        } else if ("active".equalsIgnoreCase(mRide.getStatus())) {
            mRideStatus.setText(getString("ride_active"));

            // An ETA is requested only when the departure has at least one coordinate and a
            // vehicle is known, because the distance check reads the vehicle's GPS position.
            if (mRide.getDeparture() != null &&
                    (mRide.getDeparture().getLatitude() != null || mRide.getDeparture().getLongitude() != null)
            && mVehicle != null){
                Backend.getDefault().get("eta", mRide.getId(), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        final APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                        BackgroundExecutor.executeOnMainThread(() -> {
                            if (!Utils.isNull(error))
                                showError(error);
                            else showError(e);
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        final String body = response.body().string();
                        BackgroundExecutor.executeOnMainThread(() -> {
                            Eta eta = Utils.fromJson(body, Eta.class);
                            double calculation;

                            if (eta != null && eta.getDuration() != null && eta.getDuration().getValue() != null){
                                // Seconds are rounded up to whole minutes, and the 60.0 forces
                                // floating-point division; for example, 125 s gives ceil(2.08) =
                                // 3.
                                calculation = Math.ceil(eta.getDuration().getValue() / 60.0);
                            }else {
                                // A missing duration counts as 0 minutes, which always leads to
                                // the arrived-at-pickup text.
                                calculation = 0;
                            }
                            mRideStatus.setGravity(Gravity.START);
                            mArrivalContainer.setVisibility(View.VISIBLE);
                            // Minutes are shown only when the ETA is over 1 minute and the vehicle
                            // is more than 50 m from the pickup. For example, 90 s with the
                            // vehicle 300 m away shows 2 minutes, while exactly 60 s gives 1 and
                            // shows the arrived text.
                            if (calculation > 1 &&
                                    getDistance(mRide.getDeparture().getLatitude(),
                                            mRide.getDeparture().getLongitude(),
                                            mVehicle.getGps().getLatitude(),
                                            mVehicle.getGps().getLongitude(),"K") > 0.050){
                                // %.0f prints the already rounded-up minute count without
                                // decimals.
                                mArrivalText.setText(String.format("%s %.0f %s",
                                        getString("arrival"),calculation, getString("time_min")));
                            }else{
                                mArrivalText.setText(getString("arrived_pickup"));
                            }

                        });
                    }
                });
            }else{
                mArrivalContainer.setVisibility(View.GONE);
                mRideStatus.setGravity(Gravity.CENTER);
            }
            mContact.setVisibility(View.VISIBLE);
            mCancel.setVisibility(View.VISIBLE);
            mShare.setVisibility(View.GONE);
            mRate.setVisibility(View.GONE);
            showDriverinfo();
        } else if ("started".equalsIgnoreCase(mRide.getStatus())) {
            mRideStatus.setText(getString("ride_started"));
            if (mRide.getDestination() != null &&
                    (mRide.getDestination().getLatitude() != null || mRide.getDestination().getLongitude() != null)
                    && mVehicle != null){
                Backend.getDefault().get("eta", mRide.getId(), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        final APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                        BackgroundExecutor.executeOnMainThread(() -> {
                            if (!Utils.isNull(error))
                                showError(error);
                            else showError(e);
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        final String data = response.body().string();
                        BackgroundExecutor.executeOnMainThread(() -> {
                            Eta eta = Utils.fromJson(data, Eta.class);
                            double calculation;
                            // Unlike the active branch, a missing duration becomes -1, so it can
                            // be told apart from a real 0-minute ETA.
                            if (eta != null  && eta.getDuration() != null && eta.getDuration().getValue() != null)
                                calculation = Math.ceil(eta.getDuration().getValue() / 60.0);
                            else
                                calculation = -1; //When the duration is null we put a -1
                            mRideStatus.setGravity(Gravity.START);
                            mArrivalContainer.setVisibility(View.VISIBLE);
                            // The cases are checked in order: over 1 minute and beyond 50 m shows
                            // minutes; 0 minutes or within 50 m shows arrived; a missing duration
                            // shows that no ETA can be calculated. For example, 45 s gives 1
                            // minute; with the vehicle 200 m away none of these apply, and the
                            // text stays as before.
                            if (calculation > 1 &&
                                    getDistance(mRide.getDestination().getLatitude(),
                                            mRide.getDestination().getLongitude(),
                                            mVehicle.getGps().getLatitude(),
                                            mVehicle.getGps().getLongitude(),"K") > 0.050){
                                mArrivalText.setText(String.format("%s %.0f %s",
                                        getString("arrival"), calculation, getString("time_min")));
                            }else if (calculation == 0 ||
                                    getDistance(mRide.getDestination().getLatitude(),
                                            mRide.getDestination().getLongitude(),
                                            mVehicle.getGps().getLatitude(),
                                            mVehicle.getGps().getLongitude(),"K") < 0.050){
                                mArrivalText.setText(getString("arrived_destination"));
                            }else{
                                if (calculation < 0){

                                    mArrivalText.setText(getString("cant_calc_eta"));
                                }
                            }
                        });
                    }
                });
            }else{
                mArrivalContainer.setVisibility(View.GONE);
                mRideStatus.setGravity(Gravity.CENTER);
            }
            // Once the ride has started, it can no longer be cancelled or used to call; sharing
            // the trip and rating become available instead.
            mContact.setVisibility(View.GONE);
            mCancel.setVisibility(View.GONE);
            mShare.setVisibility(View.VISIBLE);
            mRate.setVisibility(View.VISIBLE);
            showDriverinfo();
        } else if("canceled".equalsIgnoreCase(mRide.getStatus())
                || "canceled_passenger".equals(mRide.getStatus())
                || "canceled_driver".equals(mRide.getStatus())) {
            // Canceled rides show only the requested date and hide every action and all driver
            // details.
            if (date != null){
                mRideStatus.setText(date.toString(sDateFormatSecondary));
            }
            mRideStatus.setGravity(Gravity.CENTER);
            mContact.setVisibility(View.GONE);
            mCancel.setVisibility(View.GONE);
            mShare.setVisibility(View.GONE);
            mRate.setVisibility(View.GONE);
            mDriverInfo.setVisibility(View.GONE);
            mDriverPicture.setVisibility(View.GONE);
            mDriverCircle.setVisibility(View.GONE);
        } else if ("completed".equalsIgnoreCase(mRide.getStatus())) {
            if (date != null){
                mRideStatus.setText(date.toString(sDateFormatSecondary));
            }
            // Here the calculated amount wins over the plain amount, the reverse of setRideData.
            // Because setRideData runs afterwards, its own amount text replaces this one whenever
            // the ride or its order has a payment method.
            String cents = !Utils.isNull(mRide.getCalculatedAmount())? mRide.getCalculatedAmount() : mRide.getAmount();
            // For example, a calculated amount of "1800" gives 18.0; if both amounts are null, the
            // value is 0.
            float amount = Utils.isNull(cents) ? 0 : Float.valueOf(cents) / 100;
            if (!Utils.isNull(amount))
                mAmount.setText(Utils.priceFormat(amount, mRide.getCurrency()));
            else
                mAmount.setText(getString("on_meter"));
            mRideStatus.setGravity(Gravity.CENTER);
            mContact.setVisibility(View.GONE);
            mCancel.setVisibility(View.GONE);
            mShare.setVisibility(View.GONE);
            mRate.setVisibility(View.VISIBLE);
            mDriverInfo.setVisibility(View.GONE);
            mDriverPicture.setVisibility(View.GONE);
            mDriverCircle.setVisibility(View.GONE);

            // After 500 ms, the rate button is clicked for the user, but only if no rating has
            // been loaded by then and the screen was not opened by this code before.
            BackgroundExecutor.executeOnMainThread(() -> {
                if (mRating == null && !didOpenRate) {
                    mRate.callOnClick();
                    didOpenRate = true;
                }
            }, 500);
        }
    }

    /**
     * Fills the driver and vehicle rows with whatever parts are present, falling back to "-". The
     * driver picture and circle are hidden on every path through this method.
     */
    private void showDriverinfo() {
        mDriverInfo.setVisibility(View.VISIBLE);
        if (mDriver != null) {
            // The full name is used when both parts exist; otherwise whichever single part exists.
            if (!Utils.isNull(mDriver.getFname()) && !Utils.isNull(mDriver.getLname())) {
                mDriverName.setText(String.format("%s %s", mDriver.getFname(), mDriver.getLname()));
            } else if (!Utils.isNull(mDriver.getFname()))
                mDriverName.setText(mDriver.getFname());
            else if (!Utils.isNull(mDriver.getLname()))
                mDriverName.setText(mDriver.getLname());
            else
                mDriverName.setText("-");
            mDriver.getAvatarUrl();
            mDriverPicture.setVisibility(View.GONE);
            mDriverCircle.setVisibility(View.GONE);
        } else {
            mDriverName.setText("-");
            mDriverPicture.setVisibility(View.GONE);
            mDriverCircle.setVisibility(View.GONE);
        }

        if (mVehicle != null) {
            // The most complete combination wins, in this order: brand, model and plate; brand and
            // model; brand and plate; model and plate; then a single plate, model or brand. For
            // example, with no brand, model "X" and plate "AB-12", this shows "X AB-12".
            if (!Utils.isNull(mVehicle.getLicensePlate()) && !Utils.isNull(mVehicle.getBrand()) && !Utils.isNull(mVehicle.getModel())) {
                mDriverVehicle.setText(String.format("%s %s %s", mVehicle.getBrand(), mVehicle.getModel(), mVehicle.getLicensePlate()));
            } else if (!Utils.isNull(mVehicle.getBrand()) && !Utils.isNull(mVehicle.getModel())) {
                mDriverVehicle.setText(String.format("%s %s", mVehicle.getBrand(), mVehicle.getModel()));
            } else if (!Utils.isNull(mVehicle.getLicensePlate()) && !Utils.isNull(mVehicle.getBrand())) {
                mDriverVehicle.setText(String.format("%s %s", mVehicle.getBrand(), mVehicle.getLicensePlate()));
            } else if (!Utils.isNull(mVehicle.getLicensePlate()) && !Utils.isNull(mVehicle.getModel())) {
                mDriverVehicle.setText(String.format("%s %s", mVehicle.getModel(), mVehicle.getLicensePlate()));
            } else if (!Utils.isNull(mVehicle.getLicensePlate())) {
                mDriverVehicle.setText(mVehicle.getLicensePlate());
            } else if (!Utils.isNull(mVehicle.getModel())) {
                mDriverVehicle.setText(mVehicle.getModel());
            } else if (!Utils.isNull(mVehicle.getBrand())) {
                mDriverVehicle.setText(mVehicle.getBrand());
            } else {
                mDriverVehicle.setText("-");
            }
        } else {
            mDriverVehicle.setText("-");
        }
    }
}
