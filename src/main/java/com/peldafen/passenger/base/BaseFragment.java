/*
 * Base fragment that sends loader requests by tag to its host BaseActivity's loader manager, shows
 * error and message dialogs, and builds shared Joda date formatters. The formatters are static,
 * built on the first onCreate, and fixed to the Europe/Amsterdam zone. showError turns a throwable
 * into a dialog, a logout, or a timed loader. The mErrorShowing flag keeps most dialogs to one at
 * a time; it is cleared through onClick and onDismiss, because the fragment registers itself as
 * the listener on its dialogs. onPause hides the "loading" loader and the soft keyboard, and
 * onResume logs a screen-view event named after the class.
 */
package com.peldafen.passenger.base;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class BaseFragment extends Fragment implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
    public ArrayList<Integer> animlist;

    /**
     * Shared by every fragment instance and null until some BaseFragment runs onCreate.
     */
    public static DateTimeFormatter sDateFormat;
    public static DateTimeFormatter sDateFormatSecondary;
    public static DateTimeFormatter sReadFormat;
    public static DateTimeFormatter sReadFormatSecondary;
    public static DateTimeFormatter sDateFormat12Hour;

    public String getString(String key) {
        return Application.getSharedInstance().getString(key);
    }

    /**
     * Posted to the main thread, and the host is checked when the task runs, so a fragment
     * detached by then does nothing.
     */
    public void hideLoader(final String tag) {
        BackgroundExecutor.executeOnMainThread(() -> {
            if (getActivity() != null && getActivity() instanceof BaseActivity) {
                ((BaseActivity) getActivity()).getLoaderView().hide(tag);
            }
        });
    }

    protected boolean isErrorShowing() {
        return mErrorShowing;
    }

    /**
     * Checked right away, unlike hideLoader; returns false when the host is missing or not a
     * BaseActivity.
     */
    public boolean isLoaderShowing(String tag) {
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            return ((BaseActivity) getActivity()).getLoaderView().isShowing(tag);
        }
        return false;
    }

    public void logScreenView() {
        Bundle params = new Bundle();

        // Event name is "View_" plus the runtime class name, so a subclass named HomeFragment logs
        // "View_HomeFragment" with empty parameters.
        Utils.logFireBaseEvent("View_" + this.getClass().getSimpleName(), params);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The OK button of error dialogs clears the flag so the next error can open a dialog.
        mErrorShowing = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        animlist = new ArrayList<>();
        animlist.add(R.anim.fragment_enter);
        animlist.add(R.anim.fragment_exit);
        animlist.add(R.anim.fragment_enter_backstack);
        animlist.add(R.anim.fragment_exit_backstack);

        // Each formatter is built only while its field is null, so later fragments reuse the same
        // instances.
        if (sDateFormat == null) {
            sDateFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm").withZone(DateTimeZone.forID("Europe/Amsterdam"));
        }
        if (sReadFormat == null) {
            // Read format for timestamps with a numeric zone offset; the secondary one below also
            // accepts milliseconds.
            sReadFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ").withZone(DateTimeZone.forID("Europe/Amsterdam"));
        }
        if (sReadFormatSecondary == null) {
            sReadFormatSecondary = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withZone(DateTimeZone.forID("Europe/Amsterdam"));
        }
        if (sDateFormatSecondary == null) {
            sDateFormatSecondary = DateTimeFormat.forPattern("dd MMMM yyyy - HH:mm").withZone(DateTimeZone.forID("Europe/Amsterdam"));
        }
        if (sDateFormat12Hour == null) {
            // Same display as sDateFormatSecondary but with a 12-hour clock and an am/pm marker.
            sDateFormat12Hour = DateTimeFormat.forPattern("dd MMMM yyyy - hh:mm a").withZone(DateTimeZone.forID("Europe/Amsterdam"));
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Every dialog registers this as its dismiss listener, so closing it by any means resets
        // the flag.
        mErrorShowing = false;

    }

    @Override
    public void onPause() {
        super.onPause();

        // Only the "loading" tag is hidden; loaders under other tags, such as "loggingout", stay
        // open.
        hideLoader("loading");

        // remove the keyboard
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        logScreenView();




    }

    /**
     * True while a dialog opened by showMessage or by a guarded branch of showError is on screen.
     */
    private boolean mErrorShowing;

    /**
     * Returns null for a null throwable, for a missing or finishing host, and for branches that
     * show no dialog or do not return theirs.
     */
    public AlertDialog showError(Throwable e) {
        if (e == null) return null;
        e.printStackTrace();

        if (getActivity() != null && !getActivity().isFinishing()) {
            if (e instanceof APIError) {
                APIError apiError = (APIError) e;
                // A 401 logs the user out and then opens LoginActivity and finishes the activity,
                // whether the logout call succeeds or fails.
                if (apiError.getStatusCode() != null && apiError.getStatusCode() == 401 ) {
                    showLoader("loggingout");
                    // The activity is captured now because the fragment may be detached when the
                    // network callback runs.
                    final Activity activity = getActivity();
                    Backend.getDefault().getUserManager().logout(new Callback(){
                        @Override
                        public void onFailure(Call call, IOException e) {
                            hideLoader("loggingout");
                            // OkHttp callbacks run off the UI thread, so starting the activity is
                            // posted back to it.
                            activity.runOnUiThread(() -> {
                                activity.startActivity(new Intent(activity, LoginActivity.class));
                                activity.finish();
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            hideLoader("loggingout");
                            activity.runOnUiThread(() -> {
                                activity.startActivity(new Intent(activity, LoginActivity.class));
                                activity.finish();
                            });
                        }
                    });

                } else if (e.getMessage() != null && (Integer.valueOf(429).equals(apiError.getStatusCode()) || "VERIFICATION_ERROR".equalsIgnoreCase(apiError.getCode()))) {
                    // For a 429 status or a VERIFICATION_ERROR code, the server message is shown
                    // under the "error" title without checking or setting mErrorShowing, and the
                    // dialog is not returned.
                    new AlertDialog.Builder(getActivity())
                            .setNeutralButton(android.R.string.ok, this)
                            .setTitle(getString("error"))
                            .setMessage(e.getMessage())
                            .setOnDismissListener(this)
                            .show();
                } else if (e.getMessage() != null && Integer.valueOf(409).equals(apiError.getStatusCode()) && "NOT_ALLOWED_SENDER_RECEIVER_SAME".equalsIgnoreCase(apiError.getCode())) {
                    // A 409 with the same-sender-receiver code shows the text looked up by that
                    // code, also without using the flag.
                    new AlertDialog.Builder(getActivity())
                            .setNeutralButton(android.R.string.ok, this)
                            .setMessage(getString(apiError.getCode()))
                            .setOnDismissListener(this)
                            .show();
                } else if (!mErrorShowing && apiError.getCode() != null && !apiError.getCode().equals(getString(apiError.getCode()))) {
                    // Reached only when the lookup for the code differs from the code itself; a
                    // lookup that returns the code unchanged falls through to the generic message.
                    mErrorShowing = true;
                    Log.i("ERROR", "showError: " + e.getMessage());
                    return new AlertDialog.Builder(getActivity())
                            .setNeutralButton(android.R.string.ok, this)
                            .setMessage(getString(apiError.getCode()))
                            .setOnDismissListener(this)
                            .show();
                } else {
                    // Any other API error shows the generic "unknown_error" text.
                    if (!mErrorShowing) {
                        mErrorShowing = true;
                        Log.i("ERROR", "showError: " + e.getMessage());
                        return new AlertDialog.Builder(getActivity())
                                .setNeutralButton(android.R.string.ok, this)
                                .setMessage(getString("unknown_error"))
                                .setOnDismissListener(this)
                                .show();
                    }
                }
            } else if (e instanceof UnknownHostException) {
                // Host and timeout errors share the "error_unknown_host" text and are not shown
                // while Application.APP_ON_BACKGROUND is set.
                if (!mErrorShowing && !Application.APP_ON_BACKGROUND) {
                    mErrorShowing = true;
                    return new AlertDialog.Builder(getActivity())
                            .setNeutralButton(android.R.string.ok, this)
                            .setMessage(getString("error_unknown_host"))
                            .setOnDismissListener(this)
                            .show();
                }
            } else if (e instanceof SocketTimeoutException) {
                if (!mErrorShowing && !Application.APP_ON_BACKGROUND) {
                    mErrorShowing = true;
                    return new AlertDialog.Builder(getActivity())
                            .setNeutralButton(android.R.string.ok, this)
                            .setMessage(getString("error_unknown_host"))
                            .setOnDismissListener(this)
                            .show();
                }
            } else if (e.getMessage() != null && e.getMessage().contains("Expecting a JSON")) {
                // A message containing "Expecting a JSON" shows no dialog; it shows the "loading"
                // loader and hides it after 5000 ms.
                showLoader("loading");
                BackgroundExecutor.executeOnMainThread(() ->
                        hideLoader("loading"), 5000L);
            } else if (e.getMessage() != null && e.getMessage().contains("Failed to connect to")) {
                // Connection failures are recognised only by this text in the message.
                if (!mErrorShowing) {
                    mErrorShowing = true;
                    return new AlertDialog.Builder(getActivity())
                            .setNeutralButton(android.R.string.ok, this)
                            .setMessage(getString("failed_to_connect"))
                            .setOnDismissListener(this)
                            .show();
                }
            } else {
                if (!mErrorShowing) {
                    mErrorShowing = true;
                    Log.i("ERROR", "showError: " + e.getMessage());
                    return new AlertDialog.Builder(getActivity())
                            .setNeutralButton(android.R.string.ok, this)
                            .setMessage(getString("unknown_error"))
                            .setOnDismissListener(this)
                            .show();
                }

            }
        }
        return null;
    }

    /**
     * Shows a spinner with no label.
     */
    public void showLoader(String tag) {
        showLoader(tag, null);
    }

    protected void showLoader(String tag, String message) {
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).getLoaderView().show(tag, message);
        }
    }


    /**
     * The OK button has no click listener, so the flag is cleared only by the dismiss listener;
     * returns null while another flagged dialog is open.
     */
    public AlertDialog showMessage(String message) {
        if (!mErrorShowing) {
            mErrorShowing = true;
            return new AlertDialog.Builder(getActivity())
                    .setNeutralButton(android.R.string.ok, null)
                    .setMessage(message)
                    .setOnDismissListener(this)
                    .show();
        }
        return null;
    }
}
