/*
 * Collects first name, last name, phone number and email for a user who arrived through a Facebook
 * or Google sign-in, or who already has a stored profile, sends them to the backend, then hands
 * over to the phone-validation screen. onCreate loads the stored user and picks a phone region
 * from the SIM, onCreateView wires the input watchers and the submit button, and onActivityCreated
 * pre-fills the fields from the arguments or from the stored user. Four boolean flags, kept up to
 * date by the watchers and by formatNumber, gate the submit together with the terms checkbox. A
 * stored user is updated with a PATCH. Otherwise the matching social registration call is made,
 * its result is stored, the user is logged in with the same provider and the screen is replaced
 * through a sticky EventBus navigation event.
 */
package com.peldafen.passenger.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

import com.google.gson.JsonObject;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.snappydb.SnappydbException;
import com.squareup.picasso.Picasso;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.adapters.FlagAdapter;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.views.MenuToolbar;

import java.io.IOException;

import okhttp3.Callback;

import org.greenrobot.eventbus.EventBus;

import androidx.core.content.ContextCompat;

public class ValidateFBFragment extends BaseFragment {

    private String TAG = "validateFB";
    private ViewGroup mRootView;
    private MenuToolbar mMenuToolbar;
    private AppCompatEditText mFirstName;
    private AppCompatEditText mLastName;
    private AppCompatEditText mPhoneNumber;
    private AppCompatEditText mEmail;
    private AppCompatEditText refererCode;
    private Button mButton;
    /**
     * Validity flags, one per field; all four plus the terms checkbox must be true before submit
     * sends anything. The name and email flags are set by their TextWatchers, the phone flag only
     * by formatNumber.
     */
    private boolean mValidFirstName;
    private boolean mValidLastName;
    private boolean mValidPhoneNumber;
    private boolean mValidEmail;

    private String[] mPermissions = {Manifest.permission.READ_PHONE_NUMBERS};
    private ImageView mFlag;
    private FlagAdapter mAdapter;
    /**
     * Upper-case ISO region code, used both to choose the flag drawable and as the default region
     * when parsing phone numbers; it is saved to preferences after a successful submit.
     */
    private String mCountry;
    private CheckBox mTermsCheckbox;
    private ViewGroup mFacebook;
    private ViewGroup mGoogle;
    /**
     * User loaded from the local SnappyDB store in onCreate; when non-null, submit patches this
     * user instead of registering a new one, and onActivityCreated uses it to pre-fill the form
     * when there are no arguments.
     */
    private User currentUser;
    private ViewGroup mTermsContainer;

    public static ValidateFBFragment getInstance() {
        return new ValidateFBFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // The lookup key is the current-user id from shared preferences; if the read throws,
            // the exception is only printed and currentUser stays null, which sends submit down
            // the registration path.
            if (Application.snappyDB.get(Application.getPrefString(R.string.shared_pref_current_user_id, null), User.class) != null)
                currentUser = Application.snappyDB.get(Application.getPrefString(R.string.shared_pref_current_user_id, null), User.class);
        } catch (SnappydbException e) {
            e.printStackTrace();
        }

        mAdapter = new FlagAdapter(getActivity(), getActivity().getResources().getStringArray(R.array.countries));

        // The SIM's country code seeds the phone region, so a SIM reporting "nl" gives "NL"; when
        // Utils.isNull rejects the value, the default_country string is used instead.
        TelephonyManager manager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        mCountry = manager.getSimCountryIso().toUpperCase();
        if (Utils.isNull(mCountry)) {
            mCountry = getString(R.string.default_country);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The registration layout is reused here with its password field hidden, so no password is
        // collected on this screen.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_register, container, false);
        View pwField= mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.register_password);
        pwField.setVisibility(View.GONE);
        mMenuToolbar = mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.menu_toolbar);
        mFacebook = mRootView.findViewById(R.id.register_facebook);
        mGoogle = mRootView.findViewById(R.id.register_google);
        refererCode = mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.referral_code);

        mFlag = mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.register_phone_flag);
        // The flag image is found by resource name using the lower-cased region code, so "NL"
        // loads the drawable named "nl".
        Picasso.with(getActivity()).load(getActivity().getResources().getIdentifier(mCountry.toLowerCase(), "drawable", getActivity().getPackageName())).into(mFlag);
        mFlag.setOnClickListener(v -> {
            // Picking a country swaps the flag, changes mCountry, and re-runs formatNumber on any
            // typed number so the validity flag and text colour reflect the new region.
            new android.app.AlertDialog.Builder(getActivity()).setAdapter(mAdapter, (dialog, which) -> {
                Picasso.with(getActivity()).load(mAdapter.getResId(mAdapter.getItem(which), "drawable")).into(mFlag);
                mCountry = mAdapter.getItem(which);
                if (!mPhoneNumber.getText().toString().trim().isEmpty())
                    mPhoneNumber.setText(formatNumber(mPhoneNumber.getText().toString().trim()));
            }).show();
        });

        mFirstName = mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.register_firstname);
        mFirstName.setHint(getString("first_name_empty"));
        mFirstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The flag is reset first so that shortening the text below two trimmed characters
                // clears it; " A " trims to one character and stays invalid, while "Al" passes.
                mValidFirstName = false;
                if (s.toString().trim().length() >= 2)
                    mValidFirstName = true;
            }
        });

        mLastName = mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.register_lastname);
        mLastName.setHint(getString("last_name_empty"));
        mLastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same two-character rule as the first name, with the same reset before each
                // check.
                mValidLastName = false;
                if (s.toString().trim().length() >= 2)
                    mValidLastName = true;
            }
        });

        mPhoneNumber = mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.register_phone_number);
        mPhoneNumber.setHint(getString("gsm_number"));
        mPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the field restores the default text colour that formatNumber may have
                // turned red; the validity flag is left as it was until formatNumber runs again.
                if (s.length() == 0)
                    mPhoneNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_default));
            }
        });
        // The number is normalised when the field loses focus. The activity and null checks cover
        // focus changes that arrive while the screen is finishing or after onDestroyView has
        // cleared the field.
        mPhoneNumber.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                if (getActivity() == null || getActivity().isFinishing())
                    return;
                if (mPhoneNumber != null)
                    mPhoneNumber.setText(formatNumber(mPhoneNumber.getText().toString().trim()));
            }
        });

        mEmail = mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.register_email);
        mEmail.setHint(getString("email_empty"));
        mEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Uses the platform email pattern on the trimmed text; the flag is cleared before
                // each check so an edit that breaks the address makes it invalid again.
                mValidEmail = false;
                String correctedEmail = s.toString().trim();
                if (Patterns.EMAIL_ADDRESS.matcher(correctedEmail).matches())
                    mValidEmail = true;
            }
        });

        // Hide referral code
        refererCode.setVisibility(View.GONE);
        mTermsCheckbox = mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.terms_checkbox);

        mTermsContainer = mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.terms_container);
        // Tapping anywhere in the terms row toggles the checkbox, so the whole row acts as its
        // touch target.
        mTermsContainer.setOnClickListener(v -> {
            mTermsCheckbox.setChecked(!mTermsCheckbox.isChecked());
        });

        ((TextView) mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.terms_condition_text)).setMovementMethod(LinkMovementMethod.getInstance());
        // The terms text is an HTML template whose {{terms}} and {{privacy}} placeholders are
        // replaced by the link strings; the movement method set just above makes those links
        // clickable.
        String registerTermsCondition = getString("register_checkbox_html").replace("{{terms}}", getString("terms_link")).replace("{{privacy}}", getString("privacy_link"));

        // The fromHtml overload that takes flags exists only from API 24, so older devices use the
        // single-argument form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            ((TextView) mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.terms_condition_text)).setText(Html.fromHtml(registerTermsCondition, Html.FROM_HTML_MODE_LEGACY));
        } else {
            ((TextView) mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.terms_condition_text)).setText(Html.fromHtml(registerTermsCondition));
        }
        mButton = mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.register_continue);
        mButton.setText(getString("button_validate_number"));
        // Submit reformats the phone number first, because formatNumber is what sets
        // mValidPhoneNumber, then checks all flags and the checkbox; on success it either patches
        // the stored user or registers through the provider named in the arguments.
        mButton.setOnClickListener(v -> {
            // referrer stays null when the hidden referral field is empty, so an empty string is
            // never sent as a referral code.
            String referrer = null;
            if (!refererCode.getText().toString().isEmpty()) {
                referrer = refererCode.getText().toString();
            }
            mPhoneNumber.setText(formatNumber(mPhoneNumber.getText().toString().trim()));
            if (mValidPhoneNumber && mValidEmail && mValidFirstName && mValidLastName && mTermsCheckbox.isChecked()) {
                // This bundle carries verify-only=false and the E.164 number; registerCallback
                // captures it and later adds the logged-in user before navigating.
                Bundle bundle = new Bundle();
                String phoneNumber = mPhoneNumber.getText().toString().trim();

                bundle.putBoolean(getString(R.string.bundle_phone_verify_only), false);
                bundle.putString(getString(R.string.bundle_phone_number), phoneNumber);
                // This User is the body of the PATCH for an existing user; the registration calls
                // take the field values directly instead.
                User user = new User();
                user.setFirstName(mFirstName.getText().toString().trim());
                user.setLastName(mLastName.getText().toString().trim());
                user.setPhoneNumber(phoneNumber);
                user.setEmail(mEmail.getText().toString().trim());
                user.setReferrerCode(referrer);

                // OkHttp runs these callbacks off the main thread, which is why the UI work in
                // onFailure is posted through BackgroundExecutor.executeOnMainThread.
                okhttp3.Callback registerCallback = new Callback() {
                    @Override
                    public void onFailure(okhttp3.Call call, IOException e) {
                        // The exception message is parsed as APIError JSON; when that yields null,
                        // the raw exception is shown instead.
                        APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                        BackgroundExecutor.executeOnMainThread(() -> {
                            hideLoader("loading");
                            if (error == null) {
                                showError(e);
                                return;
                            }
                            // Code and message are each shown only when getString returns
                            // something other than the raw text, compared ignoring case; a code
                            // whose lookup comes back unchanged is skipped.
                            if (error.getCode() != null && !error.getCode().equalsIgnoreCase(getString(error.getCode())))
                                showMessage(getString(error.getCode()));
                            if (error.getMessage() != null &&
                                    !error.getMessage().equalsIgnoreCase(getString(error.getMessage()))) {
                                showMessage(getString(error.getMessage()));
                            }

                            // Messages containing "blacklisted" or "Blocked phonenumber" get a
                            // dedicated dialog with the phone_validate_error text; every other
                            // error goes to showError.
                            if (error.getMessage() != null && (error.getMessage().contains("blacklisted") || error.getMessage().contains("Blocked phonenumber"))) {
                                new androidx.appcompat.app.AlertDialog.Builder(getActivity()).setTitle(getString("error_title"))
                                        .setMessage(getString("phone_validate_error")).setNeutralButton(getString("ok"),
                                        (dialogInterface, i) -> {
                                            dialogInterface.dismiss();
                                        }).show();
                            } else {

                                showError(error);
                            }
                        });
                    }

                    @Override
                    public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                        // The response body can be read only once, so it is kept in a local string
                        // before parsing.
                        String body = response.body().string();
                        User loginUser = Utils.fromJson(body, User.class);

                        try {
                            // The registered user is stored under its id and becomes the current
                            // user; a storage failure is printed and the flow still continues to
                            // the login.
                            Application.snappyDB.put(loginUser.getId(), loginUser);
                            Application.setPrefString(R.string.shared_pref_current_user_id, loginUser.getId());
                        } catch (SnappydbException e) {
                            e.printStackTrace();
                        }

                        hideLoader("loading");

                        // Log the registered user in with the account type it registered with
                        Callback loginCallback = new Callback() {
                            @Override
                            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {

                                // The login response carries the user under "user" and the access
                                // token under "id"; both are read from the same parsed JsonObject.
                                String body = response.body().string();
                                JsonObject jsonData = Utils.fromJson(body, JsonObject.class);
                                User model = Utils.fromJson(jsonData.get("user").toString(), User.class);

                                try {
                                    Application.snappyDB.put(model.getId(), model);
                                    Application.setPrefString(R.string.shared_pref_current_user_id, model.getId());
                                } catch (SnappydbException e) {
                                    e.printStackTrace();
                                }

                                // Persists the access token from the login response and the region
                                // the number was formatted with.
                                Application.setPrefString(R.string.property_access_token, jsonData.get("id").getAsString());
                                Application.setPrefString(R.string.phone_country, mCountry);

                                // The navigation bundle now holds verify-only=false, the phone
                                // number and the logged-in user; postSticky keeps the event for a
                                // subscriber that registers after it is posted.
                                bundle.putSerializable(getString(R.string.bundle_model), model);
                                EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, true, bundle));

                                // Get company info
                                Backend.getDefault().get("users", model.getId(), "company", new okhttp3.Callback() {
                                    // Company lookup failures are ignored; navigation has already
                                    // been posted, so the flow does not wait on this request.
                                    @Override
                                    public void onFailure(okhttp3.Call call, IOException e) {
                                    }

                                    @Override
                                    public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                                        // The raw JSON body from users/{id}/company is stored as a
                                        // preference string.
                                        Application.setPrefString(R.string.shared_pref_company, response.body().string());
                                    }
                                });

                            }

                            @Override
                            public void onFailure(okhttp3.Call call, IOException e) {
                                // Falls back to the raw exception when the message is not APIError
                                // JSON or when showError(err) returns null.
                                APIError err = Utils.fromJson(e.getMessage(), APIError.class);
                                BackgroundExecutor.executeOnMainThread(() -> {
                                    if (err == null || showError(err) == null) showError(e);
                                });
                            }
                        };

                        // The provider comes from the registered user's type, compared ignoring
                        // case: "google" logs in with the Google id and token, and any other value
                        // uses the Facebook ones.
                        if ("google".equalsIgnoreCase(loginUser.getType())) {
                            Backend.getDefault().getUserManager().loginGoogle(loginUser.getGoogleId(), loginUser.getGoogleToken(), loginCallback);
                        } else {
                            Backend.getDefault().getUserManager().loginFacebook(loginUser.getFacebookId(), loginUser.getFacebookToken(), loginCallback);
                        }
                    }
                };


                // An existing stored user means the profile is completed with a PATCH to
                // users/{id} rather than a new registration.
                if (currentUser != null) {

                    showLoader("loading");
                    Backend.getDefault().patch("users", user, currentUser.getId(),
                            (new okhttp3.Callback() {
                                @Override
                                public void onFailure(okhttp3.Call call, IOException e) {
                                    APIError err= Utils.fromJson(e.getMessage(), APIError.class);
                                    hideLoader("loading");
                                    BackgroundExecutor.executeOnMainThread(()->{
                                    if(err!=null){
                                        showError(err);
                                    }else{
                                        showError(e);
                            }
                                    });
                                }

                                @Override
                                public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                                    String body = response.body().string();
                                    // The response replaces currentUser and is saved as the
                                    // current user, so a second submit patches the same id.
                                    currentUser = Utils.fromJson(body, User.class);
                                    try {
                                        Application.snappyDB.put(currentUser.getId(), currentUser);
                                        Application.setPrefString(R.string.shared_pref_current_user_id, currentUser.getId());
                                    } catch (SnappydbException e) {
                                        e.printStackTrace();
                                    }
                                    hideLoader("loading");
                                    // This fresh bundle carries only verify-only=false, with no
                                    // phone number or model, and its navigation event passes false
                                    // where the registration path passes true.
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean(getString(R.string.bundle_phone_verify_only), false);
                                    Application.setPrefString(R.string.phone_country, mCountry);
                                    EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, false, bundle));


                                }
                            }));

                } else {
                    // The provider comes from the boolean argument flags, with Facebook checked
                    // first; if neither is set, the click shows no loader and sends nothing. The
                    // email is lower-cased here but not in the patch path.
                    if (getArguments().getBoolean(getString(R.string.bundle_facebook_login))) {

                        showLoader("loading");
                        Backend.getDefault().getUserManager().registerFacebookUser(mFirstName.getText().toString().trim(),
                                mLastName.getText().toString().trim(),
                                mEmail.getText().toString().toLowerCase().trim(),
                                phoneNumber.trim(),
                                getArguments().getString(getString(R.string.bundle_facebook_id)),
                                getArguments().getString(getString(R.string.bundle_facebook_token)),
                                referrer,
                                registerCallback);
                    } else if (getArguments().getBoolean(getString(R.string.bundle_google_login))) {

                        showLoader("loading");
                        Backend.getDefault().getUserManager().registerGoogleUser(mFirstName.getText().toString().trim(),
                                mLastName.getText().toString().trim(),
                                mEmail.getText().toString().toLowerCase().trim(),
                                phoneNumber.trim(),
                                getArguments().getString(getString(R.string.bundle_google_id)),
                                getArguments().getString(getString(R.string.bundle_google_token)),
                                referrer,
                                registerCallback);
                    }
                }
            } else {

                // One message is shown per click, checked in this order: terms, names, phone,
                // email. With terms ticked, valid names and a number rejected for the region, only
                // error_invalid_phonenumber appears here even if the email is also bad, after
                // formatNumber's region message.
                if (!mTermsCheckbox.isChecked()) {
                    showMessage(getString("terms_not_accepted"));
                } else if (!mValidLastName || !mValidFirstName) {
                    showMessage(getString("error_invalid_name"));
                } else if (!mValidPhoneNumber) {
                    showMessage(getString("error_invalid_phonenumber"));
                } else if (!mValidEmail) {
                    showMessage(getString("error_invalid_email"));
                }
            }

        });

        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Only view references are dropped here; mCountry, currentUser and the validity flags keep
        // their values until the fragment itself is destroyed.
        mRootView = null;
        mMenuToolbar = null;
        mFirstName = null;
        mLastName = null;
        mPhoneNumber = null;
        mEmail = null;
        mButton = null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Pre-filling is skipped when the activity is gone or finishing.
        if (getActivity() == null || getActivity().isFinishing())
            return;



         if ("".equals(getString("register_checkbox_html"))) {
            mTermsContainer.setVisibility(View.GONE); //hide row if there is no terms text
            // Pre-checking is needed because submit still requires the checkbox to be ticked when
            // its row is hidden.
            mTermsCheckbox.setChecked(true);
        }

        // Arguments take priority over the stored user: when any are present, the form is filled
        // from them alone, though currentUser still decides the submit path.
        if (getArguments() != null) {

            // setText runs the TextWatchers, so the name and email flags are also recomputed by
            // their own rules; the checks below can only set a flag, never clear one.
            mFirstName.setText(getArguments().getString(getString(R.string.bundle_first_name)));
            if (mFirstName.getText().toString().length() > 2)
                mValidFirstName = true;
            mLastName.setText(getArguments().getString(getString(R.string.bundle_last_name), ""));
            if (mLastName.getText().toString().length() > 2)
                mValidLastName = true;
            mEmail.setText(getArguments().getString(getString(R.string.bundle_email)));
            if (Patterns.EMAIL_ADDRESS.matcher(mEmail.toString().trim()).matches())
                mValidEmail = true;

            // For a Google arrival the Facebook row and register text are hidden and the Google
            // row is restyled as a red label with the user's name; the Facebook branch does the
            // same in blue.
            if (getArguments().getBoolean(getString(R.string.bundle_google_login))) {
                mFacebook.setVisibility(View.GONE);
                mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.register_text).setVisibility(View.GONE);
                TextView googleText = mGoogle.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.register_google_text);
                googleText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.googleplus_icon_red), null, null, null);
                // A missing last-name argument defaults to an empty string, so the label then
                // shows just the first name and a space.
                googleText.setText(getArguments().getString(getString(R.string.bundle_first_name)) + " " + getArguments().getString(getString(R.string.bundle_last_name), ""));
                googleText.setTextColor(ContextCompat.getColor(getActivity(), R.color.red_google));
                mGoogle.setBackground(null);
            } else if (getArguments().getBoolean(getString(R.string.bundle_facebook_login))) {
                mGoogle.setVisibility(View.GONE);
                mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.register_text).setVisibility(View.GONE);
                TextView fbText = mFacebook.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.register_facebook_text);
                fbText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.com_facebook_button_icon), null, null, null);
                fbText.setText(getArguments().getString(getString(R.string.bundle_first_name)) + " " + getArguments().getString(getString(R.string.bundle_last_name), ""));
                fbText.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue_fb));
                mFacebook.setBackground(null);
            }
        }else if(currentUser!=null){
            mFirstName.setText(currentUser.getFname());
            mLastName.setText(currentUser.getLastName());
            mPhoneNumber.setText(currentUser.getPhoneNumber());
            mEmail.setText(currentUser.getEmail());

            // This type match is case-sensitive, and only "google" or "facebook" restyle the rows;
            // any other type leaves both provider rows visible.
            if ("google".equals(currentUser.getType())) {
                mFacebook.setVisibility(View.GONE);
                mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.register_text).setVisibility(View.GONE);
                TextView googleText = mGoogle.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.register_google_text);
                googleText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.googleplus_icon_red), null, null, null);
                googleText.setText(currentUser.getFullName());
                googleText.setTextColor(ContextCompat.getColor(getActivity(), R.color.red_google));
                mGoogle.setBackground(null);

            } else if ("facebook".equals(currentUser.getType())) {

                mGoogle.setVisibility(View.GONE);
                mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.register_text).setVisibility(View.GONE);
                TextView fbText = mFacebook.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.register_facebook_text);
                fbText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.com_facebook_button_icon), null, null, null);
                fbText.setText(currentUser.getFullName());
                fbText.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue_fb));
                mFacebook.setBackground(null);

            }

        }
        // Every path that gets past the finishing check ends here, with the toolbar in back mode
        // showing the back arrow.
        mMenuToolbar.setTitle(getString("title_register"));
        mMenuToolbar.setMode(ToolbarMode.BACK);
        mMenuToolbar.setLogo(R.drawable.back_arrow);

    }

    /**
     * Parses the number with mCountry as the default region; when it is valid for that region, it
     * sets mValidPhoneNumber and returns it in E.164, otherwise it clears the flag, turns the
     * field red and returns the input unchanged. With mCountry "NL", "0612345678" becomes
     * "+31612345678".
     */
    private String formatNumber(String phoneNumber) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber number = phoneUtil.parse(phoneNumber, mCountry);
            // A number written with another country's prefix can parse yet fail this region check,
            // so "+44…" typed with mCountry "NL" is marked invalid and the region message is
            // shown.
            if (phoneUtil.isValidNumberForRegion(number, mCountry)) {
                mValidPhoneNumber = true;
                mPhoneNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_default));
                return phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
            } else {
                mValidPhoneNumber = false;
                mPhoneNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                showMessage(getString("error_invalid_phonenumber_region"));
            }
        } catch (NumberParseException e) {
            mValidPhoneNumber = false;
            mPhoneNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
        }

        // Returning the input unchanged means callers that write the result back with setText
        // leave the user's text as typed.
        return phoneNumber;
    }
}
