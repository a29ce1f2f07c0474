/*
 * Builds the registration screen, where a user either signs in with Google or types an email
 * address to continue registering. onCreateView wires the views: focusing the email field hides
 * the social buttons, a text watcher shows the continue button only for a valid address, and that
 * button passes the trimmed email on to RegisterUserFragment. A Google sign-in started with
 * request code 9001 comes back through onActivityResult to handleSignInResult, which calls the
 * backend. A backend reply stores the user and token and asks for confirmation before navigating,
 * while a network failure sends the Google profile on to the validate screen.
 */
package com.peldafen.passenger.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;
import com.google.gson.JsonObject;
import com.snappydb.SnappydbException;
import com.stripe.android.CustomerSession;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.views.MenuToolbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

import com.facebook.CallbackManager;

/**
 * RegisterFragment class
 * description: This class displays the register screen. Here, you can sign in with Google, which
 * either logs the user in or redirects to a new screen where the user completes their details.
 * An email address can also be used to register.
 */
public class RegisterFragment extends BaseFragment {
    /**
     * Created again on each Google button tap from the options built in that tap; the sign-in
     * intent is taken from this same client.
     */
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Static and set in onCreate; used as the context of the navigation event that opens the main
     * activity after a Google login.
     */
    private static Context mContext;
    private CallbackManager  mCallbackManager;
    private ViewGroup mSocialContainer, mRootView, mGoogleButton, mFBButton;
    private MenuToolbar mMenuToolbar;
    private AppCompatEditText mEmail;
    /**
     * When non-null at onActivityCreated, the stored session for this user is wiped and the field
     * is reset to null.
     */
    private User currentUser;
    /**
     * mCountry starts from the default_country resource in onCreate and is saved as the phone
     * country once the Google login dialog is confirmed.
     */
    private String TAG = "RegisterFragment", mCountry;
    private Button mEmailButton;
    /**
     * Holds the last result of the email pattern check, so the back-key handler can restore the
     * continue button without re-validating.
     */
    private boolean mValidEmail;

    public RegisterFragment() {
        // Required empty public constructor
    }

    public static RegisterFragment getInstance() {
        return new RegisterFragment();
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The toolbar setup and the string lookups need a live activity, so nothing runs when it
        // is detached or finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            mMenuToolbar.setTitle(getString("title_register"));
            mMenuToolbar.setLogo(R.drawable.back_arrow);
            mMenuToolbar.setMode(ToolbarMode.BACK);
            // Clears a leftover session before registering: the access token, the Stripe customer
            // session when a key is configured, the cached user in SnappyDB and the current-user
            // preference.
            if (this.currentUser != null) {
                Application.removePref(R.string.property_access_token);
                if (!Utils.isNull(Application.getSharedInstance().getString(R.string.stripe_live_key)) ||
                        !Utils.isNull(Application.getSharedInstance().getString(R.string.stripe_test_key))) {
                    CustomerSession.endCustomerSession();
                }

                // A failed delete is only printed; the current-user preference is still removed
                // afterwards.
                try {
                    Application.snappyDB.del(currentUser.getId());
                } catch (SnappydbException  e) {
                    e.printStackTrace();
                }
                Application.removePref(R.string.shared_pref_current_user_id);
                currentUser = null;
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 9001 matches the request code passed when the Google button starts the sign-in intent;
        // any other result only goes to super.
        if (requestCode == LoginFragment.RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Storing the application context rather than the activity means the static field does not
        // keep the activity alive. This line requires the fragment to be attached.
        mContext = getActivity().getApplicationContext();
        mCountry = getString(R.string.default_country);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_register, container, false);

        mMenuToolbar = mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.menu_toolbar);

        mSocialContainer = mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.social_container);

        // The shared register layout is cut down here to just the email field, with name, phone
        // and password hidden.
        mRootView.findViewById(R.id.name_container).setVisibility(View.GONE);
        mRootView.findViewById(R.id.phone_container).setVisibility(View.GONE);
        mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.register_password).setVisibility(View.GONE);

        // Tapping outside the field clears its focus, which lets the focus listener restore the
        // social buttons, and then hides the keyboard.
        mRootView.setOnClickListener((view) -> {
            mEmail.clearFocus();
            View focusedView = getActivity().getCurrentFocus();
            if (focusedView != null) {
                InputMethodManager inputMethodManager = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }
        });
        ((TextView) mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.register_google_text)).setText(getString("register_google"));
        ((TextView) mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.register_facebook_text)).setText(getString("register_facebook"));
        ((TextView) mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.register_text)).setText(getString("register_email"));
        mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.terms_container).setVisibility(View.GONE);
        mEmail = mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.register_email);
        mEmail.setHint(getString("email_empty"));
        // Focus switches between two modes: while typing, the social container and register text
        // are hidden; on losing focus they come back and the field is deselected.
        mEmail.setOnFocusChangeListener((v, hasFocus) -> {
            // The listener can still fire after onDestroyView has nulled mRootView or while the
            // activity finishes, so it returns before touching views.
            if (getActivity() == null || getActivity().isFinishing() || mRootView == null) {
                return;
            }
            if (hasFocus && mSocialContainer.getVisibility() != View.GONE) {
                mSocialContainer.setVisibility(View.GONE);
                mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.register_text).setVisibility(View.GONE);
            } else if (!hasFocus) {
                mSocialContainer.setVisibility(View.VISIBLE);
                mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.register_text).setVisibility(View.VISIBLE);
                mEmail.setSelected(false);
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
                if (android.util.Patterns.EMAIL_ADDRESS.matcher(editable.toString().trim()).matches()) {
                    mValidEmail = true;
                    mEmailButton.setVisibility(View.VISIBLE);
                } else {
                    mValidEmail = false;
                    mEmailButton.setVisibility(View.GONE);
                }
            }
        });

        // Done clears focus and hides the keyboard. Returning true consumes every editor action,
        // not only Done.
        mEmail.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                mEmail.clearFocus();
                InputMethodManager inputMethodManager = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);
            }
            return true;
        });

        // Back is acted on only at ACTION_UP, so one press triggers one action; the key-down and
        // all other keys return false and pass on.
        mEmail.setOnKeyListener((v, keyCode, event) -> {
            Log.e(TAG, "onKey: " + event);
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                if (KeyEvent.ACTION_UP == event.getAction()) {
                    // A first Back while typing leaves typing mode and restores the social
                    // buttons, showing the continue button again only if mValidEmail is set. A
                    // Back with the social buttons already visible goes to the fragment manager
                    // call below.
                    if (mSocialContainer.getVisibility() != View.VISIBLE) {
                        mEmail.clearFocus();
                        mSocialContainer.setVisibility(View.VISIBLE);
                        mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.register_text).setVisibility(View.VISIBLE);
                        if (!mValidEmail) {
                            mEmailButton.setVisibility(View.GONE);
                        } else {
                            mEmailButton.setVisibility(View.VISIBLE);
                        }
                        return true;
                    } else {
                        getActivity().getSupportFragmentManager().popBackStack();
                        return true;
                    }
                }
            }
            return false;
        });

        // Facebook registration is hidden, leaving only Google and email on this screen.
        mRootView.findViewById(R.id.register_facebook).setVisibility(View.GONE);

        mGoogleButton = mRootView.findViewById(R.id.register_google);
        mGoogleButton.setOnClickListener((view) -> {
            // The ID token requested here is sent to the backend by handleSignInResult together
            // with the account id; PROFILE and email supply the name and address used if the
            // backend call fails.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestScopes(new Scope(Scopes.PROFILE))
                    .requestEmail()
                    .requestIdToken(getString(R.string.google_login_token))
                    .build();

            mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);

            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            // The result returns through onActivityResult under the same code 9001.
            startActivityForResult(signInIntent, LoginFragment.RC_SIGN_IN);
        });

        mEmailButton = mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.register_continue);
        mEmailButton.setText(getString("button_continue"));
        // Stays hidden until the text watcher sees a valid address.
        mEmailButton.setVisibility(View.GONE);
        mEmailButton.setOnClickListener((view) -> {
            Fragment registerUser = RegisterUserFragment.getInstance();
            Bundle bundle = new Bundle();
            // The email is trimmed the same way as during validation, so the address passed on is
            // the one that matched.
            bundle.putString(getString(R.string.bundle_email), mEmail.getText().toString().trim());
            registerUser.setArguments(bundle);
            getActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3))
                    .replace(R.id.container, registerUser).addToBackStack(null).commit();
        });


        return mRootView;
    }

    private void onFacebookClick(View view) {
        List<String> permissionNeeds = new ArrayList<>();
        permissionNeeds.add("public_profile");
        permissionNeeds.add("email");
        LoginManager.getInstance().logInWithReadPermissions(this, permissionNeeds);
    }

    /**
     * Only a successful sign-in is handled; a failed or cancelled one is logged and nothing else
     * happens. The loader shown here is hidden in both backend callbacks.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(TAG, "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            showLoader("loading");

            Backend.getDefault().getUserManager().loginGoogle(result.getSignInAccount().getId(), result.getSignInAccount()
                    .getIdToken(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A network failure is treated as a new registration: the Google profile fills
                    // a bundle flagged as a Google login, and the validate screen is opened.
                    hideLoader("loading");
                    String name = result.getSignInAccount().getDisplayName(); //get displayname
                    // The display name is split on single spaces; a one-word name gives only a
                    // first name.
                    String[] names = name.split(" ");

                    Bundle bundle = new Bundle();
                    bundle.putString(getString(R.string.bundle_first_name), names[0]);

                    // Each loop pass overwrites the same key, so the last word wins: "Anna Maria
                    // de Vries" gives first name "Anna" and last name "Vries", and the middle
                    // words are dropped.
                    if (names.length > 2)
                        for (int i = 2; i <= names.length; i++){
                            bundle.putString(getString(R.string.bundle_last_name), names[i - 1]);
                        }
                    else if (names.length == 2) {
                        bundle.putString(getString(R.string.bundle_last_name), names[1]);
                    }

                    bundle.putString(getString(R.string.bundle_email), result.getSignInAccount().getEmail());
                    bundle.putString(getString(R.string.bundle_google_id), result.getSignInAccount().getId());
                    bundle.putString(getString(R.string.bundle_google_token), result.getSignInAccount().getIdToken());
                    bundle.putBoolean(getString(R.string.bundle_google_login), true);

                    // Posted sticky, so a subscriber that registers after posting still receives
                    // the navigation.
                    EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_fragment, R.id.container,
                            animlist, true, bundle));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read as a JSON object whose "user" member is the user and whose
                    // "id" member becomes the stored access token.
                    JsonObject jsonObject = Utils.fromJson(response.body().string(), JsonObject.class);
                    User user = Utils.fromJson(jsonObject.get("user").toString(), User.class);
                    //save user to the local database and shared preferences
                    try {
                        // Caches the user under its id and marks it current; a write failure is
                        // only printed, and the token is still saved below.
                        Application.snappyDB.put(user.getId(), user);
                        Application.setPrefString(R.string.shared_pref_current_user_id, user.getId());
                    } catch (SnappydbException  e) {
                        e.printStackTrace();
                    }

                    Application.setPrefString(R.string.property_access_token, jsonObject.get("id").getAsString());

                    hideLoader("loading");

                    Log.e(TAG, "onSuccess: backend login ");
                    // The company is fetched separately; a failure is ignored, and a reply body is
                    // stored as raw text in shared_pref_company.
                    Backend.getDefault().get("users", user.getId(), "company", new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {

                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            Application.setPrefString(R.string.shared_pref_company, response.body().string());
                        }
                    });

                    // tell the user the account already exists, then continue once confirmed
                    BackgroundExecutor.executeOnMainThread(()-> new AlertDialog.Builder(getActivity())
                            .setTitle(getString("dialog_account_exists_already_title"))
                            .setMessage(getString("dialog_account_exists_already"))
                            .setNeutralButton("ok", (dialog, which) -> {
                                // The dialog is built through executeOnMainThread because OkHttp
                                // delivers callbacks off the main thread. After ok, a
                                // phone-verified user opens the main activity; otherwise the
                                // validate-phone screen opens in verify-only mode with the stored
                                // number.
                                if (user.isPhoneVerified()) {
                                    EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, mContext));
                                } else {
                                    Bundle bundle = new Bundle();
                                    bundle.putString(getString(R.string.bundle_phone_number), user.getPhoneNumber());
                                    bundle.putBoolean(getString(R.string.bundle_phone_verify_only), true);
                                    EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container,
                                            animlist, true, bundle));
                                }
                                // Runs in both branches, after the navigation event has been
                                // posted.
                                Application.setPrefString(R.string.phone_country, mCountry);
                            }).show());
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops view references so the destroyed hierarchy is not retained; the focus listener
        // checks mRootView and returns early once it is null.
        mRootView = null;
        mMenuToolbar = null;
        mEmail = null;
        mFBButton = null;
        mEmailButton = null;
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
