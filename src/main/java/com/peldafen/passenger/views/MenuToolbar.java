/*
 * Toolbar whose left button acts by mode, opening the drawer, navigating back or cancelling, each
 * by posting an event on the default EventBus. It also subscribes to ToolbarEvent on that bus,
 * which either swaps the left icon and mode or toggles the call button. The call button opens the
 * dialer with the company phone number read from the JSON company in preferences. The cancel
 * button posts a sticky back navigation. The toolbar registers on inflation, registers again on
 * attach if needed, and unregisters on detach.
 */
package com.peldafen.passenger.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.Company;
import com.peldafen.passenger.events.CancelEvent;
import com.peldafen.passenger.events.DrawerEvent;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.ToolbarEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MenuToolbar extends LinearLayout {

    private ImageButton mHamburger;
    private ToolbarMode mMode = ToolbarMode.HAMBURGER;
    private ImageButton mCall;
    private ImageButton mCancel;
    private String mCompanyPhone;
    private TextView mTitle;

    @Subscribe
    public void onEvent(final ToolbarEvent event) {

        // A non-zero icon resource marks a mode change, while zero means the event only carries
        // the call button's visibility; visibility events leave the mode unchanged.
        if (event.mIconResId != 0) {
            setLogo(event.mIconResId);
            mMode = event.mMode;
        } else {
            setCallVisablility(event.mVisable);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Registering here, before attach, lets events posted during setup reach the toolbar.
        // onAttachedToWindow re-registers only when a detach has removed it, since EventBus
        // rejects registering the same subscriber twice.
        EventBus.getDefault().register(this);

        mHamburger = findViewById(R.id.toolbar_hamburger);
        mTitle = findViewById(R.id.toolbar_title);
        mCall = findViewById(R.id.toolbar_call);
        mCancel = findViewById(R.id.toolbar_cancel);
        // Shows the call button at inflation; setCallVisablility hides it again when no company is
        // stored.
        if (mCall != null) {
            setCallVisablility(true);
        }
        if (mHamburger != null) {
            mHamburger.setOnClickListener(view -> {
                switch (mMode) {
                    case HAMBURGER:
                        EventBus.getDefault().post(new DrawerEvent(true));
                        break;
                    case BACK:
                        // The event is posted sticky, so a subscriber that registers later still
                        // receives the back navigation.
                        EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.BACK));
                        break;
                    case CANCEL:
                        // In CANCEL mode the cancel event is posted only while the button is
                        // visible, for example not after clearLogo.
                        if (mHamburger.getVisibility() == View.VISIBLE) {
                            EventBus.getDefault().post(new CancelEvent());
                        }
                        break;
                }
            });
        }

        if (mCall != null) {
            mCall.setOnClickListener(view -> {
                if (view.getVisibility() == View.VISIBLE) {
                    String uri = "tel:" + mCompanyPhone;
                    // ACTION_DIAL opens the dialer with the number filled in rather than placing
                    // the call. The new-task flag is needed because the activity is started
                    // through the shared Application instance, not an Activity.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Application.getSharedInstance().startActivity(intent);
                }
            });
        }

        if (mCancel != null) {
            mCancel.setOnClickListener(view -> {
                EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.BACK));
            });
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    public ToolbarMode getMode() {
        return mMode;
    }

    public void setMode(ToolbarMode mode) {
        mMode = mode;
    }

    public void setLogo(int resId) {
        if (mHamburger != null) {
            mHamburger.setImageResource(resId);
        }
    }

    public void clearLogo() {
        // Only hides the button; the mode and click listener stay as they are.
        mHamburger.setVisibility(View.INVISIBLE);
    }

    public void setCallVisablility(boolean show) {
        if (show) {
            // The button is looked up again here in case this runs before onFinishInflate has
            // found it.
            if (mCall == null) {
                mCall = findViewById(R.id.toolbar_call);
            }

            if (mCall == null) {
                return;
            }

            mCall.setVisibility(VISIBLE);

            // The phone number is read once and cached. If no company is stored, show becomes
            // false, so the button made visible above is hidden below; for example, an empty
            // preference string gives VISIBLE and then INVISIBLE.
            if (mCompanyPhone == null) {
                String company = Application.getPrefString(R.string.shared_pref_company, "");
                if (!TextUtils.isEmpty(company)) {
                    mCompanyPhone = Utils.fromJson(company, Company.class).getPhoneNumber();
                } else {
                    show = false;
                }
            }
        }

        // INVISIBLE keeps the button's space in the layout, whereas setCancel uses GONE to remove
        // it.
        if (!show && mCall != null) {
            mCall.setVisibility(INVISIBLE);
        }
    }

    public void setCancel() {
        // Assumes both buttons were found at inflation; the call button is replaced by the cancel
        // button.
        mCall.setVisibility(GONE);
        mCancel.setVisibility(VISIBLE);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public MenuToolbar(final Context context) {
        super(context);
    }

    public MenuToolbar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuToolbar(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
