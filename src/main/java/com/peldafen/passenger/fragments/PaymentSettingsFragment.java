/*
 * Lists the passenger's saved payment data and the payment methods they can use, and either stores
 * a chosen default or, during ordering, hands the choice back to the order screen. onCreate reads
 * the argument flags and prepares a Stripe CustomerSession when a Stripe key is configured.
 * onCreateView builds the list, its "add" footer and the click handler, and onActivityCreated sets
 * up the toolbar for the host activity before calling getPaymentData. getPaymentData chains the
 * saved-data request, the method request and, in some cases, a Stripe card fetch, then builds
 * PaymentSettingAdapter on the main thread. Defaults are kept as a JSON object in the shared
 * preference shared_pref_default_paymentmethod, and EventBus is registered only between onResume
 * and onPause.
 */
package com.peldafen.passenger.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.stripe.android.CustomerSession;
import com.stripe.android.StripeError;
import com.stripe.android.view.PaymentMethodsActivityStarter;
import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.MyEphemeralKeyProvider;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.adapters.PaymentSettingAdapter;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Coupon;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.PaymentMethod;
import com.peldafen.passenger.events.CancelEvent;
import com.peldafen.passenger.events.CloseAppEvent;
import com.peldafen.passenger.events.CouponEvent;
import com.peldafen.passenger.events.FinishSetupEvent;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.PaymentDataSelectedEvent;
import com.peldafen.passenger.views.MenuToolbar;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import androidx.core.content.ContextCompat;

public class PaymentSettingsFragment extends BaseFragment {

    /**
     * Application context kept statically so navigation events posted from callbacks and dialogs
     * can carry a context; it is set in onCreateView.
     */
    private static Context mContext;
    private ViewGroup mRootView;
    /**
     * True when the screen was opened from an order: a click then returns the selection and closes
     * the screen instead of setting a default.
     */
    private boolean isOrdering;
    /**
     * Read from the arguments, but forced to true in onActivityCreated whenever isOrdering is
     * false; it feeds filterPaymentMethods and the choice of whether to fetch Stripe cards.
     */
    private boolean isFixed;
    private boolean isOndemand;
    private TextView mSkip;
    private ListView mMethods, mSimpleMethods;
    private PaymentSettingAdapter mAdapter;
    private ViewGroup mFooter;
    private Button mAddPaymentData;
    private CharSequence[] mOptions = new CharSequence[]{"Instellen", "Selecteren"};
    /**
     * Id of the last clicked payment method or the Stripe database id; onActivityResult stores it
     * as the method id of the new default.
     */
    private String methodId;
    private MenuToolbar mMenuToolbar;
    private ConstraintLayout mAddCoupon;
    private TextView mCouponCode;

    private TextView mCouponHeader;
    /**
     * Currency used to format the coupon amount and passed on to CouponFragment; empty when the
     * argument is absent.
     */
    private String currencyCode;

    private Coupon mCoupon;

    public PaymentSettingsFragment() {
    }

    public static PaymentSettingsFragment getInstance() {
        return new PaymentSettingsFragment();
    }

    /**
     * Loads saved payment data, then payment methods, and fills the list; the caller gets no
     * return value, and the adapter is replaced on each call, so it can be re-run after a delete.
     */
    private void getPaymentData() {
        showLoader("loader");
        // OkHttp callbacks run off the main thread, so every view change below is posted through
        // BackgroundExecutor.executeOnMainThread.
        Application.getAllPaymentData(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // The exception message is parsed as an APIError; the error is shown only while
                // the activity is still alive, but the loader is hidden either way.
                APIError apiError = Utils.fromJson(e.getMessage(), APIError.class);
                BackgroundExecutor.executeOnMainThread(() -> {
                    if (getActivity() != null && !getActivity().isFinishing())
                        showError(apiError);
                    hideLoader("loader");
                });
            }

            @Override
            public void onResponse(@NonNull Call call, final @NonNull Response response) throws IOException {
                Type listType = new TypeToken<ArrayList<PaymentData>>() {
                }.getType();
                final ArrayList<PaymentData> paymentdata = Utils.fromJson(response.body().string(), listType);
                // Iterates from the end so that remove(i) never shifts an entry that has not been
                // checked yet.
                for (int i = (paymentdata.size() - 1); i >= 0; i--) {
                    if (!Application.checkPaymentData(paymentdata.get(i).getPaymentMethodId())) {
                        paymentdata.remove(i);
                    }
                }
                // getPaymentMethods takes a callback and also returns a list; the callback path
                // and the returned-list path below each build their own adapter from it.
                final ArrayList<PaymentMethod> paymentMethods = Application.getPaymentMethods(new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        // If the message cannot be parsed into an APIError, the raw IOException is
                        // shown instead.
                        final APIError apiError = Utils.fromJson(e.getMessage(), APIError.class);
                        hideLoader("loader");
                        BackgroundExecutor.executeOnMainThread(() -> {
                            if (apiError != null) {
                                showError(apiError);
                            } else {
                                showError(e);
                            }
                        });
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull final Response response) throws IOException {
                        Type listType = new TypeToken<ArrayList<PaymentMethod>>() {
                        }.getType();
                        final ArrayList<PaymentMethod> tmpMethods = Utils.fromJson(response.body().string(), listType);
                        final ArrayList<PaymentMethod> methods = Application.filterPaymentMethods(tmpMethods, isFixed, isOndemand);
                        final ArrayList<Object> availablePaymentMethods = new ArrayList<>();
                        final ArrayList<PaymentMethod> simplePaymentMethods = new ArrayList<>();
                        boolean hasStripe = false;
                        // Methods from the "simple-payment" library go to the adapter as their own
                        // group; the rest are only used to decide whether the add footer stays,
                        // and any method tagged stripe_direct turns on the Stripe card fetch.
                        for (PaymentMethod m : methods) {
                            if ("simple-payment".equals(m.getLibrary())) {
                                simplePaymentMethods.add(m);
                            } else {
                                availablePaymentMethods.add(m);
                            }
                            if ("stripe_direct".equals(m.getTag())) {
                                hasStripe = true;
                            }
                        }

                        final ArrayList<Object> availablePaymentData = new ArrayList<>();
                        // Keeps saved data whose method id matches a filtered method, whose data
                        // is non-empty (sign2pay entries may be empty) and, for on_account, whose
                        // status is "accepted". An entry with null or empty data that fails the
                        // first method checked is dropped from paymentdata on the spot.
                        for (int i = (paymentdata.size() - 1); i >= 0; i--) {
                            PaymentData pd = paymentdata.get(i);
                            for (PaymentMethod m : methods) {
                                if (pd.getPaymentMethodId().equals(m.getId())
                                        && (!(pd.getData().isEmpty()) || "sign2pay".equalsIgnoreCase(m.getTag()))
                                        && (!"on_account".equals(m.getTag()) || "accepted".equals(pd.getData().get("status")))) {
                                    availablePaymentData.add(pd);
                                    break;
                                }
                                if (Utils.isNull(pd.getData()) || pd.getData().isEmpty()) {
                                    paymentdata.remove(i);
                                    break;
                                }
                            }

                        }


                        // Skips the Stripe fetch when the price is not fixed and either no
                        // stripe_direct method exists or both Stripe keys are empty. Example:
                        // isFixed true with a key set leaves the first clause false, so Stripe
                        // cards are fetched.
                        if (!isFixed && (!hasStripe || (Utils.isNull(getString(R.string.stripe_live_key)) && Utils.isNull(getString(R.string.stripe_test_key))))) {

                            BackgroundExecutor.executeOnMainThread(() -> {
                                // The adapter gets the filtered saved data plus the simple-payment
                                // methods; availablePaymentMethods is only checked for emptiness.
                                mAdapter = new PaymentSettingAdapter(getActivity(), availablePaymentData, simplePaymentMethods, isOrdering, isOndemand);
                                mMethods.setAdapter(mAdapter);
                                if (availablePaymentMethods.isEmpty()) {
                                    // With no addable method left, the "add payment method" footer
                                    // is taken out of the list.
                                    mMethods.removeFooterView(mFooter);
                                }
                                hideLoader("loader");
                            });
                        } else {
                            // Fetches the customer's Stripe card methods and appends them to the
                            // saved data, so the adapter can hold PaymentData and Stripe
                            // PaymentMethod objects side by side.
                            CustomerSession.getInstance().getPaymentMethods(com.stripe.android.model.PaymentMethod.Type.Card, new CustomerSession.PaymentMethodsRetrievalListener() {
                                @Override
                                public void onPaymentMethodsRetrieved(@NonNull List<com.stripe.android.model.PaymentMethod> paymentMethods) {
                                    // The Stripe listener is moved to the main thread before
                                    // touching views; the list is built only after the cards
                                    // arrive.
                                    BackgroundExecutor.executeOnMainThread(() -> {
                                        availablePaymentData.addAll(paymentMethods);
                                        mAdapter = new PaymentSettingAdapter(getActivity(), availablePaymentData, simplePaymentMethods, isOrdering, isOndemand);
                                        mMethods.setAdapter(mAdapter);
                                        if (availablePaymentMethods.isEmpty()) {
                                            mMethods.removeFooterView(mFooter);
                                        }
                                        hideLoader("loader");
                                    });

                                }

                                @Override
                                public void onError(int errorCode, @NonNull String errorMessage, @Nullable StripeError stripeError) {
                                }
                            });
                        }

                    }
                });
                // A non-null return is processed right away with the same steps, except that
                // "stripe_ideal" methods join the simple group here.
                if (paymentMethods != null) {
                    final ArrayList<PaymentMethod> tmpMethods = Application.filterPaymentMethods(paymentMethods, isFixed, isOndemand);
                    final ArrayList<Object> availablePaymentMethods = new ArrayList<>();
                    final ArrayList<PaymentMethod> simplePaymentMethods = new ArrayList<>();
                    boolean hasStripe = false;
                    for (PaymentMethod m : tmpMethods) {
                        if (!"simple-payment".equals(m.getLibrary()) && !"stripe_ideal".equals(m.getLibrary())) {
                            availablePaymentMethods.add(m);
                        } else {
                            simplePaymentMethods.add(m);
                        }
                        if ("stripe_direct".equals(m.getTag())) {
                            hasStripe = true;
                        }
                    }

                    final ArrayList<Object> availablePaymentData = new ArrayList<>();
                    // Same matching rules as in the callback path: match by method id, non-empty
                    // or sign2pay data, and accepted status for on_account.
                    for (int i = (paymentdata.size() - 1); i >= 0; i--) {
                        PaymentData pd = paymentdata.get(i);
                        for (PaymentMethod m : tmpMethods) {
                            if (pd.getPaymentMethodId().equals(m.getId())
                                    && (!(pd.getData().isEmpty()) || "sign2pay".equalsIgnoreCase(m.getTag()))
                                    && (!"on_account".equals(m.getTag()) || "accepted".equals(pd.getData().get("status")))) {
                                availablePaymentData.add(pd);
                                break;
                            }
                            if (Utils.isNull(pd.getData()) || pd.getData().isEmpty()) {
                                paymentdata.remove(i);
                                break;
                            }
                        }
                    }
                    // Grouped differently from the callback path: the list is built without Stripe
                    // cards when the price is not fixed and no stripe_direct method exists, or
                    // when both Stripe keys are empty, whatever isFixed is.
                    if ((!isFixed && !hasStripe) || (Utils.isNull(getString(R.string.stripe_live_key)) && Utils.isNull(getString(R.string.stripe_test_key)))) {

                        BackgroundExecutor.executeOnMainThread(() -> {
                            mAdapter = new PaymentSettingAdapter(getActivity(), availablePaymentData, simplePaymentMethods, isOrdering, isOndemand);
                            mMethods.setAdapter(mAdapter);
                            if (availablePaymentMethods.isEmpty()) {
                                mMethods.removeFooterView(mFooter);
                            }
                            hideLoader("loader");
                        });
                    } else {
                        // Same Stripe card fetch as in the callback path, appending cards to this
                        // path's saved data before building the adapter.
                        CustomerSession.getInstance().getPaymentMethods(com.stripe.android.model.PaymentMethod.Type.Card, new CustomerSession.PaymentMethodsRetrievalListener() {
                            @Override
                            public void onPaymentMethodsRetrieved(@NonNull List<com.stripe.android.model.PaymentMethod> paymentMethods) {
                                BackgroundExecutor.executeOnMainThread(() -> {
                                    availablePaymentData.addAll(paymentMethods);
                                    mAdapter = new PaymentSettingAdapter(getActivity(), availablePaymentData, simplePaymentMethods, isOrdering, isOndemand);
                                    mMethods.setAdapter(mAdapter);
                                    if (availablePaymentMethods.isEmpty()) {
                                        mMethods.removeFooterView(mFooter);
                                    }
                                    hideLoader("loader");
                                });

                            }

                            @Override
                            public void onError(int errorCode, @NonNull String errorMessage, @Nullable StripeError stripeError) {
                            }
                        });
                    }

                }
            }
        }, true);

    }

    /**
     * Opens CouponFragment on the back stack with the currency and ride date (empty when absent).
     * It reads getArguments() directly; the coupon row is made visible in this class only in the
     * ordering branch, and isOrdering can only be true when arguments exist.
     */
    private void openCouponFragment(View v) {
        Fragment couponFragment = new CouponFragment();
        Bundle bundle = new Bundle();
        bundle.putString(getString(R.string.bundle_currency_code), currencyCode);
        bundle.putString(getString(R.string.bundle_ride_date), getArguments().getString(getString(R.string.bundle_ride_date), ""));
        couponFragment.setArguments(bundle);
        getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3)).replace(R.id.container, couponFragment).addToBackStack(null).commit();
    }

    /**
     * From LoginActivity, back goes on to the main activity; in MainActivity with nothing on the
     * back stack the app is closed; otherwise the previous fragment is restored.
     */
    public void backPressed() {
        if (getActivity() instanceof LoginActivity) {
            EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, mContext));
        } else if (getActivity() instanceof MainActivity && getActivity().getSupportFragmentManager().getBackStackEntryCount() == 0) {
            EventBus.getDefault().post(new CloseAppEvent());
        } else {
            getActivity().getSupportFragmentManager().popBackStack();

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Nothing is set up if the host activity is gone or finishing, so no data is loaded
        // either.
        if (getActivity() != null && !getActivity().isFinishing()) {

            mMenuToolbar.setTitle(getString("title_paymentdata"));

            // Any argument bundle, even an empty one, switches the add footer to the plain centred
            // text style.
            if (getArguments() != null) {
                if (mAddPaymentData != null) {
                    mAddPaymentData.setBackground(null);
                    mAddPaymentData.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_default));
                    mAddPaymentData.setGravity(Gravity.CENTER);
                }
                ((ImageView) mFooter.findViewById(R.id.icon_add)).setColorFilter(R.color.text_default);
            }

            // Outside ordering, methods are always filtered as fixed-price, which also keeps the
            // Stripe card fetch available in the callback path.
            if (!isOrdering) {
                isFixed = true;
            }

            // Toolbar mode follows the host: cancel during login setup, menu in the main screen,
            // back arrow when ordering, which also shows the coupon row; "skip" stays visible only
            // in LoginActivity.
            if (getActivity() instanceof LoginActivity) {
                mMenuToolbar.setLogo(R.drawable.close_black);
                mMenuToolbar.setMode(ToolbarMode.CANCEL);
            } else if (getActivity() instanceof MainActivity && !isOrdering) {
                mMenuToolbar.setLogo(R.drawable.ic_action_menu);
                mMenuToolbar.setMode(ToolbarMode.HAMBURGER);
                mSkip.setVisibility(View.GONE);
            } else if (getActivity() instanceof MainActivity && isOrdering) {
                mMenuToolbar.setLogo(R.drawable.back_arrow);
                mMenuToolbar.setMode(ToolbarMode.BACK);
                mSkip.setVisibility(View.GONE);
                mAddCoupon.setVisibility(View.VISIBLE);
            }

            getPaymentData();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 6000 is read as a Stripe PaymentMethodsActivityStarter result; a null
        // result leaves pm null and nothing is saved.
        if (requestCode == 6000) {
            final PaymentMethodsActivityStarter.Result result = PaymentMethodsActivityStarter.Result.fromIntent(data);
            com.stripe.android.model.PaymentMethod pm = null;
            if (result != null) {
                pm = result.paymentMethod;
            }
            // Outside ordering, the picked card becomes the default: methodId from the click and
            // the Stripe card id are saved as JSON, and the adapter is redrawn to mark it.
            if (pm != null && !isOrdering) {
                JsonObject obj = new JsonObject();
                obj.addProperty(getString(R.string.bundle_paymentmethod_id), methodId);
                obj.addProperty(getString(R.string.bundle_paymentdata_id), pm.id);

                Application.setPrefString(R.string.shared_pref_default_paymentmethod, obj.toString());

                mAdapter.notifyDataSetChanged();
            }


        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A CustomerSession is needed only if one of the Stripe keys is set; getInstance throws
        // IllegalStateException when no session exists yet, which triggers initialising one with
        // the ephemeral key provider.
        if (!Utils.isNull(getString(R.string.stripe_live_key)) || !Utils.isNull(getString(R.string.stripe_test_key))) {
            try {
                CustomerSession.getInstance();
            } catch (IllegalStateException e) {
                CustomerSession.initCustomerSession(getActivity(), new MyEphemeralKeyProvider());
            }
        }

        // Without arguments every flag stays false and currencyCode stays null.
        if (getArguments() != null) {
            currencyCode = getArguments().getString(getString(R.string.bundle_currency_code), "");
            isOrdering = getArguments().getBoolean(getString(R.string.bundle_isordering), false);
            isOndemand = getArguments().getBoolean(getString(R.string.bundle_isondemand), false);
            isFixed = getArguments().getBoolean(getString(R.string.bundle_fixed_price), false);
            // The coupon is read only when the key is present, so mCoupon stays null otherwise.
            if (getArguments().containsKey(getString(R.string.current_coupon))) {
                //get Coupon from Bundle
                mCoupon = (Coupon) getArguments().getSerializable(getString(R.string.current_coupon));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_payment, container, false);
        mMenuToolbar = mRootView.findViewById(R.id.menu_toolbar);

        mSkip = mRootView.findViewById(R.id.payment_skip);
        mSkip.setText(getString("payment_skip"));
        mContext = getActivity().getApplicationContext();
        // "Skip" leaves setup and opens the main activity through a sticky NavigationEvent.
        mSkip.setOnClickListener(v -> EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, mContext)));
        mMethods = mRootView.findViewById(R.id.payment_mothodlist);
        mAddCoupon = mRootView.findViewById(R.id.add_coupon);
        mAddCoupon.setOnClickListener(this::openCouponFragment);
        mCouponCode = mRootView.findViewById(R.id.coupon_code);

        // The footer is inflated without a parent because ListView adds it itself; it holds the
        // button that opens AddPaymentDataFragment.
        mFooter = (ViewGroup) inflater.inflate(R.layout.footer_paymentmethod_list, null, false);
        mAddPaymentData = mFooter.findViewById(R.id.add_payment_method);
        mAddPaymentData.setText(getString("add_payment_method"));
        mAddPaymentData.setVisibility(View.VISIBLE);
        mAddPaymentData.setOnClickListener(v -> {
            Fragment addPaymentDataFragment = AddPaymentDataFragment.getInstance();
            addPaymentDataFragment.setArguments(new Bundle());
            getActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3)).replace(R.id.container, addPaymentDataFragment).addToBackStack(null).commit();
        });
        // Added as not selectable, so tapping the footer does not reach the item click listener;
        // since there is no header, click positions match adapter positions.
        mMethods.addFooterView(mFooter, "footer", false);


        mMethods.setOnItemClickListener((parent, view, position, id) -> {
            // The current default is stored as JSON; the "{}" fallback leaves both ids empty when
            // no default has been saved.
            JsonObject jsonDefault =Utils.fromJson(Application.getPrefString(R.string.shared_pref_default_paymentmethod, "{}"), JsonObject.class);
            String defaultPaymentDataId = "";
            String defaultPaymentMethodId = "";
            if(jsonDefault.has(getString(R.string.bundle_paymentdata_id))) {
                defaultPaymentDataId = jsonDefault.get(getString(R.string.bundle_paymentdata_id)).getAsString();
            }

            if(jsonDefault.has(getString(R.string.bundle_paymentmethod_id))) {
                defaultPaymentMethodId = jsonDefault.get(getString(R.string.bundle_paymentmethod_id)).getAsString();
            }

            Object item = mAdapter.getItem(position);
            // Outside ordering, a click manages defaults and details; the adapter item's type
            // decides the branch.
            if (!isOrdering) {
                if (item instanceof PaymentMethod) {
                    PaymentMethod pm = (PaymentMethod) item;
                    methodId = pm.getId();
                    // A stripe_direct method opens Stripe's own picker with deletion allowed,
                    // Google Pay off and the current default preselected; the result returns
                    // through onActivityResult.
                    if ("stripe_direct".equals(pm.getTag())) {
                        PaymentMethodsActivityStarter.Args args = new PaymentMethodsActivityStarter.Args.Builder().setCanDeletePaymentMethods(true).setShouldShowGooglePay(false).setInitialPaymentMethodId(defaultPaymentDataId).build();
                        new PaymentMethodsActivityStarter(this).startForResult(args);
                    } else {
                        // Other methods show an info dialog whose "set as default" button saves
                        // the Stripe iDEAL database id for stripe_ideal, otherwise the Stripe
                        // database id, with the clicked method id as the data id.
                        new AlertDialog.Builder(getActivity()).setNegativeButton(getString("set_as_default"), (dialog, which) -> {

                            JsonObject obj = new JsonObject();
                            if("stripe_ideal".equals(((PaymentMethod) item).getTag())) {
                                obj.addProperty(getString(R.string.bundle_paymentmethod_id),getString(R.string.stripe_ideal_db_id));
                            } else {
                                obj.addProperty(getString(R.string.bundle_paymentmethod_id),getString(R.string.stripe_db_id));
                            }
                            obj.addProperty(getString(R.string.bundle_paymentdata_id), methodId);
                            Application.setPrefString(R.string.shared_pref_default_paymentmethod, obj.toString());

                            mAdapter.notifyDataSetChanged();
                            // During login setup, choosing a default also finishes setup by moving
                            // to the main activity.
                            if (getActivity() instanceof LoginActivity) {
                                EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, mContext));
                            }

                        }).setPositiveButton(android.R.string.ok, null).setMessage(getString("payment_available_while_booking_message")).setTitle(getString("payment_available_while_booking_title")).show();
                    }
                } else if (item instanceof com.stripe.android.model.PaymentMethod) {
                    // Copied into a local variable because the listener below can only capture an
                    // effectively final value.
                    String finalDefaultPaymentDataId = defaultPaymentDataId;
                    // For a saved Stripe card, "set as default" stores the Stripe database id with
                    // the card id, and "delete" detaches the card from the Stripe customer.
                    new AlertDialog.Builder(getActivity()).setPositiveButton(getString("set_as_default"), (dialog, which) -> {

                        methodId = getString(R.string.stripe_db_id);
                        JsonObject obj = new JsonObject();
                        obj.addProperty(getString(R.string.bundle_paymentmethod_id),methodId);
                        obj.addProperty(getString(R.string.bundle_paymentdata_id), ((com.stripe.android.model.PaymentMethod) item).id);
                        Application.setPrefString(R.string.shared_pref_default_paymentmethod, obj.toString());

                        mAdapter.notifyDataSetChanged();
                        if (getActivity() instanceof LoginActivity) {
                            EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, mContext));
                        }

                    }).setNegativeButton(getString("delete"), (dialog, which) -> CustomerSession.getInstance().detachPaymentMethod(((com.stripe.android.model.PaymentMethod) item).id, new CustomerSession.PaymentMethodRetrievalListener() {
                        @Override
                        public void onPaymentMethodRetrieved(@NonNull com.stripe.android.model.PaymentMethod paymentMethod) {
                            // Once the card is detached, a default that pointed at it is cleared,
                            // and the whole list is reloaded.
                            if(finalDefaultPaymentDataId.equals(((com.stripe.android.model.PaymentMethod) item).id)) {
                                Application.removePref(R.string.shared_pref_default_paymentmethod);
                            }
                            getPaymentData();
                        }

                        @Override
                        public void onError(int errorCode, @NonNull String errorMessage, @Nullable StripeError stripeError) {

                        }
                    })).setMessage(getString("payment_available_while_booking_message_stripe")).setTitle(getString("payment_available_while_booking_title")).show();
                } else {
                    // Saved data opens a detail screen picked by which key is present, checked in
                    // order: card, bank, debtor, then paypal.
                    if (((PaymentData) item).getData() != null && ((PaymentData) item).getData().get("card") != null) {
                        Bundle bundle = new Bundle();
                        PaymentData pd = (PaymentData) item;
                        bundle.putSerializable(getString(R.string.bundle_creditcard), pd);
                        // Credit card details open through a sticky navigation event rather than a
                        // direct fragment transaction.
                        EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_payment_creditcard_fragment, R.id.container, animlist, true, bundle));
                    } else if (((PaymentData) item).getData() != null && ((PaymentData) item).getData().get("bank") != null) {
                        Fragment idealFragment = IdealDetailFragment.getInstance();
                        Bundle bundle = new Bundle();
                        PaymentData pd = (PaymentData) item;
                        bundle.putSerializable(getString(R.string.bundle_ideal_bank), pd);
                        idealFragment.setArguments(bundle);
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3)).replace(R.id.container, idealFragment).addToBackStack(null).commit();
                    } else if (((PaymentData) item).getData() != null && ((PaymentData) item).getData().get("debtor") != null) {
                        Fragment paypalFragment = OnAccountDetailsFragment.getInstance();
                        Bundle bundle = new Bundle();
                        PaymentData pd = (PaymentData) item;
                        bundle.putSerializable(getString(R.string.bundle_paypal), pd);
                        paypalFragment.setArguments(bundle);
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3)).replace(R.id.container, paypalFragment).addToBackStack(null).commit();
                    } else if (((PaymentData) item).getData() != null && ((PaymentData) item).getData().get("paypal") != null) {
                        Fragment paypalFragment = PaypalDetailFragment.getInstance();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(getString(R.string.bundle_paypal), (PaymentData) item);
                        paypalFragment.setArguments(bundle);
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3)).replace(R.id.container, paypalFragment).addToBackStack(null).commit();
                    } else if (((PaymentData) item).getData().isEmpty()) {

                        new AlertDialog.Builder(getContext()).setMessage(getString("delete_paymentdata")).setPositiveButton(getString("yes"), (dialog, whichButton) -> {
                            // Deletes on the backend first; only on success is the entry removed
                            // from the shared copy in Application and from the adapter at the
                            // clicked position, both on the main thread.
                            Backend.getDefault().delete("paymentData", ((PaymentData) item).getId(), new Callback() {

                                @Override
                                public void onResponse(Call call, Response response) {
                                    BackgroundExecutor.executeOnMainThread(() -> {
                                        Application.getSharedInstance().deletePaymentData((PaymentData) item);
                                        mAdapter.remove(position);
                                    });
                                }

                                @Override
                                public void onFailure(Call call, IOException e) {
                                    // A failed delete leaves the list unchanged and shows the
                                    // parsed APIError, or the raw exception if parsing fails.
                                    APIError apiError = Utils.fromJson(e.getMessage(), APIError.class);
                                    BackgroundExecutor.executeOnMainThread(() -> {
                                        if (apiError != null) {
                                            showError(apiError);
                                        } else {
                                            showError(e);
                                        }
                                    });
                                }
                            });
                        }).setNegativeButton(getString("no"), null).show();
                    }
                }
            } else {
                // While ordering, the choice goes back as a sticky PaymentDataSelectedEvent and
                // the screen is popped; saved data without details is not sent, but the pop still
                // happens.
                if (item instanceof PaymentData && !Utils.isNull((((PaymentData) item).getData()))) {
                    PaymentData p = (PaymentData) item;
                    EventBus.getDefault().postSticky(new PaymentDataSelectedEvent(p, p.getPaymentMethodId()));
                } else if (item instanceof PaymentMethod) {
                    EventBus.getDefault().postSticky(new PaymentDataSelectedEvent(((PaymentMethod) item).getId()));
                } else if (item instanceof com.stripe.android.model.PaymentMethod) {
                    // Stripe cards are always reported under the Stripe database id, whatever
                    // method was clicked before.
                    methodId = getString(R.string.stripe_db_id);
                    EventBus.getDefault().postSticky(new PaymentDataSelectedEvent((com.stripe.android.model.PaymentMethod) item, methodId));
                }
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });


        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Drops the view references that are rebuilt in onCreateView; mMethods and mAdapter are kept,
     * so onResume can reattach the adapter.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mRootView = null;
        mMenuToolbar = null;
        mSkip = null;
    }

    /**
     * Any CancelEvent received while resumed sends the user on to the main activity.
     */
    @Subscribe
    public void onEvent(CancelEvent cancelEvent) {
        EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, mContext));
    }

    /**
     * Unregistered while paused, so events are handled only while this screen is in front.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering again delivers the last sticky CouponEvent and FinishSetupEvent, if any are
        // still held.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // Reattaches the existing adapter when the list has none, so returning to the screen does
        // not need a reload.
        if (getActivity() != null && !getActivity().isFinishing() && mMethods != null && mAdapter != null) {
            if (mMethods.getAdapter() == null) {
                mMethods.setAdapter(mAdapter);
            }
        }
    }

    /**
     * The coupon event is left sticky, so the label is filled in again each time onResume
     * registers, for example after returning from CouponFragment.
     */
    @Subscribe(sticky = true)
    public void onEvent(CouponEvent couponEvent) {
        // Shown as "code - amount", with the amount formatted in this screen's currency.
        mCouponCode.setText(String.format("%s - %s", couponEvent.getmCoupon().getCode(), couponEvent.getmCoupon().getFormattedAmount(currencyCode)));
    }

    @Subscribe(sticky = true)
    public void onEvent(FinishSetupEvent finishSetupEvent) {

        Log.d("test", "onEvent: onfisnifhsetupevent");
        // On success, the account fields are read from the event data as nested maps; a missing or
        // wrongly typed field returns early, before any navigation and before the sticky event is
        // removed.
        if (finishSetupEvent.isSuccess()) {
            if (finishSetupEvent.getData() != null) {
                try {
                    Map<String, Object> account = (Map<String, Object>) finishSetupEvent.getData().get("account");
                    String maskedIban = String.valueOf(account.get("masked_iban"));
                    Map<String, Object> bankDetails = (Map<String, Object>) account.get("bank");
                    String bankName = String.valueOf(bankDetails.get("bank_name"));
                    if (Boolean.TRUE.equals(bankDetails.get("has_logo"))) {
                        String bankLogoUrl = String.valueOf(bankDetails.get("logo"));
                    }

                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }

                } catch (ClassCastException | NullPointerException e) {
                    e.printStackTrace();
                    return;
                }
            }
            // After a successful setup, login flow moves on to the main activity, and the main
            // screen goes back only if there is something on the back stack.
            if (getActivity() instanceof LoginActivity) {
                EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, mContext));
            } else if (getActivity() instanceof MainActivity && getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.BACK));
            }
        } else {
            // A failed setup shows the error message in a dialog and stays on this screen.
            final Throwable error = finishSetupEvent.getError();
            new AlertDialog.Builder(getActivity())
                    .setMessage(error.getMessage())
                    .setNeutralButton(getString("ok"), null).show();
        }
        // Removed after handling so the same result is not handled again on the next onResume.
        EventBus.getDefault().removeStickyEvent(finishSetupEvent);
    }

}
