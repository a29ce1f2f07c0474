/*
 * Signs a passenger in with email and password and routes them according to the login response.
 * onCreateView builds the form, shows the login button only while the password field has text, and
 * wires the button to the user manager's loginEmail call and the forgot-password link to its own
 * screen. On success the user is cached in snappyDB, the token and current user id go to
 * preferences, the company is fetched in the background, and the user moves on to the main
 * activity or to phone validation, after an optional language patch; a blocked user gets
 * closeAppBlocked instead. Failures are mapped by status code to dialogs or to the validation
 * screen, and navigation is requested by posting sticky NavigationEvents on EventBus.
 */
package com.peldafen.passenger.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

import com.google.gson.JsonObject;
import com.snappydb.SnappydbException;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseActivity;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Company;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.views.MenuToolbar;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class LoginEmailFragment extends BaseFragment {
    public static final int RC_SIGN_IN = 9001;

    private static final String TAG = "LoginFragment";

    private Button mButton;
    private AppCompatEditText mPassword;
    private AppCompatEditText mEmail;
    private ViewGroup mRootView;
    private MenuToolbar mMenuToolbar;
    private TextView mEmailText;
    private TextView mForgotPassword;

    /**
     * Application context taken in onCreateView; it is the context passed to the main-activity
     * NavigationEvent posts made inside the login callbacks.
     */
    private static Context mContext;

    public static LoginEmailFragment getInstance() {
        return new LoginEmailFragment();
    }

    /**
     * Shows a non-cancelable dialog for a blocked user. The negative button dials the company
     * phone number read from the cached company JSON in preferences; the positive button and any
     * dismissal both finish the host activity. It builds UI, so the login callback posts it to the
     * main thread before calling it.
     */
    public void closeAppBlocked() {
        new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                .setNegativeButton(getString("call"), (dialogInterface, i) -> {
                    Company company = Utils.<Company>fromJson(Application.getPrefString(R.string.shared_pref_company, ""), Company.class);
                    // When the company can't be read (fromJson gives null), the URI is a bare
                    // "tel:", so the dialer opens with no number filled in.
                    String uri = "tel:" + (company != null ? company.getPhoneNumber() : "");
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                    // The intent is started from the application context rather than an activity,
                    // and Android requires FLAG_ACTIVITY_NEW_TASK for that.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Application.getSharedInstance().startActivity(intent);
                })
                .setPositiveButton(getString("close"), (dialogInterface, i) -> {
                    getActivity().finish();
                })
                .setMessage(getString("blocked_user_message"))
                .setCancelable(false)
                .setOnDismissListener((dialogInterf)-> {
                    getActivity().finish();
                })
                .show();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Toolbar setup is skipped when no activity is attached or it is already finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            mMenuToolbar.setTitle(getString("title_login"));
            mMenuToolbar.setMode(ToolbarMode.BACK);
            mMenuToolbar.setLogo(R.drawable.back_arrow);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    // Inflate the fragment view and return it
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_login, container, false);
        // The toolbar id is resolved through the com.peldafen.passenger.vanTeeffelen R class, not
        // this package's R.
        mMenuToolbar = mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.menu_toolbar);
        mEmailText = mRootView.findViewById(R.id.login_email_text);
        mEmailText.setText(getString("login_email"));

        // Hide buttons
        mContext = getActivity().getApplicationContext();

        // The shared login layout also holds Facebook and Google sign-in views; both are hidden
        // here, leaving only email and password.
        mRootView.findViewById(R.id.login_facebook).setVisibility(View.GONE);
        mRootView.findViewById(R.id.login_google).setVisibility(View.GONE);

        mEmail = mRootView.findViewById(R.id.login_email);
        mEmail.setHint(getString("login_email_hint"));
        mPassword = mRootView.findViewById(R.id.login_email_password);
        mPassword.setHint(getString("login_password_hint"));
        // The watcher reads mButton, which is assigned a few lines later; this works because
        // afterTextChanged only fires on later edits.
        mPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing one character shows the button; deleting back to zero length hides it
                // again.
                if (s.length() > 0) {
                    mButton.setVisibility(View.VISIBLE);
                } else {
                    mButton.setVisibility(View.GONE);
                }
            }
        });



        mButton = mRootView.findViewById(R.id.login_email_button);
        mButton.setText(getString("button_login"));
        mButton.setOnClickListener((view) -> {

            // Matched by hideLoader("loading") in the failure path and in the non-blocked success
            // path.
            showLoader("loading");
            // Email and password are sent as typed, without trimming, while the email put into
            // bundles elsewhere is trimmed.
            Backend.getDefault().getUserManager().loginEmail(mEmail.getText().toString(), mPassword.getText().toString(), new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    // The IOException message is parsed as an APIError JSON body; when it doesn't
                    // parse, error is null and the else branch chooses between a no-connection and
                    // a generic failure dialog.
                    final APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                    // OkHttp delivers callbacks on a background thread, so the dialogs and
                    // navigation are posted to the main thread.
                    BackgroundExecutor.executeOnMainThread(() -> {
                        hideLoader("loading");
                        if (error != null) {
                            Log.d(TAG, "onError: " + error.getName());
                            // 401 and 404 show the same failed-login dialog, so a wrong password
                            // and an unknown account look alike to the user.
                            if (error.getStatusCode() != null &&
                                    (error.getStatusCode() == 401 ||
                                    error.getStatusCode() == 404)) {
                                new AlertDialog.Builder(getActivity())
                                        .setMessage(getString("failed_login"))
                                        .setPositiveButton(getString("ok"), null).show();
                            } else if (error.getStatusCode() != null && error.getStatusCode() == 403) {
                                // A 403 sends the trimmed email to the phone-validation fragment;
                                // any other status code only logs the error name after the loader
                                // is hidden.
                                Bundle bundle = new Bundle();
                                bundle.putString(getString(R.string.bundle_email), mEmail.getText().toString().trim());
                                // Show verify fragment
                                EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT,R.string.nav_validate_phone_fragment,R.id.container, animlist,true,bundle));
                            }
                        } else {
                            // Check NetworkConnectivity
                            if (getActivity() != null && !((BaseActivity) getActivity()).isOnline()) {
                                new AlertDialog.Builder(getActivity())
                                        .setMessage(getString("error_no_connection"))
                                        .setNeutralButton(getString("ok"), null).show();
                            } else {
                                new AlertDialog.Builder(getActivity())
                                        .setMessage(getString("failed_login_unknown_error"))
                                        .setPositiveButton(getString("ok"), null).show();
                            }
                        }
                    });
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    // The body is read once into a string; the JSON must hold a "user" object and
                    // an "id" field, which is stored as the access token.
                    JsonObject jsonResponse = Utils.fromJson(response.body().string(), JsonObject.class);
                    final User user = Utils.fromJson(jsonResponse.get("user").toString(), User.class);

                    // A SnappyDB failure is only printed; the access token below is still saved
                    // and login continues.
                    try {
                        Application.snappyDB.put(user.getId(), user);
                        // The current-user id is stored only if the cache write succeeds, since
                        // both sit in the same try.
                        Application.setPrefString(R.string.shared_pref_current_user_id, user.getId());
                    } catch (SnappydbException e) {
                        e.printStackTrace();
                    }
                    Application.setPrefString(R.string.property_access_token, jsonResponse.get("id").getAsString());

                    // The company fetch runs alongside the rest: its body is written to
                    // shared_pref_company whenever it arrives, and failures are ignored.
                    // closeAppBlocked reads that preference, so it sees whatever is stored at the
                    // moment it runs.
                    Backend.getDefault().get("users", user.getId(), "company", new Callback() {
                        @Override
                        public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        }

                        @Override
                        public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                            Application.setPrefString(R.string.shared_pref_company, response.body().string());
                        }
                    });

                    // The blocked check happens after the user, token and company request have
                    // already been handled.
                    if (!user.isBlocked()) {
                        Log.d(TAG, "onSuccess: backend login ");
                         hideLoader("loading");

                        // Update user language if needed
                        String currentLang = Locale.getDefault().getLanguage();
                        // E.g. device "nl" against profile "NL" matches ignoring case, so no patch
                        // is sent; device "de" against "NL" patches the language to "DE".
                        if (!currentLang.isEmpty() && !currentLang.equalsIgnoreCase(user.getLanguage())) {
                            User u = new User();
                            u.setLanguage(currentLang.toUpperCase());
                            // The patch targets the user manager's current user id rather than
                            // user.getId(), and only the language field is set on the sent User.
                            Backend.getDefault().patch("users", u, Backend.getDefault().getUserManager().getCurrentUserId(), new Callback() {
                                // the profile keeps its old language: go on as without the update
                                @Override
                                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                                    if (user.isPhoneVerified()) {
                                        EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, mContext));
                                    } else {
                                        Bundle bundle = new Bundle();
                                        bundle.putString(getString(R.string.bundle_phone_number), user.getPhoneNumber());
                                        bundle.putBoolean(getString(R.string.bundle_phone_verify_only), true);
                                        EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, true, bundle));
                                    }
                                }

                                @Override
                                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                                    // The patched user replaces the cached copy, and its
                                    // phone-verified flag decides where to go next.
                                    User userRes = Utils.fromJson(response.body().string(), User.class);

                                    try {
                                        Application.snappyDB.put(userRes.getId(), userRes);
                                    } catch (SnappydbException e) {
                                        e.printStackTrace();
                                    }
                                    if (userRes.isPhoneVerified()) {
                                        EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, mContext));
                                    } else {
                                        Bundle bundle = new Bundle();
                                        bundle.putString(getString(R.string.bundle_phone_number), userRes.getPhoneNumber());
                                        bundle.putBoolean(getString(R.string.bundle_phone_verify_only), true);
                                        EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, true, bundle));
                                    }
                                }
                            });
                        } else {

                            // Same routing as both patch callbacks: a verified phone leads to the
                            // main activity, otherwise to phone validation in verify-only mode
                            // with the user's phone number.
                            if (user.isPhoneVerified()) {
                                EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, mContext));
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putString(getString(R.string.bundle_phone_number), user.getPhoneNumber());
                                bundle.putBoolean(getString(R.string.bundle_phone_verify_only), true);
                                EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, true, bundle));
                            }
                        }
                    } else {
                        // Blocked users get the dialog on the main thread; closing it finishes the
                        // activity.
                        BackgroundExecutor.executeOnMainThread(() -> closeAppBlocked());
                    }
                }
            });
        });

        mForgotPassword = mRootView.findViewById(R.id.login_forgot_password);
        mForgotPassword.setText(getString("login_forgot_password"));
        // Passes the trimmed email, which may be empty, and the phone-verify-only flag to the
        // forgot-password fragment.
        mForgotPassword.setOnClickListener((view -> {
            Bundle bundle = new Bundle();
            bundle.putString(getString(R.string.bundle_email), mEmail.getText().toString().trim());
            bundle.putBoolean(getString(R.string.bundle_phone_verify_only), true);

            EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT,R.string.nav_forgot_password_fragment,R.id.container, animlist,true, bundle));
        }));

        return mRootView;
    }

    /**
     * These lifecycle overrides only call the superclass.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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
