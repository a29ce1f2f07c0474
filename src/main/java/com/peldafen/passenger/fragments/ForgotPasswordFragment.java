/*
 * Lets the user request a password reset by email. onCreateView inflates the layout, captions the
 * views and wires the send button. onActivityCreated then sets up the back-style toolbar and
 * prefills the email field from the arguments. A click checks the trimmed input against the
 * platform email pattern, shows a loader and passes the address to the user manager's
 * resetPassword. The OkHttp callback then switches to the main thread to hide the loader and show
 * either an error or a confirmation; dismissing the confirmation pops this fragment.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.views.MenuToolbar;

import java.io.IOException;

import okhttp3.Callback;
import okhttp3.Call;
import okhttp3.Response;

public class ForgotPasswordFragment extends BaseFragment {
    private ViewGroup mRootView;
    private MenuToolbar mMenuToolbar;
    private AppCompatEditText mEmail;
    private Button mButton;
    private TextView mInfoText;
    private TextView mEmailTitle;

    public ForgotPasswordFragment() {
    }

    public static ForgotPasswordFragment getInstance(){
        return new ForgotPasswordFragment();
    }



    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Toolbar setup and prefill are skipped when the host activity is gone or finishing, since
        // string lookups and view updates need a live host.
        if(getActivity() != null && !getActivity().isFinishing()){
            mMenuToolbar.setTitle(getString("title_forgot_password"));
            mMenuToolbar.setLogo(R.drawable.back_arrow);
            mMenuToolbar.setMode(ToolbarMode.BACK);
            if(getArguments() != null && getArguments().containsKey(getString(R.string.bundle_email))){
                if(mEmail.getText().toString().length() == 0) {
                    mEmail.setText(getArguments().getString(getString(R.string.bundle_email)));
                }
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup)inflater.inflate(R.layout.fragment_forgot_password, container, false);
        mMenuToolbar = mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.menu_toolbar);
        mEmail = mRootView.findViewById(R.id.forgot_password_email);
        mEmail.setHint(getString(R.string.forgot_password_hint));
        mInfoText = mRootView.findViewById(R.id.info_text);
        mInfoText.setText(getString("forgot_pw_info"));
        mEmailTitle = mRootView.findViewById(R.id.email);
        mEmailTitle.setText(getString("prompt_email"));

        mButton = mRootView.findViewById(R.id.forgot_password_button);
        mButton.setText(getString("button_send"));
        mButton.setOnClickListener(v-> {
            if(!android.util.Patterns.EMAIL_ADDRESS.matcher(mEmail.getText().toString().trim()).matches()){
                showMessage(getString(R.string.error_invalid_email));
            } else {
                // The "loading" tag must match the one given to hideLoader in both callbacks, or
                // the loader stays on screen.
                showLoader("loading");
                Backend.getDefault().getUserManager().resetPassword(mEmail.getText().toString().trim(), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // The failure message is parsed as APIError JSON on the callback thread
                        // before posting. A null parse result falls back to showing the raw
                        // exception.
                        APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                        BackgroundExecutor.executeOnMainThread(()-> {
                            hideLoader("loading");
                            if (error != null) {
                                // USER_NOT_FOUND gets its own localized message instead of the
                                // generic error display.
                                if("USER_NOT_FOUND".equals(error.getCode())){
                                    showMessage(getString("user_not_found"));
                                } else {
                                    showError(error);
                                }
                            } else {
                                showError(e);
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response){
                        BackgroundExecutor.executeOnMainThread(()-> {
                            hideLoader("loading");
                            // The fragment may have been detached while the request ran, and
                            // getString and the back-stack pop both need the activity.
                            if(getActivity() != null) {
                                // Navigation waits for the dialog to be dismissed, so the user
                                // sees the confirmation before the screen closes.
                                showMessage(getString("pasword_reset_successful"))
                                        .setOnDismissListener(dialogInterface -> getActivity().getSupportFragmentManager().popBackStack());
                            }
                        });
                    }
                });
            }
        });

        return mRootView;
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
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping view references lets the inflated hierarchy be released while the fragment
        // stays on the back stack. onCreateView assigns them again when the view is rebuilt.
        mRootView = null;
        mMenuToolbar = null;
        mEmail = null;
        mButton = null;
    }
}
