/*
 * Runs the entry screen that either restores a saved session or shows the login form. onCreate
 * clears leftover sticky events, asks for translations and starts background fetches for points of
 * interest and payment data. When the sticky EventGotTranslations arrives, the activity checks
 * whether the stored user is blocked and then calls setViews. setViews fetches the user's company,
 * syncs the device language and routes to MainActivity or phone verification, or falls back to
 * LoginFragment. EventBus delivery is tied to onResume/onPause, and a hidden loader doubles as a
 * flag that routing has already finished.
 */
package com.peldafen.passenger;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.google.gson.reflect.TypeToken;
import com.snappydb.SnappydbException;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseActivity;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Company;
import com.peldafen.passenger.data.models.POI;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.CloseAppEvent;
import com.peldafen.passenger.events.EventAdClosed;
import com.peldafen.passenger.events.EventGotTranslations;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.NoNetworkEvent;
import com.peldafen.passenger.fragments.LoginFragment;
import com.peldafen.passenger.fragments.RegisterFragment;
import com.peldafen.passenger.fragments.ValidatePhoneNumberFragment;
import com.peldafen.passenger.managers.NavigationManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;

public class LoginActivity extends BaseActivity {

    private static final String TAG = "LoginActivity";
    /**
     * View handles; mLoader is only assigned inside setViews, so code that runs earlier looks the
     * loader up with findViewById instead.
     */
    private TextView mLogin;
    private TextView mRegister;
    private TextView mSplashText;
    private VideoView mVideoView;
    private ProgressBar mLoader;

    /**
     * Sends the user to the phone-validation fragment in verify-only mode, carrying the stored
     * phone number. The event is posted sticky, so a subscriber that registers afterwards still
     * receives it.
     */
    private void gotoVerifyPhone(User user) {
        Bundle bundle = new Bundle();
        bundle.putString(getString(R.string.bundle_phone_number), user.getPhoneNumber());
        bundle.putBoolean(getString(R.string.bundle_phone_verify_only), true);
        EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, true, bundle));
    }

    /**
     * Makes the given player restart its media each time it reaches the end.
     */
    private static void setPlayerLooping(final MediaPlayer mp) {
        mp.setLooping(true);
    }

    /**
     * Decides the first screen. With a cached user it loads the company, fixes the language and
     * routes onward; otherwise, or if the company request fails, it shows LoginFragment. Every
     * fallback path also registers the NavigationManager on EventBus before the fragment is shown.
     */
    private void setViews() {

        mLoader = findViewById(R.id.loader);
        try {
            // Both checks must pass: a current-user id must be in preferences and a User must be
            // stored under that id in SnappyDB. A SnappydbException thrown by this read goes to
            // the catch below, which also shows the login form.
            if (Application.getPrefString(R.string.shared_pref_current_user_id, null) != null && Application.snappyDB.get(Application.getPrefString(R.string.shared_pref_current_user_id, null), User.class) != null) {
                // Requests the company sub-resource of users/{currentUserId}; every later step of
                // the session restore runs inside this callback.
                Backend.getDefault().get("users", Backend.getDefault().getUserManager().getCurrentUserId(), "company", new Callback() {
                    @Override
                    public void onFailure(final Call call, final IOException e) {
                        // If the company cannot be loaded, the session is dropped; both logout
                        // outcomes end on the login form, so the result of the logout does not
                        // matter.
                        Backend.getDefault().getUserManager().logout(new Callback() {
                            @Override
                            public void onFailure(final Call call, final IOException e) {
                                // OkHttp callbacks run off the main thread, so view and fragment
                                // work is posted to it. Hiding the loader also makes any later
                                // EventGotTranslations handler return early.
                                BackgroundExecutor.executeOnMainThread(() -> {
                                    mLoader.setVisibility(View.GONE);
                                    Application.APP_ON_BACKGROUND = false;
                                    NavigationManager.getinstance(LoginActivity.this).registerEB();
                                    getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.dialog_enter, R.anim.dialog_exit, R.anim.dialog_enter, R.anim.dialog_exit).replace(R.id.container, LoginFragment.getInstance()).commit();
                                });
                            }

                            @Override
                            public void onResponse(final Call call, final Response response) {
                                BackgroundExecutor.executeOnMainThread(() -> {
                                    mLoader.setVisibility(View.GONE);
                                    Application.APP_ON_BACKGROUND = false;
                                    NavigationManager.getinstance(LoginActivity.this).registerEB();
                                    getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.dialog_enter, R.anim.dialog_exit, R.anim.dialog_enter, R.anim.dialog_exit).replace(R.id.container, LoginFragment.getInstance()).commit();
                                });
                            }
                        });
                    }

                    @Override
                    public void onResponse(final Call call, final Response response) throws IOException {
                        // The response body can be read only once. The raw JSON is kept in the
                        // company preference, which the blocked-user dialog reads later to get the
                        // phone number.
                        String json = response.body().string();
                        Company company = Utils.fromJson(json, Company.class);
                        Application.setPrefString(R.string.shared_pref_company, json);
                        DateTime.parse(Application.getPrefString(R.string.shared_pref_last_ad, DateTime.now().toString()));
                        User user = Backend.getDefault().getUserManager().getCurrentUser();
                        // Compares the device language with the user's language without regard to
                        // case. For example, device "en" with user "EN" skips the patch, while
                        // device "fr" with user "EN" sends a patch with "FR".
                        String lang = Locale.getDefault().getLanguage();
                        if (!lang.isEmpty() && !lang.equalsIgnoreCase(user.getLanguage())) {
                            // A fresh User with only the language set serves as the patch body, so
                            // no other field is sent.
                            User currentUser = new User();
                            currentUser.setLanguage(lang.toUpperCase());
                            Backend.getDefault().patch("users", currentUser, user.getId(), new Callback() {
                                @Override
                                public void onFailure(final Call call, final IOException e) {
                                    // Even if the language update fails, routing goes ahead using
                                    // the user already cached locally.
                                    if (user.isPhoneVerified())
                                        gotoMain();
                                    else
                                        gotoVerifyPhone(user);
                                }

                                @Override
                                public void onResponse(final Call call, final Response response) throws IOException {
                                    // The server's copy of the user replaces the cached one before
                                    // routing, so the verification flag comes from the updated
                                    // record.
                                    User user = Utils.fromJson(response.body().string(), User.class);
                                    try {
                                        Application.snappyDB.put(user.getId(), user);
                                    }
                                    catch (SnappydbException e) {
                                        e.printStackTrace();
                                    }
                                    if (user.isPhoneVerified())
                                        gotoMain();
                                    else
                                        gotoVerifyPhone(user);
                                }
                            });
                        }
                        else if (!isFinishing()) {
                            if (user.isPhoneVerified())
                                gotoMain();
                            else
                                gotoVerifyPhone(user);
                        }

                    }
                });
            }
            else {
                // No saved session: the login form is shown without any network call.
                Application.APP_ON_BACKGROUND = false;
                NavigationManager.getinstance(this).registerEB();
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.dialog_enter, R.anim.dialog_exit, R.anim.dialog_enter, R.anim.dialog_exit).replace(R.id.container, LoginFragment.getInstance()).commit();
            }
        }
        catch (SnappydbException e) {
            // A storage read failure is treated like having no saved session.
            e.printStackTrace();
            Application.APP_ON_BACKGROUND = false;
            NavigationManager.getinstance(this).registerEB();
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.dialog_enter, R.anim.dialog_exit, R.anim.dialog_enter, R.anim.dialog_exit).replace(R.id.container, LoginFragment.getInstance()).commit();
        }
    }

    /**
     * Finishes this activity so that pressing back from MainActivity does not return to login.
     */
    public void gotoMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // sign-in results are forwarded to the fragment currently shown
        if (requestCode == LoginFragment.RC_SIGN_IN) {
            // The sign-in result is handed to LoginFragment or RegisterFragment, whichever is in
            // the container. Any other fragment there gets nothing.
            if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment) {
                ((LoginFragment) getSupportFragmentManager().findFragmentById(R.id.container)).onActivityResult(requestCode, resultCode, data);
            }
            else if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof RegisterFragment) {
                ((RegisterFragment) getSupportFragmentManager().findFragmentById(R.id.container)).onActivityResult(requestCode, resultCode, data);
            }
        }
        else {
            // Request codes other than RC_SIGN_IN go through the normal activity handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving phone validation needs confirmation. On OK the user is logged out and the back
        // stack is popped back to entry id 0 inclusive, whether or not the logout succeeds; Cancel
        // only closes the dialog.
        if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof ValidatePhoneNumberFragment) {
            new AlertDialog
                    .Builder(LoginActivity.this)
                    .setMessage(getString("back_validate_warning"))
                    .setTitle(getString("back_validate_title"))
                    .setPositiveButton(getString("ok"),
                       (dialog, which) -> Backend.getDefault().getUserManager().logout(new Callback() {
                           @Override
                           public void onFailure(final Call call, final IOException e) {
                               getSupportFragmentManager().popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                           }

                           @Override
                           public void onResponse(final Call call, final Response response) {
                               getSupportFragmentManager().popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                           }
                       }))
                    .setNegativeButton(getString("cancel"),
                       null)
                    .show();
        }
        else {
            // Other back presses are delegated to the navigation handler through a sticky BACK
            // event.
            EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.BACK));
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mVideoView = findViewById(R.id.video_bg);
        mVideoView.setVisibility(View.GONE);
        // Drops sticky events left over from earlier screens so they are not delivered when this
        // activity registers in onResume.
        EventBus.getDefault().removeAllStickyEvents();
        // Starts the translation load. A failed EventGotTranslations result retries this same
        // call, and a successful one drives routing.
        Utils.getTranslation(this, Backend.getDefault().createClient());
        NavigationManager.getinstance(this);
        // Caches the point-of-interest list under the all_pois key. A "{}" body means there is
        // nothing to store, and failures are ignored.
        Backend.getDefault().get("poi", new Callback() {
            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                String json = response.body().string();
                if ("{}".equals(json))
                    return;
                ArrayList<POI> pois = Utils.fromJson(json, new TypeToken<ArrayList<POI>>() {}.getType());
                try {
                    Application.snappyDB.put(getString(R.string.all_pois),
                                              pois);
                }
                catch (SnappydbException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(final Call call, final IOException e) {

            }
        });
        // Both callbacks are empty, so the outcome of this request does not affect this screen.
        Application.getPaymentMethods(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {

            }

            @Override
            public void onResponse(final Call call, final Response response) {

            }
        });
        //noinspection ConstantConditions
        if (Application.getPrefString(R.string.property_access_token, null) != null)
            Application.getAllPaymentData(new Callback() {
                @Override
                public void onFailure(final Call call, final IOException e) {

                }

                @Override
                public void onResponse(final Call call, final Response response) {

                }
            }, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(CloseAppEvent event) {
        new AlertDialog
                .Builder(this)
                .setMessage(getString("close_app"))
                .setPositiveButton(getString("ok"),
                   (dialog, which) -> {
                       finish();
                       finishAffinity();
                   })
                .setNegativeButton(getString("cancel"),
                   (dialog, which) -> dialog.dismiss())
                .show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Events are received only while the activity is resumed. The isRegistered checks matter
        // because EventBus throws if the same subscriber is registered twice. Sticky events posted
        // while the activity is paused are delivered on the next resume.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Pauses and resumes the background video along with the activity lifecycle.
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (mVideoView != null && !mVideoView.isPlaying()) {
            mVideoView.start();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(EventGotTranslations event) {
        // A hidden loader means setViews has already fallen back to the login form, so the event
        // is discarded instead of routing a second time.
        if (findViewById(R.id.loader).getVisibility() == View.GONE) {
            EventBus.getDefault().removeStickyEvent(event);
            return;
        }
        if (event.isSuccess()) {
            // With a known user id, the server is asked whether the account is blocked before
            // setViews runs. Without an id, setViews runs at once.
            if (Backend.getDefault().getUserManager().getCurrentUserId() != null) {
                Backend
                        .getDefault()
                        .get("users", Backend.getDefault().getUserManager().getCurrentUserId(), new Callback() {
                            @Override
                            public void onFailure(final Call call, final IOException e) {
                                // The error body is parsed from the exception message. A 403 whose
                                // code is USER_BLOCKED shows the blocked dialog; any other parsed
                                // error, or an unparseable one, continues to setViews.
                                APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                                if (error != null) {
                                    if (error.getStatusCode() == 403 && "USER_BLOCKED".equalsIgnoreCase(error.getCode())) {
                                        // Finds a ten-digit phone number in the error text,
                                        // allowing brackets around the first three digits and ".",
                                        // "-" or spaces as separators. For example, "(555)
                                        // 123-4567" and "555.123.4567" both match, and group 0 is
                                        // the whole match.
                                        String regex = "\\(?\\d{3}\\)?[.-]? *\\d{3}[.-]? *[.-]?\\d{4}";
                                        Pattern p = Pattern.compile(regex);
                                        Matcher m = p.matcher(error.getMessage());
                                        String number = null;
                                        try {
                                            if (m.find())
                                                number = m.group(0);
                                        }
                                        catch (IllegalStateException ex) {
                                            //NOOP
                                        }
                                        // The dialog cannot be cancelled by touching outside it,
                                        // and dismissing it in any way finishes the activity.
                                        AlertDialog.Builder builder = new AlertDialog
                                                .Builder(LoginActivity.this)
                                                .setPositiveButton(getString("close"),
                                                   (dialog, which) -> LoginActivity.this.finish())
                                                .setMessage(getString("blocked_user_message"))
                                                .setCancelable(false)
                                                .setOnDismissListener(dialog -> LoginActivity.this.finish());
                                        // The Call button appears only when a number was found.
                                        // Dialing starts from the application context, which needs
                                        // FLAG_ACTIVITY_NEW_TASK.
                                        if (number != null && !number.isEmpty()) {
                                            final String finalNumber = number;
                                            builder.setNegativeButton(getString("call"),
                                                  (dialog, which) -> {
                                                      String uri = "tel:" + finalNumber;
                                                      Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                                                      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                      Application.getSharedInstance().startActivity(intent);
                                                  });
                                        }
                                        // Dialogs must be shown on the UI thread, and this
                                        // callback runs on a network thread.
                                        runOnUiThread(builder::show);
                                    }
                                    else if (event.isSuccess()) {
                                        setViews();
                                    }
                                }
                                else if (event.isSuccess()) {
                                    setViews();
                                }
                            }

                            @Override
                            public void onResponse(final Call call, final Response response) throws IOException {
                                // The fresh user record is cached before the block check, so later
                                // reads see the server's state.
                                User user = Utils.fromJson(response.body().string(), User.class);
                                try {
                                    Application.snappyDB.put(user.getId(), user);
                                }
                                catch (SnappydbException e) {
                                    e.printStackTrace();
                                }
                                if (user.isBlocked())
                                    runOnUiThread(() -> new AlertDialog
                                            .Builder(LoginActivity.this)
                                            .setNegativeButton(getString("call"),
                                               (dialog, which) -> {
                                                   // The company comes from the preference written in
                                                   // setViews. The "{}" default gives a company with no
                                                   // id.
                                                   Company company = Utils.fromJson(Application.getPrefString(R.string.shared_pref_company, "{}"), Company.class);
                                                   if (company.getId() == null)
                                                       finish();
                                                   String uri = "tel:" + company.getPhoneNumber();
                                                   Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                                                   intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                   Application.getSharedInstance().startActivity(intent);
                                               })
                                            .setPositiveButton(getString("close"),
                                               (dialog, which) -> LoginActivity.this.finish())
                                            .setMessage(getString("blocked_user_message"))
                                            .setCancelable(false)
                                            .setOnDismissListener(dialog -> LoginActivity.this.finish()).show());
                                else if (event.isSuccess()) {
                                    setViews();
                                }
                            }
                        });
            }
            else
                setViews();
        }
        else
            BackgroundExecutor.executeOnBackground(() -> Utils.getTranslation(this, Backend.getDefault().createClient()), 30000L);
        // Removing the sticky event stops it from being delivered again the next time the activity
        // registers.
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * Closing an ad leads straight to the main screen, and the event is cleared so it is not
     * handled twice.
     */
    @Subscribe(priority = 0)
    public void onEvent(EventAdClosed event) {
        gotoMain();
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NoNetworkEvent event) {
        // The connection-failure notice is skipped when the activity is closing, since a dialog
        // cannot be shown then.
        if (!isFinishing())
            new AlertDialog
                    .Builder(this)
                    .setMessage(getString("failed_to_connect"))
                    .setPositiveButton(getString("ok"),
                       null)
                    .show();
    }
}
