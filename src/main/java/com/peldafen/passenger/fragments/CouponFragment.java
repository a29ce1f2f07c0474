/*
 * Lets a passenger enter a coupon code, checks it against the backend and hands the accepted
 * coupon back to the previous screen. Views are bound in onCreateView, arguments are read in
 * onCreate, and listeners are wired in onActivityCreated. Tapping validate sends the code, plus
 * the ride date when one was passed, to the "coupon" endpoint. A failure maps the error code to a
 * message and a red icon. A success stores the coupon, shows the discount panel and fills in the
 * discount label. The use button posts the coupon as a sticky CouponEvent and pops the back stack.
 */
package com.peldafen.passenger.fragments;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Coupon;
import com.peldafen.passenger.events.CouponEvent;
import com.peldafen.passenger.views.MenuToolbar;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import org.greenrobot.eventbus.EventBus;

import androidx.core.content.ContextCompat;

public class CouponFragment extends BaseFragment{

    /* Layout Controls */
    private ViewGroup mRootView;
    private TextView  mPriceNumber;
    private TextView  mDiscountNumber;
    private TextView  mDiscountedPrice;
    private AppCompatEditText mCouponCode;
    private Button    mValidate;
    private Button    mUseCoupon;
    private ViewGroup mBottomContainer;
    private TextView  mFarePrice;
    private TextView  mFareDiscount;

    private ImageView mImage;
    private TextView  mTopText;

    private MenuToolbar mToolbar;

    /* Members */
    private Coupon mCoupon;
    /**
     * Currency passed to Utils.priceFormat for fixed discounts; taken from the arguments, or from
     * getString("currency_code") when the argument is absent.
     */
    private String mCurrencyCode;
    /**
     * Holds the raw coupon amount for "fixed" coupons and the amount divided by 100 for
     * "percentage" coupons, so its unit depends on the discount type.
     */
    private float  discount;
    /**
     * Set in onActivityCreated; the focus listener and onDestroy both use it, so they rely on
     * onActivityCreated having run.
     */
    private InputMethodManager imm;
    /**
     * Never null: onCreate defaults it to "", and an empty value means no requestedDate parameter
     * is sent.
     */
    private String mRequestedDate;

    /**
     * Reads the discount type of mCoupon and writes the formatted discount into mDiscountNumber;
     * any type other than "fixed" or "percentage" leaves both discount and the label unchanged. It
     * must run only after mCoupon has been set by a successful validation.
     */
    private void calculatePrice(){
        if("fixed".equals(mCoupon.getDiscountType())){
            // For example, an amount of "250" stores 250, and 250 / 100 = 2.5 is what gets
            // formatted in mCurrencyCode.
            discount = Float.valueOf(mCoupon.getAmount());

            // Html.fromHtml(String) is the only form before API 24 (N); from N on, the overload
            // with FROM_HTML_MODE_COMPACT is used instead.
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
                mDiscountNumber.setText(Html.fromHtml(String.format("<b> \t%s </b>", Utils.priceFormat(this.discount / 100.0f, mCurrencyCode))));
            }
            else {
                mDiscountNumber.setText(Html.fromHtml(String.format("<b> \t%s </b>", Utils.priceFormat(this.discount / 100.0f, mCurrencyCode)), Html.FROM_HTML_MODE_COMPACT));
            }
        } else if("percentage".equals(mCoupon.getDiscountType())){
            // An amount of "10" stores 0.1 here, and that same value is what the label prints in
            // front of the percent sign.
            discount = Float.valueOf(mCoupon.getAmount()) / 100.0f;
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                mDiscountNumber.setText(Html.fromHtml(String.format("<b> \t%s%%</b>", discount)));
            }
            else {
                mDiscountNumber.setText(Html.fromHtml(String.format("<b> \t%s%%</b>", discount), Html.FROM_HTML_MODE_COMPACT));
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mToolbar.setCancel();
        mToolbar.setMode(ToolbarMode.BACK);
        mToolbar.setTitle(getString("coupon_add_title"));

        // The keyboard service is fetched once here and reused for every show and hide call.
        imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

        mValidate.setOnClickListener(v -> {
            // The button is hidden once a request starts, so a second tap while it is invisible
            // sends nothing.
            if(mValidate.getVisibility() == View.VISIBLE) {
                // Dropping focus triggers the focus listener, which hides the soft keyboard.
                mCouponCode.clearFocus();
                showLoader("loading");
                mValidate.setVisibility(View.INVISIBLE);

                ArrayList<String> names = new ArrayList<>();
                names.add("couponCode");
                ArrayList<String> values = new ArrayList<>();
                // The code is upper-cased and trimmed before sending, so " abc1 " is sent as
                // "ABC1".
                values.add(mCouponCode.getText().toString().toUpperCase().trim());

                if(!mRequestedDate.isEmpty()) {
                    names.add("requestedDate");
                    values.add(mRequestedDate);
                }

                // Parameter names and values are paired by index, so both lists must grow
                // together.
                Backend.getDefault().get("coupon", names, values, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // The exception message is parsed as JSON; when that yields no APIError,
                        // the raw exception is shown instead.
                        final APIError error = Utils.fromJson(e.getMessage(), APIError.class);

                        BackgroundExecutor.executeOnMainThread(() -> {
                            // Any failure hides the discount panel, so the price details from an
                            // earlier success do not stay on screen.
                            mBottomContainer.setVisibility(View.GONE);
                            if(error != null) {
                                // Each recognised code shows its own message and tints the coupon
                                // icon red. The first few codes are compared ignoring case.
                                if("KMKEQ".equalsIgnoreCase(error.getCode()) || "COUPON_NOT_FOUND".equalsIgnoreCase(error.getCode())) {
                                    showMessage(getString("coupon_unavailable"));
                                    mImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.red));
                                } else if("GY0E4".equalsIgnoreCase(error.getCode())) {
                                    showMessage(getString("coupon_depleted"));
                                    mImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.red));
                                } else if("COUPON_EXPIRED".equalsIgnoreCase(error.getCode())) {
                                    showMessage(getString("coupon_expired"));
                                    mImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.red));
                                } else if("COUPON_USED".equalsIgnoreCase(error.getCode())) {
                                    showMessage(getString("coupon_already_used"));
                                    mImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.red));
                                } else if("USAGE_LIMIT_REACHED".equalsIgnoreCase(error.getCode())) {
                                    showMessage(getString("coupon_limit_reached"));
                                    mImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.red));
                                } else if("CUSTOMER_USAGE_LIMIT_REACHED".equals(error.getCode())) {
                                    showMessage(getString("coupon_customer_limit_reached"));
                                    mImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.red));
                                } else if("COUPON_CODE_NOT_STARTED".equals(error.getCode())) {
                                    showMessage(getString("coupon_not_started"));
                                    mImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.red));
                                } else if("CUSTOMER_BALANCE_EMPTY".equals(error.getCode())) {
                                    showMessage(getString("coupon_customer_balance_empty"));
                                    mImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.red));
                                } else if("COUPON_CODE_ENDED".equals(error.getCode())) {
                                    showMessage(getString("coupon_ended"));
                                    mImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.red));
                                } else if("COUPON_CODE_NOT_VALIDATED".equals(error.getCode())) {
                                    showMessage(getString("coupon_not_validated"));
                                    mImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.red));
                                } else showError(error);
                            } else showError(e);
                            // The loader is hidden after every failure branch, including the
                            // generic ones.
                            hideLoader("loading");
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is read on the callback thread before switching to the main
                        // thread, since OkHttp response bodies can be read only once and reading
                        // blocks.
                        final String body = response.body().string();
                        BackgroundExecutor.executeOnMainThread(() -> {
                            // mCoupon must be set before calculatePrice, which dereferences it.
                            mCoupon = Utils.fromJson(body, Coupon.class);
                            mImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.green));
                            mCouponCode.setTextColor(ContextCompat.getColor(getActivity(), R.color.green));
                            // The field has no focus at this point, so the text watcher does not
                            // show the validate button again when " validated" is appended.
                            mCouponCode.setText(String.format("%s %s", mCouponCode.getText().toString(), getString("validated")));
                            mBottomContainer.setVisibility(View.VISIBLE);
                            calculatePrice();

                            hideLoader("loading");
                        });
                    }
                });
            }
        });

        mUseCoupon.setOnClickListener(v -> {
            // Posted as sticky so a subscriber that registers after this fragment is popped still
            // receives the coupon.
            EventBus.getDefault().postSticky(new CouponEvent(mCoupon));
            getActivity().getSupportFragmentManager().popBackStack();
        });

        mCouponCode.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus){
                // Regaining focus resets the colour, clears the appended status text and hides the
                // discount panel, so a new code must be validated again.
                mCouponCode.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_default));
                mCouponCode.setText("");
                imm.showSoftInput(mCouponCode, InputMethodManager.SHOW_IMPLICIT);
                mBottomContainer.setVisibility(View.GONE);
            } else {
                imm.hideSoftInputFromWindow(mCouponCode.getWindowToken(), 0);
            }
        });

        mCouponCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The validate button shows only while the field is focused and holds non-blank
                // text; changes made without focus leave it as it is.
                if(!charSequence.toString().trim().isEmpty() && mCouponCode.isFocused()){
                    mValidate.setVisibility(View.VISIBLE);
                } else if(mCouponCode.isFocused()){
                    mValidate.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Tapping outside the field clears focus, which hides the keyboard through the focus
        // listener.
        mRootView.setOnClickListener(v -> mCouponCode.clearFocus());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is dereferenced directly, so this fragment must be created with an
        // arguments Bundle.
        mCurrencyCode = getArguments().getString(getString(R.string.bundle_currency_code), getString("currency_code"));
        mRequestedDate = getArguments().getString(getString(R.string.bundle_ride_date), "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup)inflater.inflate(R.layout.fragment_add_coupon, container, false);
        mToolbar = mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.menu_toolbar);
        mCouponCode = mRootView.findViewById(R.id.code);
        mCouponCode.setHint(getString("enter_coupon"));
        mPriceNumber = mRootView.findViewById(R.id.price_number);
        mDiscountNumber = mRootView.findViewById(R.id.discount_number);
        mDiscountedPrice = mRootView.findViewById(R.id.discounted_price);
        mValidate = mRootView.findViewById(R.id.button_validate);
        mValidate.setText(getString("button_validate_code"));
        mUseCoupon = mRootView.findViewById(R.id.button_use);
        mUseCoupon.setText(getString("use_coupon"));
        mBottomContainer = mRootView.findViewById(R.id.bottom_container);
        mImage = mRootView.findViewById(R.id.coupon_icon);
        mTopText = mRootView.findViewById(R.id.top_text);
        mTopText.setText(getString("add_coupon_top_text"));
        mFarePrice = mRootView.findViewById(R.id.price);
        mFarePrice.setText(getString("coupon_price_text"));
        mFareDiscount = mRootView.findViewById(R.id.discount);
        mFareDiscount.setText(getString("coupon_discount_text"));
        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Hides the keyboard in case the field still had focus when the fragment went away.
        imm.hideSoftInputFromWindow(mCouponCode.getWindowToken(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
