/*
 * Lets the passenger score a ride with one to five stars and a note, either creating a new rating
 * or patching an existing one. The arguments carry the ride, driver, earlier note, update flag,
 * rating id and score. onActivityCreated writes them into the views bound in onCreateView, and
 * into the mRating made in onCreate, so those two must run first. The button sends a fresh Rating
 * through the backend and, on success, confirms with a dialog. Closing the dialog pops back and
 * posts a sticky RideRateEvent with the ride id; without a ride argument the fragment pops back at
 * once.
 */
package com.peldafen.passenger.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRatingBar;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Driver;
import com.peldafen.passenger.data.models.Rating;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.events.RideRateEvent;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class RateFragment extends BaseFragment {

    private ViewGroup mButton;
    private TextView mDriverName;
    private ViewGroup mRootView;
    /**
     * Holds the id of the rating being updated and the score mirrored from the rating bar
     * listener; replaced by the server's rating after a send.
     */
    private Rating mRating;
    private Ride mRide;
    private AppCompatEditText mNote;
    private TextView mRateTitle;
    /**
     * Chooses a PATCH of the existing rating over a POST of a new one.
     */
    private boolean mUpdateRating;
    private AppCompatRatingBar mRatingBar;


    /**
     * Instantiates a new RateFragment.
     *
     * @return a new {@link RateFragment} instance
     */
    public static RateFragment getInstance() {
        return new RateFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null && !getActivity().isFinishing()) {
            // Assumes arguments are set; a missing ride closes the screen in the else branch.
            if (getArguments().getSerializable(getString(R.string.bundle_ride)) != null) {
                mRide = (Ride) getArguments().getSerializable(getString(R.string.bundle_ride));
                if (getArguments().getSerializable(getString(R.string.bundle_driver)) != null) {
                    Driver driver = (Driver) getArguments().getSerializable(getString(R.string.bundle_driver));
                    mDriverName.setText(driver.getFname() + " " + driver.getLname());
                }

                mRateTitle.setText(getString("rate_title"));

                if(getArguments().getString(getString(R.string.rating_note)) != null) {
                    mNote.setText(getArguments().getString(getString(R.string.rating_note)));
                }
                // Flag, id and score come from the arguments, with defaults false, null and 0 for
                // a new rating.
                mUpdateRating = getArguments().getBoolean(getString(R.string.rating_update), false);
                mRating.setId(getArguments().getString(getString(R.string.rating_id), null));
                // A programmatic setRating also reports through the change listener set in
                // onCreateView, so a nonzero stored score reaches mRating too.
                mRatingBar.setRating(getArguments().getInt(getString(R.string.rating_amount), 0));

            } else {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRating = new Rating();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_rate_ride, container, false);
        mButton = mRootView.findViewById(R.id.rate_ride_button);
        mDriverName = mRootView.findViewById(R.id.rate_ride_driver_name);
        TextView textView = mRootView.findViewById(R.id.rate_ride_driver);
        textView.setText(getString("driver"));

        textView = mRootView.findViewById(R.id.rate_text);
        textView.setText(getString("send_rating"));
        mRatingBar = mRootView.findViewById(R.id.rate_ride_ratebar);
        mNote = mRootView.findViewById(R.id.rate_ride_note);
        mNote.setHint(getString("edittext_empty_rate_ride"));
        mRateTitle = mRootView.findViewById(R.id.rate_ride_date);


        mButton.setOnClickListener(v -> {
            // A new Rating is built on each press, carrying only the trimmed note, the score and,
            // for a new rating, the ride id.
            Rating rating = new Rating();
            rating.setComment(mNote.getText().toString().trim());

            // The prompt shows only when no score was recorded and the bar reads below one star.
            if (Utils.isNull(mRating.getScore()) && (Utils.isNull(mRatingBar.getRating()) || mRatingBar.getRating() < 1)) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString("no_rating_title"))
                        .setMessage(getString("no_rating_msg"))
                        .setPositiveButton(getString("ok"), null)
                        .show();
            } else {
                // The float rating is truncated to an int, so 3.5 stars is sent as 3.
                rating.setScore((int) mRatingBar.getRating());
                showLoader("loading");

                if (mUpdateRating) {
                    // Updates the rating whose id came from the arguments.
                    Backend.getDefault().patch("ratings", rating, mRating.getId(), new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                            BackgroundExecutor.executeOnMainThread(() -> {
                                hideLoader("loading");
                                if (error != null) {
                                    showError(error);
                                } else {
                                    showError(e);
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // The body is read on the callback thread, before switching to the
                            // main thread, because reading it is network work.
                            String jsonString = response.body().string();
                            BackgroundExecutor.executeOnMainThread(() -> {
                                mRating = Utils.fromJson(jsonString, Rating.class);
                                hideLoader("loading");
                                if (getActivity() == null) {
                                    // left before the answer: the ride data still learns of the rating
                                    EventBus.getDefault().postSticky(new RideRateEvent(mRide.getId()));
                                    return;
                                }
                                new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                                        .setNeutralButton(android.R.string.ok, null)
                                        .setMessage(getString("rating_updated"))
                                        .setOnDismissListener(dialog -> {
                                            // Pops first, then posts the sticky event so a screen
                                            // shown later can still pick it up.
                                            getActivity().getSupportFragmentManager().popBackStack();
                                            EventBus.getDefault().postSticky(new RideRateEvent(mRide.getId()));
                                        }).show();
                            });
                        }
                    });
                } else {
                    // Only a new rating is tied to the ride; an update keeps its existing ride.
                    rating.setRideId(mRide.getId());
                    Backend.getDefault().post("ratings", rating, new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                            BackgroundExecutor.executeOnMainThread(() -> {
                                hideLoader("loading");
                                if (error != null) {
                                    showError(error);
                                } else {
                                    showError(e);
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String jsonString = response.body().string();
                            BackgroundExecutor.executeOnMainThread(() -> {
                                // Same success flow as the update branch, but with the sent
                                // message.
                                mRating = Utils.fromJson(jsonString, Rating.class);
                                hideLoader("loading");
                                if (getActivity() == null) {
                                    // left before the answer: the ride data still learns of the rating
                                    EventBus.getDefault().postSticky(new RideRateEvent(mRide.getId()));
                                    return;
                                }
                                new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                                        .setNeutralButton(android.R.string.ok, null)
                                        .setMessage(getString("rating_send"))
                                        .setOnDismissListener(dialog -> {
                                            getActivity().getSupportFragmentManager().popBackStack();
                                            EventBus.getDefault().postSticky(new RideRateEvent(mRide.getId()));
                                        }).show();
                            });
                        }
                    });
                }
            }
        });

        // Limits the bar to five stars so scores range from 0 to 5.
        mRatingBar.setMax(5);
        mRatingBar.setNumStars(5);
        // Every change, by the user or by setRating, is copied into mRating's score, which the
        // button press checks.
        mRatingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> mRating.setScore((int) rating));

        mNote.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return mRootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops view and rating references when the fragment is destroyed; a callback arriving
        // later must not rely on them.
        mRootView = null;
        mDriverName = null;
        mButton = null;
        mRating = null;
        mNote = null;
        mRateTitle = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
