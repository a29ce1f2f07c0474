/*
 * Confirmation dialog for a payment method, shown full screen on a translucent background. The
 * four-argument constructor stores the payment method label, a PayPal flag and a confirm listener,
 * and onCreate reads them to choose one of two layouts. In the text layout, the title and message
 * are picked by comparing the label with localized strings from Application, and the stored
 * company name fills the direct debit message. Yes runs the supplied listener, while No or a tap
 * on the root view dismisses. The PayPal layout only shows a loading message and wires no buttons.
 */
package com.peldafen.passenger.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.Company;

import androidx.core.content.ContextCompat;

public class DialogAddPayment extends Dialog{

    private View.OnClickListener mClickListener;

    private boolean isPaypal;

    private String mPaymentMethod;
    private Button mNo;
    private Button mYes;
    private TextView mTitle;
    private TextView mMessage;
    private ViewGroup mRootView;
    private Application mApplication;

    private String mCompanyName;

    public DialogAddPayment(final Context context) {
        super(context);

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApplication = Application.getSharedInstance();

        // isPaypal and mPaymentMethod are set only by the four-argument constructor. With the
        // other constructors, isPaypal is false and mPaymentMethod stays null, so this branch
        // needs that constructor.
        if (!isPaypal) {
            setContentView(R.layout.dialog_payment_info_text);
            mRootView = findViewById(R.id.rootview);
            mTitle = findViewById(com.stripe.android.R.id.title);
            // These are defaults, overwritten below when the label matches one of the three known
            // methods; an unmatched label keeps them.
            mTitle.setText(mApplication.getString("on_account_dialog_titel"));
            mMessage = findViewById(R.id.message);
            mMessage.setText(mApplication.getString("direct_debit_dialog_message"));
            mNo = findViewById(R.id.no);
            mNo.setText(mApplication.getString("no"));
            mYes = findViewById(R.id.yes);
            mYes.setText(mApplication.getString("yes"));

            // The company is stored as JSON in preferences. When the preference is empty,
            // mCompanyName stays null.
            String company = Application.getPrefString(R.string.shared_pref_company, "");
            if (!TextUtils.isEmpty(company)) {
                mCompanyName = Utils.fromJson(company, Company.class).getName();
            }

            if (mPaymentMethod.equals(mApplication.getString("on_account"))) {
                mTitle.setText(mApplication.getString("on_account_dialog_titel"));
                mMessage.setText(mApplication.getString("on_account_dialog_message"));
            } else if (mPaymentMethod.equals(mApplication.getString("creditcard"))) {
                mTitle.setText(mApplication.getString("cerditcard_dialog_titel"));
                mMessage.setText(mApplication.getString("creditcard_dialog_message"));
            } else if (mPaymentMethod.equals(mApplication.getString("direct_debit"))) {
                mTitle.setText(mApplication.getString("direct_debit_dialog_titel"));
                // The company name is supplied as both format arguments of the localized message.
                mMessage.setText(String.format(mApplication.getString("direct_debit_dialog_message"), mCompanyName, mCompanyName));
            }
        } else {
            setContentView(R.layout.dialog_payment_info_img);
            mRootView = findViewById(R.id.rootview);
            mMessage = findViewById(R.id.message);
            mMessage.setText(mApplication.getString("loading_paypal"));
        }

        final Window window = getWindow();
        // The window fills the screen with dimming turned off; the translucent colour drawable
        // provides the backdrop instead.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.black_translusent)));
        // Only the text layout looks up the buttons. In the PayPal layout mNo and mYes stay null,
        // so no listeners are set.
        if (!isPaypal) {
            mRootView.setOnClickListener(view -> dismiss());

            mNo.setOnClickListener(view -> dismiss());

            // Yes does not dismiss the dialog here; closing it is left to the supplied listener.
            mYes.setOnClickListener(mClickListener);
        }
    }

    public DialogAddPayment(final Context context, final int themeResId) {
        super(context, themeResId);
    }

    protected DialogAddPayment(final Context context, final boolean cancelable, final DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public DialogAddPayment(final Context context, String paymentmethod, boolean ispaypal, View.OnClickListener clickListener) {
        super(context);
        mPaymentMethod = paymentmethod;
        isPaypal = ispaypal;
        mClickListener = clickListener;
    }
}
