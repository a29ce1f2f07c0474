/*
 * Shows one saved payment card passed in through the arguments and lets the user make it the
 * default, delete it or change its label. The default is kept in a shared preference as a JSON
 * object holding a payment-method id and a payment-data id. Deleting first asks for confirmation,
 * then calls the backend, then removes the card from the app-wide store. Saving sends a
 * PaymentData carrying only the trimmed label together with the card's id. A successful delete or
 * save pops the back stack.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import com.google.gson.JsonObject;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.views.MenuToolbar;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

public class CreditcardDetailFragment extends BaseFragment{

    /* Layout Controls */
    private ViewGroup mRootView;

    private TextView  mCardHolder;
    private TextView  mCardNumber;
    private TextView  mExpireDate;
    private TextView  mCardDescription;
    private AppCompatEditText mDescription;
    private Switch mDefaultSwitch;
    private Button mButton;

    private TextView  mCardHolderTitle;
    private TextView  mExpireDateTitle;
    private TextView  mCardDescriptionTitle;
    private TextView  mDescriptionTitle;

    private MenuToolbar mToolbar;
    private ViewGroup mRemoveContainer;
    private ImageView mBrand;

    /* Members */
    private PaymentData card;

    /**
     * Returns a fragment without arguments; the caller must attach a Bundle holding the card under
     * bundle_creditcard, or no card details are filled in.
     */
    public static CreditcardDetailFragment getInstance(){
        return new CreditcardDetailFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(getArguments() != null) {
            // The card arrives as a Serializable PaymentData; with no arguments, card stays null.
            card = (PaymentData) getArguments().getSerializable(getString(R.string.bundle_creditcard));
        }

        mToolbar.setTitle(getString("title_creditcard_details"));
        mToolbar.setMode(ToolbarMode.BACK);
        mToolbar.setLogo(R.drawable.back_arrow);

        if(card != null){
            mCardHolder.setText(card.getHolderName());
            mCardNumber.setText(card.getCardNumber());

            if(card.getLabel() != null){
                mCardDescription.setText(card.getLabel());
                mDescription.setText(card.getLabel());
            }

            mExpireDate.setText(card.getExpireDate());

            // A missing preference falls back to "{}", which parses to an empty object, so both
            // has() checks fail and both ids become "".
            JsonObject defaultMethod = Utils.fromJson(Application.getPrefString(R.string.shared_pref_default_paymentmethod, "{}"), JsonObject.class);
            String paymentDataId = defaultMethod.has(getString(R.string.bundle_paymentdata_id)) ? defaultMethod.get(getString(R.string.bundle_paymentdata_id)).getAsString() : "";
            String paymentMethodId = defaultMethod.has(getString(R.string.bundle_paymentmethod_id)) ? defaultMethod.get(getString(R.string.bundle_paymentmethod_id)).getAsString() : "";

            // The switch is pre-checked only when the stored payment-data id equals this card's
            // id. This runs before the listener is attached, so the initial setChecked does not
            // rewrite the preference.
            if(paymentDataId.equals(card.getId())){
                mDefaultSwitch.setChecked(true);
            }

            // Brand names get the "ady_card_" prefix once: "visa" becomes "ady_card_visa", a name
            // that already has the prefix is kept, and a null brand stays null.
            String ref = card.getBrand() != null && !card.getBrand().startsWith("ady_card_") ? String.format("ady_card_%s", card.getBrand()) : card.getBrand();
            int resId = Application.getSharedInstance().getResId(ref, "mipmap");
            // When no mipmap matches the brand name, the generic creditcard drawable is shown.
            if(!Utils.isNull(resId)){
                mBrand.setImageResource(resId);
            } else mBrand.setImageResource(R.drawable.creditcard);
        }

        mDefaultSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Checking stores this card's two ids, replacing any earlier default. Unchecking
            // removes the preference outright.
            if(isChecked){
                JsonObject obj = new JsonObject();
                obj.addProperty(getString(R.string.bundle_paymentmethod_id), card.getPaymentMethodId());
                obj.addProperty(getString(R.string.bundle_paymentdata_id), card.getId());
                Application.setPrefString(R.string.shared_pref_default_paymentmethod, obj.toString());
            } else Application.removePref(R.string.shared_pref_default_paymentmethod);
        });

        mRemoveContainer.setOnClickListener(v -> new AlertDialog.Builder(getActivity())
                .setMessage(getString("delete_paymentdata"))
                .setPositiveButton(getString("yes"), (dialog, which) -> {
                    Backend.getDefault().delete("paymentData", card.getId(), new Callback() {
                        @Override public void onFailure(Call call, IOException e) { }

                        @Override
                        public void onResponse(Call call, Response response) {
                            // The local copy is removed only once a response arrives. The default
                            // preference is cleared as well when this card was the default.
                            Application.getSharedInstance().deletePaymentData(card);
                            if(mDefaultSwitch.isChecked()) {
                                Application.removePref(R.string.shared_pref_default_paymentmethod);
                            }
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    });
                })
                .setNegativeButton(getString("no"), null)
                .show());

        mButton.setOnClickListener(v -> {
            PaymentData data = new PaymentData();
            // The new PaymentData carries only the trimmed label; the card's id is passed to save
            // as its second argument.
            data.getData().put("label", mDescription.getText().toString().trim());
            showLoader("loading");

            data.save(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    final APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                    hideLoader("loading");
                    BackgroundExecutor.executeOnMainThread(() -> {
                        if(error != null)
                            showError(error);
                        else showError(e);
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read in full and discarded before the screen is closed.
                    response.body().string();
                    hideLoader("loading");
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            },card.getId());
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup)inflater.inflate(R.layout.fragment_creditcard_details, container, false);

        mCardHolder = mRootView.findViewById(R.id.card_holder);
        mCardNumber = mRootView.findViewById(R.id.creditcard_card_number);
        mExpireDate = mRootView.findViewById(R.id.expire_date);
        // This uses the same view id as mCardDescriptionTitle, so the "personal" text set below is
        // replaced by the card label in onActivityCreated whenever the label is not null.
        mCardDescription = mRootView.findViewById(R.id.card_number_title);
        mDescription = mRootView.findViewById(R.id.description);
        mDescription.setHint(getString("description_hint"));
        mDefaultSwitch = mRootView.findViewById(R.id.is_default_switch);
        mButton = mRootView.findViewById(R.id.button2);
        mButton.setText(getString("update_paymentmethod"));

        mToolbar = mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.menu_toolbar);
        mRemoveContainer = mRootView.findViewById(R.id.remove_container);
        mBrand = mRootView.findViewById(R.id.card_brand);

        mCardHolderTitle = mRootView.findViewById(R.id.card_holder_title);
        mCardHolderTitle.setText(getString("card_holder"));
        // Points at the same view as mCardDescription.
        mCardDescriptionTitle = mRootView.findViewById(R.id.card_number_title);
        mCardDescriptionTitle.setText(getString("personal"));
        mExpireDateTitle = mRootView.findViewById(R.id.expire_date_title);
        mExpireDateTitle.setText(getString("expire_date_title"));
        mDescriptionTitle = mRootView.findViewById(R.id.description_title);
        mDescriptionTitle.setText(getString("description"));
        TextView defaultTitle = mRootView.findViewById(R.id.set_default_text);
        defaultTitle.setText(getString("set_as_default"));
        TextView removeTitle = mRootView.findViewById(R.id.remove);
        removeTitle.setText(getString("paymentmethod_remove"));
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
}
