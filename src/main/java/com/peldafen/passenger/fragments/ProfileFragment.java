/*
 * Lets the signed-in passenger edit their profile: name, email, phone number, an optional new
 * password and a home address chosen on a map. Lifecycle callbacks build the views and wire
 * validity watchers, then fill the fields from the current user. Those fills fire the watchers, so
 * the valid flags start from the stored values. The address is picked in a child map fragment that
 * swaps places with the form; the Save button doubles as the confirm button while the map is open.
 * Saving first creates or patches the address if one was picked, then sends a patch holding only
 * the changed user fields. After that it may route to phone verification.
 */
package com.peldafen.passenger.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.snappydb.SnappydbException;
import com.squareup.picasso.Picasso;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.adapters.AutoCompleteAdapter;
import com.peldafen.passenger.data.adapters.FlagAdapter;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.CloseAppEvent;
import com.peldafen.passenger.events.MapCameraEvent;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.OrderAddressEvent;
import com.peldafen.passenger.events.SearchClearFocusEvent;
import com.peldafen.passenger.views.CustomAutoComplete;
import com.peldafen.passenger.views.MenuToolbar;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import androidx.core.content.ContextCompat;

public class ProfileFragment extends BaseFragment {

    private static final String TAG = "ProfileFragment";

    /**
     * mNAWContainer holds the form fields and mMapContainer hosts the map; openMap and closeMap
     * show exactly one of the two at a time.
     */
    private ViewGroup mRootView, mMapContainer, mNAWContainer;
    private MenuToolbar mMenuToolbar;
    private AppCompatEditText mFirstName, mLastName, mPhoneNumber, mEmail, mPassword, mPasswordCheck;
    /**
     * mapOpen decides what Save and back do. mValidPassword is true only when both password fields
     * match and are at least 6 characters after trimming.
     */
    private boolean mapOpen, mValidPassword;
    private MapFragment mMapFragment;
    private User mCurrentUser;
    private Button mSave;
    /**
     * mAddress is the address stored on the server, if any; mSearchAddress is the latest place
     * picked from autocomplete or the map and is what gets uploaded.
     */
    private Address mAddress, mSearchAddress;
    private AutoCompleteAdapter mAdapter;
    private CustomAutoComplete mAddressText;
    /**
     * Flags set by the text watchers and formatNumber, and checked together before any save;
     * mSaveAddress records that a picked address was confirmed on the map.
     */
    private boolean mValidFirstName, mValidLastName, mValidPhoneNumber, mValidEmail, mSaveAddress;
    private LatLngBounds mBounds;
    /**
     * mCountry is the region code used to parse phone numbers and choose the flag; the two
     * password strings mirror the trimmed field text.
     */
    private String mCountry, mNewPassword, mNewPasswordCheck;
    private ImageView mFlag;
    private FlagAdapter mFlagAdapter;

    /**
     * Reverses openMap: restores the Save label and the form, and removes and drops the map
     * fragment so the next openMap creates a new one.
     */
    private void closeMap() {
        mapOpen = false;
        mSave.setText(getString("button_save"));
        mMapContainer.setVisibility(View.GONE);
        mNAWContainer.setVisibility(View.VISIBLE);
        getChildFragmentManager().beginTransaction().remove(mMapFragment).commit();
        mMapFragment = null;
    }

    /**
     * Parses the number against the current region. On success it returns the E.164 form, a '+'
     * then country code and national digits with no spaces, and colours the field normally. If the
     * number does not belong to the region, it turns the text red, shows an error and returns the
     * input unchanged. A parse failure only clears the valid flag and also returns the input.
     */
    private String formatNumber(String number) {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

        try {
            // mCountry is the default region, so a national number without a '+' prefix is read as
            // belonging to that country.
            PhoneNumber numberProto = phoneNumberUtil.parse(number, mCountry);

            if (phoneNumberUtil.isValidNumberForRegion(numberProto, mCountry)) {
                mValidPhoneNumber = true;

                mPhoneNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_default));
                return phoneNumberUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);

            } else {
                mValidPhoneNumber = false;

                mPhoneNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                showMessage(getString("error_invalid_phonenumber_region"));
                return number;
            }

        } catch (NumberParseException e) {
            mValidPhoneNumber = false;
        }
        return number;
    }

    /**
     * Plain factory; the fragment takes no arguments and reads everything from the backend's
     * current user.
     */
    public static ProfileFragment getInstance() {
        return new ProfileFragment();
    }

    /**
     * The map fragment is added with the tag "mapFragment" into the map container, and the Save
     * button becomes the select-address confirm button until closeMap runs.
     */
    private void openMap() {
        mapOpen = true;
        mSave.setText(getString("button_select_home_address"));
        mNAWContainer.setVisibility(View.GONE);
        mMapContainer.setVisibility(View.VISIBLE);
        mMapFragment = new MapFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.map_container, mMapFragment, "mapFragment").commit();
    }

    /**
     * Sends tempUser as a patch to the current user's record. The server's reply replaces the
     * locally cached user, and a blocking dialog confirms the change. The two dialog branches
     * differ only in their message: password updated or profile updated.
     */
    private void updateUser(final User tempUser) {
        Backend.getDefault().patch("users", tempUser, Backend.getDefault().getUserManager().getCurrentUserId(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Runs on the network callback thread before switching to the main thread. The
                // error body is tried as an APIError first.
                hideLoader("loading");
                final APIError apiError = Utils.fromJson(e.getMessage(), APIError.class);
                BackgroundExecutor.executeOnMainThread(() -> {
                    // Falls back to the raw exception when the message is not an APIError or when
                    // showError gives back null for it.
                    if (apiError == null || showError(apiError) == null) showError(e);
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the callback thread; parsing and UI work happen on the main
                // thread.
                final String body = response.body().string();
                BackgroundExecutor.executeOnMainThread(() -> {
                    final User user = Utils.fromJson(body, User.class);
                    try {
                        // Caches the returned user in the local SnappyDB under its id; a storage
                        // failure is only printed and does not stop the dialog.
                        Application.snappyDB.put(user.getId(), user);
                    } catch (SnappydbException e) {
                        e.printStackTrace();
                    }
                    hideLoader("loading");
                    // A non-null password on tempUser means the password was part of this patch,
                    // so the dialog says so.
                    if (tempUser.getPassword() != null) {
                        new AlertDialog.Builder(getActivity())
                                .setMessage(getString("profile_password_updated"))
                                .setPositiveButton(getString("ok"), (dialog, which) -> {
                                    // The phone flag comes from the server's reply. A changed
                                    // phone number sets it false on tempUser, so the user is sent
                                    // to verify the number.
                                    if (!user.isPhoneVerified()) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString(getString(R.string.bundle_phone_number), mPhoneNumber.getText().toString().trim());
                                        bundle.putBoolean(getString(R.string.bundle_phone_verify_only), true);
                                        // Saves the region so the verification screen can parse
                                        // the number the same way this screen did.
                                        Application.setPrefString(R.string.phone_country, mCountry);
                                        // Posted sticky so the navigation is still delivered if
                                        // the receiver registers after the post.
                                        EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, false, bundle));
                                    }
                                }).setCancelable(false).show();
                    } else {
                        new AlertDialog.Builder(getActivity())
                                .setMessage(getString("profile_updated"))
                                .setPositiveButton(getString("ok"), (dialog, which) -> {
                                    if (!user.isPhoneVerified()) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString(getString(R.string.bundle_phone_number), mPhoneNumber.getText().toString().trim());
                                        bundle.putBoolean(getString(R.string.bundle_phone_verify_only), true);
                                        Application.setPrefString(R.string.phone_country, mCountry);
                                        EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, false, bundle));
                                    }
                                }).setCancelable(false).show();
                    }
                });
            }
        });
    }

    /**
     * While the map is open, back only closes it and puts the stored address line back, dropping
     * whatever search text was shown. Otherwise it asks the app to close.
     */
    public void backPressed() {
        if (mapOpen) {
            closeMap();
            if (mAddress != null) {
                mAddressText.setText(mAddress.getAddressLine());
            } else {
                mAddressText.setText("");
            }
        } else {
            EventBus.getDefault().post(new CloseAppEvent());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loader is hidden on every path below: directly if there is no address, or in either
        // address callback.
        showLoader("loading");
        mCurrentUser = Backend.getDefault().getUserManager().getCurrentUser();
        // These setText calls fire the watchers added in onCreateView, which sets the valid flags
        // for the stored values. Without them an untouched form could not be saved.
        mFirstName.setText(mCurrentUser.getFirstName());
        mLastName.setText(mCurrentUser.getLastName());
        mEmail.setText(mCurrentUser.getEmail());
        // Stored numbers are shown in E.164 form when they are valid for the detected region.
        mPhoneNumber.setText(formatNumber(mCurrentUser.getPhoneNumber()));

        // Only accounts of type "password" can change a password here; for other types the two
        // password fields are hidden.
        if (!"password".equals(mCurrentUser.getType())) {
            mPassword.setVisibility(View.GONE);
            mPasswordCheck.setVisibility(View.GONE);
        }

        // The address line is fetched separately because the user only carries the address id.
        if (mCurrentUser.getAddressId() != null) {
            Backend.getDefault().get("addresses", mCurrentUser.getAddressId(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    hideLoader("loading");
                    final APIError apiError = Utils.fromJson(e.getMessage(), APIError.class);
                    BackgroundExecutor.executeOnMainThread(() -> {
                        if (apiError != null) {
                            showError(apiError);
                        } else {
                            showError(e);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final String body = response.body().string();
                    BackgroundExecutor.executeOnMainThread(() -> {
                        Address address = Utils.fromJson(body, Address.class);
                        hideLoader("loading");
                        mAddress = address;
                        // mAddress is set before the text so backPressed can restore the line and
                        // Save can choose to patch rather than create.
                        mAddressText.setText(mAddress.getAddressLine());
                    });
                }
            });
        } else {
            hideLoader("loading");
        }

        mMenuToolbar.setLogo(R.drawable.ic_action_menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new AutoCompleteAdapter(getActivity(), false);

        // The countries array feeds the flag picker dialog and resolves each region code to a flag
        // drawable.
        mFlagAdapter = new FlagAdapter(getActivity(), getActivity().getResources().getStringArray(R.array.countries));

        // Uses the SIM's country as the phone region, upper-cased to match region codes. When
        // Utils.isNull reports no value, the default country resource is used.
        mCountry = ((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase();
        if (Utils.isNull(mCountry)) {
            mCountry = getString(R.string.default_country);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_profile, container, false);

        mMenuToolbar = mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.menu_toolbar);

        mMenuToolbar.setTitle(getString("title_profile"));
        mNAWContainer = mRootView.findViewById(R.id.naw_container);
        mMapContainer = mRootView.findViewById(R.id.map_container);

        mFirstName = mRootView.findViewById(R.id.profile_first_name);
        mFirstName.setHint(getString("first_name_empty"));

        mLastName = mRootView.findViewById(R.id.profile_last_name);
        mLastName.setHint(getString("last_name_empty"));

        mPhoneNumber = mRootView.findViewById(R.id.profile_cellnumber);
        mPhoneNumber.setHint(getString("phone_numeber_empty"));

        mEmail = mRootView.findViewById(R.id.profile_email);
        mEmail.setHint(getString("email_empty"));

        mPassword = mRootView.findViewById(R.id.profile_password);
        mPassword.setHint(getString("new_password_hint"));

        mPasswordCheck = mRootView.findViewById(R.id.profile_password_check);
        mPasswordCheck.setHint(getString("password_check"));

        TextView tv = mRootView.findViewById(R.id.home_address);
        tv.setText(getString("profile_home"));

        mAddressText = mRootView.findViewById(R.id.profile_home_adres);
        mAddressText.setHint(getString("address_empty"));
        // Focusing the address field acts like a tap, so keyboard focus also opens the map.
        mAddressText.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                view.callOnClick();
            }
        });
        mAddressText.setAdapter(mAdapter);
        mAddressText.setOnClickListener(view -> {
            Log.d(TAG, "onClick: click");
            // A tap while the map is already open leaves it as is, so the field can be used for
            // searching.
            if (!mapOpen) {
                mAddressText.clearFocus();
                openMap();
            }
        });

        // On the keyboard's Done action the typed text is sent so the map camera can move to it.
        // Returning false lets the field go on with its default Done handling.
        mAddressText.setOnEditorActionListener((textView, actionId, event) -> {
            if (EditorInfo.IME_ACTION_DONE == actionId) {
                EventBus.getDefault().post(new MapCameraEvent(mAddressText.getText().toString().trim()));
                mAddressText.clearFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mAddressText.getWindowToken(), 0);
            }
            return false;
        });

        mAddressText.setOnItemClickListener((adapterView, view, position, l) -> {
            // The adapter's items are Places autocomplete predictions; only the place id is used
            // to look up full details.
            final String placeId = ((AutocompletePrediction) mAdapter.getItem(position)).getPlaceId();
            // Only the id, formatted address and coordinates are requested; these are the fields
            // the Address below is built from.
            final List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.ADDRESS, Place.Field.LAT_LNG);

            // Construct a request object, passing the place ID and fields array.
            final FetchPlaceRequest request = FetchPlaceRequest.builder(placeId, placeFields).build();

            Application.getSharedInstance().getPlacesClient().fetchPlace(request)
                    .addOnSuccessListener((response) -> {
                        final Place place = response.getPlace();
                        // Moves the map to the chosen place and keeps it as the candidate home
                        // address. It is not saved until Save confirms it on the map and then the
                        // form is saved.
                        EventBus.getDefault().post(new MapCameraEvent(place.getLatLng()));
                        mSearchAddress = new Address(place.getLatLng().latitude, place.getLatLng().longitude, place.getId(), place.getAddress().toString());
                    })
                    .addOnFailureListener((exception) -> {
                        // Failures other than ApiException are ignored silently.
                        if (exception instanceof ApiException) {
                            Log.e(TAG, "Place not found: " + exception.getMessage());
                        }
                    });
            // The keyboard is hidden right away, without waiting for the place lookup to finish.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mAddressText.getWindowToken(), 0);
            mAddressText.clearFocus();
        });

        mSave = mRootView.findViewById(R.id.profile_save);
        mSave.setText(getString("button_save"));
        mSave.setOnClickListener(v -> {
            // While the map is open, Save only confirms the pick. mSaveAddress is set only when a
            // place was actually picked, and the upload waits for the form's Save.
            if (mapOpen) {
                if (mSearchAddress != null) {
                    mSaveAddress = true;
                }
                closeMap();
            } else if (mValidEmail && mValidFirstName && mValidLastName && mValidPhoneNumber) {
                final User tempUser = new User();
                // The patch starts as phone-verified and only holds fields that differ from the
                // cached user. Unchanged fields stay unset.
                tempUser.setPhoneVerified(true);
                if (!mFirstName.getText().toString().trim().equals(mCurrentUser.getFirstName())) {
                    tempUser.setFirstName(mFirstName.getText().toString().trim());
                }
                if (!mPhoneNumber.getText().toString().trim().equals(mCurrentUser.getPhoneNumber())) {
                    tempUser.setPhoneNumber(mPhoneNumber.getText().toString().trim());
                    // A new phone number is marked unverified, which routes the user to
                    // verification after the update.
                    tempUser.setPhoneVerified(false);
                }
                if (!mLastName.getText().toString().trim().equals(mCurrentUser.getLastName())) {
                    tempUser.setLastName(mLastName.getText().toString().trim());
                }
                if (!mEmail.getText().toString().trim().equals(mCurrentUser.getEmail())) {
                    tempUser.setEmail(mEmail.getText().toString().trim());
                }
                if ("password".equals(mCurrentUser.getType())) {
                    // First check: a typed new password must equal the confirmation, or the save
                    // stops.
                    if (mNewPassword != null && !mNewPassword.equals(mNewPasswordCheck)) {
                        showMessage(getString("password_not_same"));
                        return;
                    }
                }
                if ("password".equals(mCurrentUser.getType())) {
                    // Second check: both fields are equal here. If they are non-empty but
                    // mValidPassword is still false, the length is under 6. For example "abc" in
                    // both fields reaches this point and shows password_too_short.
                    if (mNewPassword != null && !mNewPassword.isEmpty() && !mNewPasswordCheck.isEmpty()) {
                        if (!mValidPassword) {
                            showMessage(getString("password_too_short"));
                            return;
                        }
                    }
                }
                if ("password".equals(mCurrentUser.getType())) {
                    // Only a valid non-empty new password is sent; leaving both fields empty keeps
                    // the current password.
                    if (mNewPassword != null && !mNewPassword.isEmpty()) {
                        if (mValidPassword) {
                            tempUser.setPassword(mNewPassword);
                        }
                    }
                }
                if (mSaveAddress) {
                    showLoader("loading");
                    // With no stored address or one without an id, the picked address is created;
                    // otherwise the existing record is patched with the picked values.
                    if (mAddress == null || mAddress.getId() == null) {
                        Backend.getDefault().post("addresses", mSearchAddress, new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                hideLoader("loading");
                                final APIError apiError = Utils.fromJson(e.getMessage(), APIError.class);
                                BackgroundExecutor.executeOnMainThread(() -> {
                                    if (apiError == null || showError(apiError) == null) showError(e);
                                });
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                final String body = response.body().string();
                                BackgroundExecutor.executeOnMainThread(() -> {
                                    // The saved address replaces mAddress, and its id goes into
                                    // the user patch, so the address request always completes
                                    // before the user update starts.
                                    mAddress = Utils.fromJson(body, Address.class);
                                    tempUser.setAddressId(mAddress.getId());
                                    updateUser(tempUser);
                                });
                            }
                        });
                    } else {
                        Backend.getDefault().patch("addresses", mSearchAddress, mAddress.getId(), new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                hideLoader("loading");
                                final APIError apiError = Utils.fromJson(e.getMessage(), APIError.class);
                                BackgroundExecutor.executeOnMainThread(() -> {
                                    if (apiError == null || showError(apiError) == null) showError(e);
                                });
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                final String body = response.body().string();
                                BackgroundExecutor.executeOnMainThread(() -> {
                                    mAddress = Utils.fromJson(body, Address.class);
                                    tempUser.setAddressId(mAddress.getId());
                                    updateUser(tempUser);
                                });
                            }
                        });
                    }
                } else {
                    updateUser(tempUser);
                }
            } else {
                // Checked in order email, name, phone, so only the first failing field is
                // reported.
                if (!mValidEmail) {
                    showMessage(getString("error_invalid_email"));
                } else if (!mValidFirstName || !mValidLastName) {
                    showMessage(getString("error_invalid_name"));
                } else if (!mValidPhoneNumber) {
                    showMessage(getString("error_invalid_phonenumber"));
                } else {
                    showMessage("something is invalid");
                }
            }
        });

        mFirstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A name counts as valid with at least 2 characters after trimming; the same rule
                // applies to the last name.
                mValidFirstName = editable.toString().trim().length() >= 2;
            }
        });

        mLastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                mValidLastName = editable.toString().trim().length() >= 2;
            }
        });

        mEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Validity follows Android's built-in email pattern on the trimmed text.
                mValidEmail = Patterns.EMAIL_ADDRESS.matcher(editable.toString().trim()).matches();
            }
        });


        // The formatting watcher's callbacks are all overridden without calling super, so this
        // watcher only runs the validity check.
        mPhoneNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // This looser check runs on every change, including setText from formatNumber. It
                // therefore replaces the flag formatNumber set with a check of the new text.
                mValidPhoneNumber = PhoneNumberUtils.isGlobalPhoneNumber(editable.toString().trim());
            }
        });

        mPhoneNumber.setOnFocusChangeListener((view, hasFocus) -> {
            // Reformats when the field loses focus. The activity and field checks skip this while
            // the screen is closing or the views are cleared.
            if (!hasFocus) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    if (mPhoneNumber != null) {
                        mPhoneNumber.setText(formatNumber(mPhoneNumber.getText().toString().trim()));
                    }
                }
            }
        });

        mFlag = mRootView.findViewById(R.id.phone_flag);

        // The flag shown matches the phone region; the fallback uses the saved region preference
        // or the default country.
        if (!Utils.isNull(mCountry)) {
            Picasso.with(getActivity()).load(mFlagAdapter.getResId(mCountry, "drawable")).into(mFlag);
        } else {
            Picasso.with(getActivity()).load(mFlagAdapter.getResId(Application.getPrefString(R.string.phone_country, getString(R.string.default_country)), "drawable")).into(mFlag);
        }

        mFlag.setOnClickListener((view) -> {
            new AlertDialog.Builder(getActivity()).setAdapter(mFlagAdapter, (dialogInterface, i) -> {
                Picasso.with(getActivity()).load(mFlagAdapter.getResId(mFlagAdapter.getItem(i), "drawable")).into(mFlag);
                // Picking a flag changes both the in-memory region and the saved preference, so
                // later parsing uses the new country.
                Application.setPrefString(R.string.phone_country, mCountry = mFlagAdapter.getItem(i));

                // A non-empty number is reparsed right away against the newly chosen region.
                if (!mPhoneNumber.getText().toString().trim().isEmpty()) {
                    mPhoneNumber.setText(formatNumber(mPhoneNumber.getText().toString().trim()));
                }
            }).show();
        });


        // Hides the typed characters while keeping the default typeface; the confirmation field is
        // set up the same way.
        mPassword.setTransformationMethod(new PasswordTransformationMethod());
        mPassword.setTypeface(Typeface.DEFAULT);
        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                mNewPassword = editable.toString().trim();
                // Each password watcher compares its own text with the other field's last value,
                // so mValidPassword is correct whichever field is edited last.
                mValidPassword = editable.toString().trim().length() >= 6 && editable.toString().trim().equals(mNewPasswordCheck);
            }
        });

        mPasswordCheck.setTransformationMethod(new PasswordTransformationMethod());
        mPasswordCheck.setTypeface(Typeface.DEFAULT);
        mPasswordCheck.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                mNewPasswordCheck = editable.toString().trim();
                mValidPassword = editable.toString().trim().length() >= 6 && editable.toString().trim().equals(mNewPassword);
            }
        });

        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the autocomplete adapter from the event bus when the fragment is destroyed.
        EventBus.getDefault().unregister(mAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        /*Clear references to objects which have as little to do with the lifecycle of this class*/
        mRootView = null;
        mMapContainer = null;
        mNAWContainer = null;
        mMenuToolbar = null;
        mFirstName = null;
        mLastName = null;
        mPhoneNumber = null;
        mEmail = null;
        mAddress = null;
    }

    @Subscribe
    public void onEvent(SearchClearFocusEvent event) {
        mAddressText.clearFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mAddressText.getWindowToken(), 0);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEventMainThread(OrderAddressEvent event) {
        if (event.mAddress != null) {
            mSearchAddress = new Address(event.mAddress.getLatitude(), event.mAddress.getLongitude(), event.mAddress.getLocality(), event.mAddress.getPostalCode(), event.mAddress.getAddressLine(0), event.mAddress.getCountryCode());
            mAddressText.setText(mSearchAddress.getAddressLine());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Events are only received between onResume and onPause; the isRegistered checks keep
        // repeated calls from registering or unregistering twice.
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
    }
}
