/*
 * Lets the user submit a debtor code to set up an on-account payment method with the company.
 * onCreate reads the company's name and phone from a stored JSON preference. onCreateView then
 * puts the name into the bottom text, and onActivityCreated puts the phone into the call text. The
 * request button starts disabled, and a text watcher turns it on once the trimmed input is
 * non-empty. Tapping it posts the code to the backend. Known error codes become dialogs on the
 * main thread, and a parsed success is stored locally before the back stack is popped past the
 * previous screen.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonObject;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Company;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.views.MenuToolbar;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class OnAccountRequestFragment extends BaseFragment
{
    private TextView mCallCompany;
    private AppCompatEditText mDebtorCode;
    private Button mRequest;
    private ViewGroup mRootView;
    private MenuToolbar mToolbar;
    private String mCompanyPhone;
    private String mCompanyName;

    /**
     * Fills both mCompanyPhone and mCompanyName from the stored company JSON. When the preference
     * is missing or empty, both keep their current values, which are null on a fresh instance. It
     * runs from onCreate, so the name is set before onCreateView uses it.
     */
    private void getCompanyPhone()
    {
        String json = Application.getPrefString(R.string.shared_pref_company, "");

        if(!TextUtils.isEmpty(json))
        {
            Company company = Utils.fromJson(json, Company.class);
            mCompanyPhone = company.getPhoneNumber();
            mCompanyName = company.getName();
        }
    }

    public static OnAccountRequestFragment getInstance()
    {
        return new OnAccountRequestFragment();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The localized prefix is joined to the pattern before String.format runs, so that prefix
        // must not contain % sequences. The phone number becomes the link text of an anchor, which
        // Html.fromHtml renders without an underline style.
        mCallCompany.setText(Html.fromHtml(String.format(getString("on_account_call") +
                "<a STYLE=\"text-decoration:none\" href=\"http://google.com\">%s</a>", mCompanyPhone)));

        mToolbar.setTitle(getString("title_on_account_request"));
        mToolbar.setLogo(R.drawable.back_arrow);
        mToolbar.setMode(ToolbarMode.BACK);

        // Each tap sends a new request. The button is not disabled while a request is pending.
        mRequest.setOnClickListener((view) ->
        {
            JsonObject data = new JsonObject();
            // The code is trimmed, matching the watcher's rule that whitespace-only input counts
            // as empty.
            data.addProperty("debtorCode", mDebtorCode.getText().toString().trim());
            Backend.getDefault().post("paymentMethods", data, "on_account", "setup", new Callback()
            {
                @Override
                public void onFailure(Call call, IOException e)
                {
                    // The exception message is parsed as an APIError JSON body. When that gives
                    // null, the raw exception is shown instead.
                    APIError error = Utils.fromJson(e.getMessage(), APIError.class);

                    BackgroundExecutor.executeOnMainThread(() ->
                    {
                        if(error != null)
                        {
                            // This code is compared case-sensitively, while the duplicate check
                            // below ignores case. Any other code goes to the generic error
                            // display.
                            if("DEBTOR_NOT_FOUND".equals(error.getCode()))
                            {
                                new AlertDialog.Builder(getActivity())
                                        .setMessage(getString("no_debtor_found"))
                                        .setNegativeButton(getString("ok"), null).show();
                            }
                            else if("DUPLICATE_ONACCOUNT_PAYMENTDATA".equalsIgnoreCase(error.getCode()))
                            {
                                new AlertDialog.Builder(getActivity())
                                        .setMessage(getString("duplicate_paymentdata"))
                                        .setNegativeButton(getString("ok"), null).show();
                            }
                            else
                            {
                                showError(error);
                            }
                        }
                        else
                        {
                            showError(e);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException
                {
                    // The body is read once here. A null parse result leaves the user on this
                    // screen with no feedback.
                    PaymentData data = Utils.fromJson(response.body().string(), PaymentData.class);

                    if(data != null)
                    {
                        // The new payment data is stored before navigating. The pop looks up the
                        // entry at count minus 2 and removes it inclusively. With three entries,
                        // index 1 is found, and entries 1 and 2 are removed, leaving entry 0 on
                        // top.
                        Application.addPaymentData(data);

                        // Pop back to the entry below the previous one, including it
                        if(getActivity() != null)
                            getActivity().getSupportFragmentManager().popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryAt(getActivity().getSupportFragmentManager().getBackStackEntryCount() - 2).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                }
            });
        });

        // onCreateView has already attached the watcher, so the button stays off until the user
        // types a non-blank code.
        mRequest.setEnabled(false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getCompanyPhone();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        mRootView = (ViewGroup)inflater.inflate(R.layout.fragment_on_account_request, container, false);
        mToolbar = mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.menu_toolbar);
        mCallCompany = mRootView.findViewById(R.id.call_text);
        mDebtorCode = mRootView.findViewById(R.id.debtor_name);
        mDebtorCode.setHint(getString("debiteuren_hint"));
        mRequest = mRootView.findViewById(R.id.request_button);
        // The bottom text's {{company}} placeholder gets mCompanyName, or an empty string when no
        // company preference was stored. This depends on onCreate having already called
        // getCompanyPhone.
        mRequest.setText(getString("request_on_account"));
        ((TextView)mRootView.findViewById(R.id.top_text)).setText(getString("on_account_top_text"));
        ((TextView)mRootView.findViewById(R.id.bottom_text)).setText(getString("new_on_account_bot_text").replace("{{company}}", mCompanyName != null ? mCompanyName : ""));
        ((TextView)mRootView.findViewById(R.id.info_text)).setText(getString("no_debtor_code"));

        mDebtorCode.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Whitespace-only input disables the button. Non-blank input enables it only if it
                // is currently disabled.
                if(editable.toString().trim().isEmpty())
                {
                    mRequest.setEnabled(false);
                }
                else if(!editable.toString().trim().isEmpty() && !mRequest.isEnabled())
                {
                    mRequest.setEnabled(true);
                }
            }
        });
        return mRootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
}
