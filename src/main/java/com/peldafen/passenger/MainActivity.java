/*
 * Hosts the passenger app's navigation drawer and the fragment container that every screen is
 * swapped into. In onCreate the drawer items are wired to sticky NavigationEvents on EventBus or
 * to direct fragment replacements, the push registration service is started when Play services is
 * usable, and a launching notification either loads its ride into an ActiveRideFragment or is
 * reposted as a sticky event. Incoming PushNotificationEvents are consumed by onEventMainThread,
 * which shows a promotion or status dialog and refreshes the drawer's active-ride badge through
 * updateActiveCount. EventBus registration and the local broadcast receiver live between onResume
 * and onPause, while onStop and onResume flip the shared Application.APP_ON_BACKGROUND flag
 * together with NavigationManager's EventBus registration. onResume also opens the company
 * advertisement at most once a day and retries the registration service if it has not started yet.
 */
package com.peldafen.passenger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.reflect.TypeToken;
import com.stripe.android.CustomerSession;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseActivity;
import com.peldafen.passenger.data.MyEphemeralKeyProvider;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.Company;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.events.CloseAppEvent;
import com.peldafen.passenger.events.DrawerEvent;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.NoNetworkEvent;
import com.peldafen.passenger.events.PaymentSetupCallbackEvent;
import com.peldafen.passenger.events.PushNotificationEvent;
import com.peldafen.passenger.fragments.ActiveRideFragment;
import com.peldafen.passenger.fragments.AddPaymentDataFragment;
import com.peldafen.passenger.fragments.AdvertisementFragment;
import com.peldafen.passenger.fragments.FragmentPromotionOverview;
import com.peldafen.passenger.fragments.FragmentReferAFriend;
import com.peldafen.passenger.fragments.OrdersOverviewFragment;
import com.peldafen.passenger.managers.NavigationManager;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;

/**
 * Of its EventBus handlers, only the PushNotificationEvent one is sticky. A notification posted
 * while the activity is paused is therefore delivered on the next register in onResume. Drawer,
 * network and close-app events posted in that window are not replayed.
 */
public class MainActivity extends BaseActivity {

    private static final String TAG = "MainActivity";

    /**
     * Set to the application context in onCreate; the logout callbacks pass it as the context of
     * the login-activity NavigationEvent.
     */
    private static Context mContext;
    private DrawerLayout mDrawer;
    /**
     * Badge in the reservations item's action view; updateActiveCount shows the number of active
     * or started rides here or hides it.
     */
    private TextView mActiveRideCount;
    /**
     * Built in onCreate, registered in onResume and unregistered in onPause for the local
     * "registrationComplete" broadcast; it only logs the "sentTokenToServer" preference.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private NavigationView mNavView;

    /**
     * Matched in onActivityResult, where a cancelled result brings up the location-service
     * message.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1337;
    /**
     * Set once RegistrationIntentService has been started from onCreate or onResume, so onResume
     * does not start it again; a recreated activity starts with false.
     */
    private boolean serviceStarted = false;

    /**
     * Built from the title and message of the first promotions event; later promotions events
     * re-show this same dialog, so its text stays that of the first.
     */
    private android.app.AlertDialog promotionDialog;

    /**
     * Created in onCreate with the unknown-host message and a plain OK button.
     */
    private androidx.appcompat.app.AlertDialog mConnectionDialog;
    /**
     * Created on the first CloseAppEvent and re-shown on later ones if it is not already showing.
     */
    private AlertDialog mCloseAppDialog;

    /**
     * Returns true only on ConnectionResult.SUCCESS. A user-resolvable error shows the Play
     * services error dialog; any other error logs and finishes the activity. Both failure cases
     * return false, so callers skip starting the registration service.
     */
    private boolean checkPlayServices() {
        final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int result = apiAvailability.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(result)) {
                apiAvailability.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts loading translations with a fresh backend client before the layout is set.
        Utils.getTranslation(this, Backend.getDefault().createClient());
        setContentView(R.layout.activity_main);
        getGoogleApiClient();

        mDrawer = findViewById(R.id.rootview);

        mNavView = findViewById(R.id.drawer_nav_view);
        mContext = getApplicationContext();

        // Enter/exit animation pair sent with every MENU NavigationEvent from the drawer; the
        // listener lambda below captures it.
        ArrayList<Integer> animations = new ArrayList<>();
        animations.add(R.anim.fragment_enter);
        animations.add(R.anim.fragment_exit);

        // The menu is inflated in code, so it must happen before any findItem lookup below.
        mNavView.inflateMenu(R.menu.menu_drawer);
        mConnectionDialog =  new androidx.appcompat.app.AlertDialog.Builder(this)          // Conection Dialog
                .setNeutralButton(android.R.string.ok, null)
                .setMessage(getString("error_unknown_host"))
                .setOnDismissListener(null)
                .create();

        // Only getPackageInfo declares NameNotFoundException; if it threw, every title update and
        // hide after it in this block would be skipped.
        try {
            mNavView.getMenu().findItem(R.id.nav_drawer_version).setTitle("V"+getPackageManager().getPackageInfo(getPackageName(), 0).versionName);

            mNavView.getMenu().findItem(R.id.nav_drawer_order).setTitle(getString("drawer_order"));
            mNavView.getMenu().findItem(R.id.nav_drawer_reservations).setTitle(getString("drawer_reservations"));
            // Promotions item is hidden at start, so its switch case below runs only once the item
            // is visible.
            mNavView.getMenu().findItem(R.id.nav_promotions).setVisible(false);
            mNavView.getMenu().findItem(R.id.nav_drawer_profile).setTitle(getString("drawer_profile"));
            mNavView.getMenu().findItem(R.id.nav_drawer_payment).setTitle(getString("drawer_payment"));
            mNavView.getMenu().findItem(R.id.nav_drawer_about).setTitle(getString("drawer_about"));
            mNavView.getMenu().findItem(R.id.nav_drawer_logout).setTitle(getString("drawer_logout"));

            // Referral item is hidden at start in the same way.
            mNavView.getMenu().findItem(R.id.nav_drawer_referral).setVisible(false);


        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Must run after inflateMenu, because the badge is the reservations item's action view.
        mActiveRideCount =  (TextView) mNavView.getMenu().findItem(R.id.nav_drawer_reservations).getActionView();
        // Each item either posts a sticky NavigationEvent for the container or replaces the
        // container directly. For every item, unknown ids included, the drawer is then closed and
        // true is returned so the item counts as selected.
        mNavView.setNavigationItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.nav_drawer_about:
                    EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.MENU, R.string.nav_about_fragment, R.id.container, animations, false));
                    break;
                case R.id.nav_drawer_logout:
                    // The loader is shown under the key "loader" and hidden under the same key in
                    // both callbacks.
                    getLoaderView().show("loader", null);
                    // Failure and response are handled identically: hide the loader, go to the
                    // login activity, then clear the current order and ride ids. Logout therefore
                    // always ends on the login screen, whatever the server returns.
                    Backend.getDefault().getUserManager().logout(new Callback() {

                        @Override
                        public void onFailure(Call call, IOException e) {
                            getLoaderView().hide("loader");
                            EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_login_activity, mContext));
                            Backend.getDefault().getOrderManager().setCurrentOrderId(null);
                            Backend.getDefault().getOrderManager().setCurrentRideId(null);
                        }

                        @Override
                        public void onResponse(final Call call, final Response response) {
                            getLoaderView().hide("loader");
                            EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_login_activity, mContext));
                            Backend.getDefault().getOrderManager().setCurrentOrderId(null);
                            Backend.getDefault().getOrderManager().setCurrentRideId(null);
                        }
                    });
                    break;


                case R.id.nav_drawer_order:
                    EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.MENU, R.string.nav_main_fragment, R.id.container, animations, false));
                    break;
                case R.id.nav_drawer_payment:
                    EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.MENU, R.string.nav_paymentsettings_fragment, R.id.container, animations, false));
                    break;
                case R.id.nav_drawer_profile:
                    EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.MENU, R.string.nav_profile_fragment, R.id.container, animations, false));
                    break;
                case R.id.nav_drawer_reservations:
                    EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.MENU, R.string.nav_orders_overview_fragment, R.id.container, animations, false));
                    break;
                case R.id.nav_drawer_referral:
                    // Referral and promotions bypass NavigationManager: the whole back stack is
                    // popped immediately, inclusive of entry 0, and the fragment replaces the
                    // container without addToBackStack, so it becomes the new root.
                    Fragment fragmentReferAFriend = FragmentReferAFriend.Companion.getInstance();
                    MainActivity.this.getSupportFragmentManager().popBackStackImmediate(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    MainActivity.this.getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit)
                            .replace(R.id.container, fragmentReferAFriend)
                            .commit();
                    break;
                case R.id.nav_promotions:
                    Fragment fragmentPromotionsOverview = FragmentPromotionOverview.Companion.getInstance();
                    MainActivity.this.getSupportFragmentManager().popBackStackImmediate(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    MainActivity.this.getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit)
                            .replace(R.id.container, fragmentPromotionsOverview)
                            .commit();
                    break;
            }
            // Runs after every case, so picking any item closes the drawer.
            openCloseDrawer(false);
            return true;
        });

        // Reads the default shared preferences on each broadcast and only logs whether the token
        // was sent; it changes no state.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                boolean sentToken = sharedPreferences
                        .getBoolean("sentTokenToServer", false);
                if (sentToken) {
                    Log.e(TAG, "onReceive: yay alles is goed");
                } else {
                    Log.e(TAG, "onReceive: oopsie niet goed");
                }
            }
        };

        // The service starts only when Play services is usable and the app is not flagged as
        // backgrounded. If the flag is still set here, onResume retries, because serviceStarted
        // stays false and the flag is cleared first.
        if (checkPlayServices() && !Application.APP_ON_BACKGROUND) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            serviceStarted = true;
            startService(intent);
        }
        // Launch from a push notification: the parcelable "notification" extra carries a
        // PushNotificationEvent.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("notification")) {
            try {
                PushNotificationEvent event = getIntent().getExtras().getParcelable("notification");
                // Removing the extra keeps the same intent from being handled as a notification
                // again if it is read a second time.
                getIntent().removeExtra("notification");
                // A "status_update" loads its ride and opens ActiveRideFragment. Any other type is
                // reposted as a sticky event, which onEventMainThread takes once EventBus
                // registers in onResume.
                if ("status_update".equals(event.getType())) {
                    final ArrayList<String> filter = new ArrayList<>();
                    filter.add("filter");

                    final ArrayList<String> filterInclude = new ArrayList<>();
                    // Asks the backend to embed the order's payments with their paymentMethod,
                    // which onResponse reads to get the payment tag.
                    filterInclude.add("{\"include\":{\"order\":{\"payments\":\"paymentMethod\"}}}");

                    Backend.getDefault().get("rides", event.getRideId(), filter, filterInclude, new Callback() {

                        @Override
                        public void onFailure(Call call, IOException e) {

                        }

                        @Override
                        public void onResponse(final Call call, final Response response) throws IOException {
                            // The body is read once here; getOrder() is dereferenced without a
                            // null check, so the response must contain the order.
                            Ride ride = Utils.fromJson(response.body().string(), Ride.class);
                            if (ride.getOrder().getPayments() != null) {
                                // Copies the payment method tag onto the ride so the fragment
                                // receives it in the serialized Ride.
                                ride.setPaymentMethod(ride.getOrder().getPayments().getPaymentMethod().getTag());
                            }
                            // Ride is always bundled; vehicle and driver are added only when
                            // present, so the fragment must accept their absence.
                            Bundle args = new Bundle();
                            args.putSerializable(getString(R.string.bundle_ride), ride);
                            if (ride.getVehicle() != null) {
                                args.putSerializable(getString(R.string.bundle_vehicle), ride.getVehicle());
                            }
                            if (ride.getDriver() != null) {
                                args.putSerializable(getString(R.string.bundle_driver), ride.getDriver());
                            }

                            Fragment fragment = ActiveRideFragment.getInstance();
                            fragment.setArguments(args);
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            // The fragment is placed only on a fresh start, not when the activity
                            // is being restored from saved state.
                            if (savedInstanceState == null) {
                                // Clears the back stack inclusive of entry 0 before the replace,
                                // making the ride screen the root.
                                fragmentManager.popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                fragmentManager
                                        .beginTransaction()
                                        .setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_enter_backstack, R.anim.fragment_exit_backstack)
                                        .replace(R.id.container, fragment)
                                        .commit();
                            }
                        }
                    });

                } else {
                    EventBus.getDefault().postSticky(event);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // Without a notification extra the container gets the main fragment through
            // NavigationManager.
            NavigationManager.getinstance(this).showFragment(R.string.nav_main_fragment, R.id.container, null, false, null);
        }

        // Fills the drawer badge from the backend as soon as the activity is created.
        updateActiveCount();
        // Same pairing as in onResume: clears the shared background flag and re-registers
        // NavigationManager on EventBus, undoing onStop.
        if (Application.APP_ON_BACKGROUND) {
            Application.APP_ON_BACKGROUND = false;
            NavigationManager.getinstance(this).registerEB();
        }

        // Stripe's CustomerSession is initialised when Utils.isNull reports either the live or the
        // test key resource as set.
        if (!Utils.isNull(getString(R.string.stripe_live_key)) ||
            !Utils.isNull(getString(R.string.stripe_test_key))) {
            CustomerSession.initCustomerSession(this, new MyEphemeralKeyProvider());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes are dispatched by hand; only the two cases below are handled, and the
        // payment one is forwarded to the fragment.
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult: "+requestCode+"\n"+data);
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                if (resultCode == RESULT_CANCELED) {
                    // The user was asked to change settings, but chose not to
                    new AlertDialog.Builder(this)
                            .setMessage(getString("location_service_needed"))
                            .setPositiveButton(getString("ok"), null)
                            .show();
                }
                break;
            case AddPaymentDataFragment.PAYPAL_REQUEST_CODE:
                // The payment result reaches AddPaymentDataFragment only if it is the fragment
                // currently in the container; otherwise it is dropped.
                if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof AddPaymentDataFragment) {
                    ((AddPaymentDataFragment)getSupportFragmentManager().findFragmentById(R.id.container)).onActivityResult(requestCode, resultCode, data);
                }
        }
    }

    /**
     * true opens the drawer over mNavView and false closes it; DrawerEvent and the item listener
     * both call this.
     */
    public void openCloseDrawer(boolean open) {
        if (open) {
            mDrawer.openDrawer(mNavView);
        } else if (!open) {
            mDrawer.closeDrawer(mNavView);
        }
    }

    @Subscribe
    public void onEvent(DrawerEvent event) {
        // Lets fragments open or close the drawer without a reference to this activity.
        openCloseDrawer(event.mOpenDrawer);
    }

    @Subscribe
    public void onEvent(NoNetworkEvent event) {
        // The toast is skipped while the activity is finishing.
        if (!isFinishing()) {
            Toast.makeText(this, getString("no_network_available_message"), Toast.LENGTH_LONG).show();
        }
    }

    @Subscribe
    public void onEvent(CloseAppEvent event) {
        // Positive ends this activity and every activity in its task affinity; negative only
        // dismisses, leaving the dialog ready for reuse.
        if (mCloseAppDialog == null) {
            mCloseAppDialog = new AlertDialog.Builder(this)
                    .setMessage(getString("close_app"))
                    .setPositiveButton(getString("ok"), (dialog, i) -> {
                        finish();
                        finishAffinity();
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, i) -> {
                        dialog.dismiss();
                    })
                    .show();
        } else if (!mCloseAppDialog.isShowing()) {
            mCloseAppDialog.show();
        }
    }


    /**
     * An open drawer takes the back press first. Otherwise a sticky BACK NavigationEvent is posted
     * and super.onBackPressed is not called, so back handling is left to the navigation
     * subscriber.
     */
    @Override
    public void onBackPressed() {
        if (mDrawer.isDrawerOpen(mNavView)) {
            openCloseDrawer(false);
        } else {
            EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.BACK));
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * MAIN_ORDERED delivers on the main thread and queues even when posted from it. Being sticky,
     * the latest event is also delivered when the activity registers in onResume.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN_ORDERED)
    public void onEventMainThread(PushNotificationEvent event) {
        // While finishing, the sticky event is left in place for the next registered subscriber.
        if (isFinishing()) return;

        // Removing the sticky event means it is handled once and not redelivered on the next
        // register.
        EventBus.getDefault().removeStickyEvent(event);
        // Any event tied to a ride refreshes the drawer badge.
        if (event.getRideId() != null) {
            updateActiveCount();
        }
        // Promotions (matched case-insensitively, such as "Promotions") always take the
        // promotion-dialog path, even when shouldShowDialog is true. Other events with
        // shouldShowDialog false end here with nothing shown.
        if (!event.shouldShowDialog() || "promotions".equalsIgnoreCase(event.getCategory())) {
            if ("promotions".equalsIgnoreCase(event.getCategory())) {
                if (promotionDialog == null) {
                    promotionDialog = new android.app.AlertDialog.Builder(this)
                            .setTitle(event.getTitle())
                            .setMessage(event.getMessage())
                            .setPositiveButton(getString("go_to_promotions"), (dialog, which) -> {
                                // Same root replacement as the drawer's promotions item: the back
                                // stack is popped inclusive of 0, then replaced without back
                                // stack.
                                Fragment fragmentPromotionsOverview = FragmentPromotionOverview.Companion.getInstance();
                                MainActivity.this.getSupportFragmentManager().popBackStackImmediate(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                MainActivity.this.getSupportFragmentManager()
                                        .beginTransaction()
                                        .setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit)
                                        .replace(R.id.container, fragmentPromotionsOverview)
                                        .commit();
                            })
                            .setNegativeButton(getString("close"), null)
                            .show();
                } else {
                    promotionDialog.show();
                }
            }
            return;
        }
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        // For "status_update", OK refreshes whichever ride screen is showing, either
        // ActiveRideFragment's data or the OrdersOverviewFragment list.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(event.getTitle())
                .setMessage(event.getMessage())
                .setPositiveButton(getString("ok"), (dialog, i) -> {
                    if ("status_update".equalsIgnoreCase(event.getType())) {
                        if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof ActiveRideFragment) {
                            ((ActiveRideFragment) getSupportFragmentManager().findFragmentById(R.id.container)).updateData();
                        } else if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof OrdersOverviewFragment) {
                            ((OrdersOverviewFragment) getSupportFragmentManager().findFragmentById(R.id.container)).getActiveRides();
                        }
                    }
                    event.getAction();
                });

        // The "to ride" button is added only when the container is not already an
        // ActiveRideFragment and the type is exactly "status_update".
        if (!(getSupportFragmentManager().findFragmentById(R.id.container) instanceof ActiveRideFragment) && "status_update".equals(event.getType())) {
            builder.setNegativeButton(getString("to_ride"), (dialogInterface, i) -> {

                final ArrayList<String> filter = new ArrayList<>();
                filter.add("filter");

                final ArrayList<String> filterInclude = new ArrayList<>();
                filterInclude.add("{\"include\":{\"order\":{\"payments\":\"paymentMethod\"}}}");

                // Same ride fetch as in onCreate, with an embedded payment method; on failure
                // nothing happens and the dialog is already closed.
                Backend.getDefault().get("rides", event.getRideId(), filter, filterInclude, new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(final Call call, final Response response) throws IOException {
                        Ride ride = Utils.fromJson(response.body().string(), Ride.class);
                        if (ride.getOrder().getPayments() != null) {
                            ride.setPaymentMethod(ride.getOrder().getPayments().getPaymentMethod().getTag());
                        }
                        Bundle args = new Bundle();
                        args.putSerializable(getString(R.string.bundle_ride), ride);
                        if (ride.getVehicle() != null) {
                            args.putSerializable(getString(R.string.bundle_vehicle), ride.getVehicle());
                        }
                        if (ride.getDriver() != null) {
                            args.putSerializable(getString(R.string.bundle_driver), ride.getDriver());
                        }

                        Fragment fragment = ActiveRideFragment.getInstance();
                        fragment.setArguments(args);
                        // Unlike the onCreate path there is no saved-state check: the back stack
                        // is cleared and the ride screen always replaces the container.
                        MainActivity.this.getSupportFragmentManager().popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        MainActivity.this.getSupportFragmentManager()
                                .beginTransaction()
                                .setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_enter_backstack, R.anim.fragment_exit_backstack)
                                .replace(R.id.container, fragment)
                                .commit();
                    }
                });
            });
        }

        // show() returns the dialog, so the dismiss listener can be attached afterwards. It runs
        // on any dismissal, so after OK on a status_update the screen is refreshed both by the
        // click handler and here.
        Dialog dialog = builder.show();

        dialog.setOnDismissListener(dialogInterface -> {
            if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof ActiveRideFragment) {
                ((ActiveRideFragment) getSupportFragmentManager().findFragmentById(R.id.container)).updateData();
            } else if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof OrdersOverviewFragment) {
                ((OrdersOverviewFragment) getSupportFragmentManager().findFragmentById(R.id.container)).getActiveRides();
            }
        });
    }

    /**
     * Handles intents re-delivered to the running activity; setIntent is not called, so getIntent
     * still returns the launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("notification")) {
            try {
                PushNotificationEvent event = intent.getExtras().getParcelable("notification");
                intent.removeExtra("notification");
                // Unlike onCreate, every notification type, status updates included, goes to
                // onEventMainThread through the sticky event.
                EventBus.getDefault().postSticky(event);
                Log.e(TAG, "onNewIntent: "+event.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (getString(R.string.adyen_callback_scheme).equals(intent.getScheme())) {
            // A return to the payment callback scheme forwards its data URI as a sticky
            // PaymentSetupCallbackEvent.
            EventBus.getDefault().postSticky(new PaymentSetupCallbackEvent(intent.getData()));
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Queries the current user's rides in the statuses matching, accepted, processing, started or
     * active, ordered by requestedDate ascending, but counts only "active" and "started". For
     * example, rides in matching, started and active give a badge of 2.
     */
    public void updateActiveCount() {
        final ArrayList<String> filter = new ArrayList<>();
        filter.add("filter");

        final ArrayList<String> filterInclude = new ArrayList<>();
        filterInclude.add(String.format("{\"order\":\"requestedDate ASC\",\"include\":{\"order\":{\"payments\":\"paymentMethod\"}},\"where\":{\"status\":{\"inq\":[\"matching\",\"accepted\",\"processing\",\"started\",\"active\"]},\"userId\":\"%s\"}}", Backend.getDefault().getUserManager().getCurrentUserId()));

        Backend.getDefault().get("rides", filter, filterInclude, new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the callback thread before switching threads, since it can
                // be consumed only once.
                final String json = response.body().string();
                // Parsing and the badge update run on the main thread, because they touch the
                // view.
                BackgroundExecutor.executeOnMainThread(() -> {
                    int rideCount = 0;

                    ArrayList<Ride> activeRides = Utils.fromJson(json, new TypeToken<ArrayList<Ride>>() {
                    }.getType());

                    for (Ride ride : activeRides) {
                        Log.e(TAG, "onSuccess: status " + ride.getStatus() + " " + ride.getForeignId());
                        if ("active".equals(ride.getStatus()) || "started".equals(ride.getStatus()))
                            rideCount++;
                    }

                    // A count above zero shows the badge with that number; zero hides it. With one
                    // started ride the badge becomes visible with "1".
                    if (mActiveRideCount.getVisibility() == View.GONE && rideCount > 0) {
                        mActiveRideCount.setVisibility(View.VISIBLE);
                        mActiveRideCount.setText(String.valueOf(rideCount));
                    } else if (rideCount > 0) {
                        mActiveRideCount.setText(String.valueOf(rideCount));
                    } else {
                        mActiveRideCount.setVisibility(View.GONE);
                    }
                });
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Guarded because EventBus throws when a subscriber registers twice; register also
        // delivers any pending sticky PushNotificationEvent.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Registered on every resume, paired with the unregister in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));

        // Clears the background flag set in onStop and re-registers NavigationManager, so
        // navigation events are handled again.
        if (Application.APP_ON_BACKGROUND) {
            Application.APP_ON_BACKGROUND = false;
            NavigationManager.getinstance(this).registerEB();
        }

        // the company's advertisement shows at most once a day
        if (DateTime.parse(Application.getPrefString(R.string.shared_pref_last_ad, "2010-06-30T00:00")).plusDays(1).isBeforeNow()
                && !TextUtils.isEmpty(Application.getPrefString(R.string.shared_pref_company, "")))
            showAdvertisement(Utils.fromJson(Application.getPrefString(R.string.shared_pref_company, ""), Company.class));

        // The flag was cleared just above, so in practice this retries whenever the service has
        // not started yet and Play services is usable.
        if (!serviceStarted && checkPlayServices() && !Application.APP_ON_BACKGROUND) {
            final Intent serviceIntent = new Intent(this, RegistrationIntentService.class);
            // startService can throw, for example when the app may not start a service at that
            // moment; serviceStarted is set only on success, so the next resume tries again.
            try {
                startService(serviceIntent);
                serviceStarted = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes only the company id to AdvertisementFragment. It is added to the back stack, so back
     * returns to the screen it covered, and the dialog animations play in both directions.
     */
    private void showAdvertisement(Company company) {
        final Fragment fragment = AdvertisementFragment.getInstance();
        final Bundle bundle = new Bundle();
        bundle.putString(getString(R.string.bundle_company_id), company.getId());
        fragment.setArguments(bundle);

        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.dialog_enter, R.anim.dialog_exit, R.anim.dialog_enter, R.anim.dialog_exit)
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Flags the app as backgrounded and unregisters NavigationManager once per stop; onResume and
     * onCreate reverse both.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!Application.APP_ON_BACKGROUND) {
            Application.APP_ON_BACKGROUND = true;
            NavigationManager.getinstance(this).unregisterEB();
        }
    }
    @Override
    protected void onPause() {
        // Unregistered before super, matching the register in onResume. This activity then leaves
        // EventBus, so its handlers run only between onResume and onPause.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
