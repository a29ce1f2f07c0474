/*
 * Performs screen navigation for the app through one shared instance that is bound to the
 * FragmentManager of whichever activity last called getinstance and is registered on the default
 * EventBus. Screens are named by R.string resource ids, which the switches map to fragment
 * instances. Sticky NavigationEvents arrive on the main thread and are dispatched by type: start
 * an activity, add several fragments, reset the back stack and show a menu screen, replace the
 * container content, or handle back. Each handled event is removed from the sticky store;
 * registerEB and unregisterEB let the host switch delivery on and off.
 */
package com.peldafen.passenger.managers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.events.CloseAppEvent;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.OrderBackEvent;
import com.peldafen.passenger.events.OrderNextEvent;
import com.peldafen.passenger.fragments.AboutFragment;
import com.peldafen.passenger.fragments.ActiveRideFragment;
import com.peldafen.passenger.fragments.CreditcardDetailFragment;
import com.peldafen.passenger.fragments.ForgotPasswordFragment;
import com.peldafen.passenger.fragments.FragmentOrder;
import com.peldafen.passenger.fragments.IdealSetupFragment;
import com.peldafen.passenger.fragments.LoginFragment;
import com.peldafen.passenger.fragments.MapFragment;
import com.peldafen.passenger.fragments.OrdersOverviewFragment;
import com.peldafen.passenger.fragments.PaymentSettingsFragment;
import com.peldafen.passenger.fragments.ProfileFragment;
import com.peldafen.passenger.fragments.ValidateFBFragment;
import com.peldafen.passenger.fragments.ValidatePhoneNumberFragment;
import com.peldafen.passenger.fragments.VehicleFragment;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NavigationManager {

  /**
   * Shared instance returned by getinstance; its FragmentManager is swapped to whichever activity
   * called last.
   */
  private static NavigationManager sInstance;
  /**
   * Set only by getinstance and used there to detect a change of activity.
   */
  private Context mContext;
  private FragmentManager mFragmentManager;

  /**
   * The context must be an AppCompatActivity, or the cast throws ClassCastException.
   */
  public NavigationManager(Context context) {
    mFragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
  }

  /**
   * Trace: a first call with activity A creates the instance, finds mContext null, stores A and
   * its FragmentManager, and registers. A later call with activity B replaces both, and a repeated
   * call with A changes nothing. Registration is checked on every call, so a call after
   * unregisterEB registers again.
   */
  public static NavigationManager getinstance(Context context) {
    if (sInstance == null) {
      sInstance = new NavigationManager(context);
    }
    if (sInstance.mContext == null || !sInstance.mContext.equals(context)) {
      sInstance.mContext = context;
      sInstance.mFragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
    }
    if (!EventBus.getDefault().isRegistered(sInstance)) {
      EventBus.getDefault().register(sInstance);
    }
    return sInstance;
  }

  /**
   * Builds one transaction for all the ids in order and commits it once, so every fragment appears
   * together.
   */
  public void addFragments(ArrayList<Integer> fragmentIds, int containerId,
      List<Integer> fragAnimations, boolean addToBackstack) {
    Fragment fragment = null;
    final FragmentTransaction transaction = mFragmentManager.beginTransaction();
    for (int i = 0; i < fragmentIds.size(); i++) {
      switch (fragmentIds.get(i)) {
        case R.string.nav_about_fragment:
          fragment = AboutFragment.getInstance();
          break;

        case R.string.nav_forgot_password_fragment:
          fragment = ForgotPasswordFragment.getInstance();
          break;

        case R.string.nav_login_fragment:
          fragment = LoginFragment.getInstance();
          break;

        case R.string.nav_main_fragment:
          fragment = FragmentOrder.Companion.getInstance();
          break;

        case R.string.nav_map_fragment:
          fragment = MapFragment.getInstance();
          break;

        case R.string.nav_orders_overview_fragment:
          fragment = OrdersOverviewFragment.getInstance();
          break;

        case R.string.nav_payment_creditcard_fragment:
          fragment = CreditcardDetailFragment.getInstance();
          break;

        case R.string.nav_paymentsettings_fragment:
          fragment = PaymentSettingsFragment.getInstance();
          break;

        case R.string.nav_profile_fragment:
          fragment = ProfileFragment.getInstance();
          break;

        case R.string.nav_validate_fragment:
          fragment = ValidateFBFragment.getInstance();
          break;

        case R.string.nav_validate_phone_fragment:
          fragment = ValidatePhoneNumberFragment.getInstance();
          break;

        case R.string.nav_vehicle_fragment:
          fragment = VehicleFragment.getInstance();
          break;

        default:
          fragment = null;
          break;
      }
      // The first fragment replaces the container content, the others are added on top of it
      if (i == 0) {
        if (!addToBackstack) {
          transaction.replace(containerId, fragment);
        } else {
          transaction.replace(containerId, fragment, fragment.getClass().toString() + (mFragmentManager.getBackStackEntryCount() + 1)).addToBackStack("" + fragment.getId());
        }
      } else {
        if (!addToBackstack) {
          transaction.add(containerId, fragment);
        } else {
          transaction.add(containerId, fragment, fragment.getClass().toString() + (mFragmentManager.getBackStackEntryCount() + 1)).addToBackStack("" + fragment.getId());
        }
      }
      // Two ids set the enter and exit animations, four also set pop enter and pop exit, and any
      // other size sets none.
      if (fragAnimations != null) {
        if (fragAnimations.size() == 2) {
          transaction.setCustomAnimations(fragAnimations.get(0), fragAnimations.get(1));
        } else if (fragAnimations.size() == 4) {
          transaction.setCustomAnimations(fragAnimations.get(0), fragAnimations.get(1),
              fragAnimations.get(2), fragAnimations.get(3));
        }
      }
    }
    // Commit is asynchronous, so the fragments are attached after this method returns.
    transaction.commit();
  }

  /**
   * Sticky with ThreadMode.MAIN: events posted from background threads, or before this instance
   * registered, are handled on the main thread.
   */
  @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
  public void onEvent(final NavigationEvent event) {
    // Returning here skips removeStickyEvent, so the event stays sticky and a later registration
    // delivers it again.
    if(Application.APP_ON_BACKGROUND) {
      return;
    }
    switch (event.mType) {
      case ACTIVITY:
        startActivity(event.mStringId, event.mContext);
        break;

      case MULTIFRAGMENT:
        addFragments(event.mStringIds, event.mContainerId, event.mAnimList, event.mAddBackstack);
        break;

      case MENU:
        // MENU first pops back to and including the back stack entry with id 0, then shows the
        // target.
        if (mFragmentManager.getBackStackEntryCount() > 0) {
          mFragmentManager.popBackStackImmediate(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        showFragment(event.mStringId, event.mContainerId, event.mAnimList, event.mAddBackstack, event.mArgs);
        break;

      case REPLACEFRAGMENT:
        showFragment(event.mStringId, event.mContainerId, event.mAnimList, event.mAddBackstack, event.mArgs);
        break;

      case BACK:
          // Fragments in R.id.container that have their own back handling get backPressed;
          // otherwise an empty back stack closes the app and a non-empty one loses its top entry.
          Fragment frag = mFragmentManager.findFragmentById(R.id.container);
          if(frag instanceof FragmentOrder) {
            ((FragmentOrder) frag).backPressed();
          } else if(frag instanceof PaymentSettingsFragment) {
            ((PaymentSettingsFragment) frag).backPressed();
          } else if(frag instanceof ProfileFragment) {
            ((ProfileFragment) frag).backPressed();
          } else if(frag instanceof ActiveRideFragment) {
            ((ActiveRideFragment) frag).backPressed();
          } else if(frag instanceof IdealSetupFragment) {
            ((IdealSetupFragment)frag).backPressed();
          }  else if (mFragmentManager.getBackStackEntryCount() == 0) {
            EventBus.getDefault().post(new CloseAppEvent());
        } else if (mFragmentManager.getBackStackEntryCount() > 0) {
          removeFragment();
        }
        break;

      default:
        break;
    }
    // Removed after handling so that a later registration does not replay it.
    EventBus.getDefault().removeStickyEvent(event);
  }

  @Subscribe
  public void onEvent(OrderBackEvent event) {

  }

  @Subscribe
  public void onEvent(OrderNextEvent event) {

  }

  /**
   * The isRegistered check matters because EventBus throws when an already registered subscriber
   * registers again.
   */
  public void registerEB() {
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }
  }

  public void removeFragment() {
    // Pops one entry synchronously, so the back stack count is current when the method returns;
    // with an empty back stack it does nothing.
    if (mFragmentManager.getBackStackEntryCount() > 0) {
      mFragmentManager.popBackStackImmediate();
      int index = mFragmentManager.getBackStackEntryCount() - 1;
      if (index >= 0) {
        final FragmentManager.BackStackEntry backEntry = mFragmentManager.getBackStackEntryAt(index);
        backEntry.getName();
      }
    }
  }

  /**
   * Unlike addFragments, it also knows the active ride id and takes an arguments bundle, attached
   * before commit. VehicleFragment reads its arguments without a null check, so it needs a bundle
   * here.
   */
  public void showFragment(Integer fragmentId, int containerId, ArrayList<Integer> fragAnimations,
      boolean addToBackstack, Bundle bundle) {
    Fragment fragment = null;
    final FragmentTransaction transaction = mFragmentManager.beginTransaction();
    switch (fragmentId) {
      case R.string.nav_about_fragment:
        fragment = AboutFragment.getInstance();
        break;
      case R.string.nav_active_ride_fragment:
        fragment = ActiveRideFragment.getInstance();
        break;
      case R.string.nav_forgot_password_fragment:
        fragment = ForgotPasswordFragment.getInstance();
        break;
      case R.string.nav_login_fragment:
        fragment = LoginFragment.getInstance();
        break;
      case R.string.nav_main_fragment:
        fragment = FragmentOrder.Companion.getInstance();
        break;
      case R.string.nav_map_fragment:
        fragment = MapFragment.getInstance();
        break;
      case R.string.nav_orders_overview_fragment:
        fragment = OrdersOverviewFragment.getInstance();
        break;
      case R.string.nav_payment_creditcard_fragment:
        fragment = CreditcardDetailFragment.getInstance();
        break;
      case R.string.nav_paymentsettings_fragment:
        fragment = PaymentSettingsFragment.getInstance();
        break;
      case R.string.nav_profile_fragment:
        fragment = ProfileFragment.getInstance();
        break;
      case R.string.nav_validate_fragment:
        fragment = ValidateFBFragment.getInstance();
        break;
      case R.string.nav_validate_phone_fragment:
        fragment = ValidatePhoneNumberFragment.getInstance();
        break;
      case R.string.nav_vehicle_fragment:
        fragment = VehicleFragment.getInstance();
        break;
    }
    if (bundle != null) {
      fragment.setArguments(bundle);
    }

    // Set before replace because a transaction applies custom animations only to operations added
    // after the call.
    if (fragAnimations != null) {
      if (fragAnimations.size() == 2) {
        transaction.setCustomAnimations(fragAnimations.get(0), fragAnimations.get(1));
      } else if (fragAnimations.size() == 4) {
        transaction.setCustomAnimations(fragAnimations.get(0), fragAnimations.get(1),
            fragAnimations.get(2), fragAnimations.get(3));
      }
    }
    if (!addToBackstack) {
      transaction.replace(containerId, fragment);
    } else {
      // The tag is the fragment's class string, without the count suffix used in addFragments.
      transaction.replace(containerId, fragment, fragment.getClass().toString()).addToBackStack(fragment.getTag());
    }
    transaction.commit();
  }

  /**
   * Only the login and main activity ids do anything. The intent is started from the fragment now
   * in R.id.container, whose activity is then finished; with an empty container nothing happens,
   * and the context argument only builds the intent.
   */
  public void startActivity(int activityId, Context context) {
    Intent intent;
    switch (activityId) {
      case R.string.nav_login_activity:
        intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (mFragmentManager.findFragmentById(R.id.container) != null) {
          mFragmentManager.findFragmentById(R.id.container).startActivity(intent);
          mFragmentManager.findFragmentById(R.id.container).getActivity().finish();
        }
        break;

      case R.string.nav_main_activity:
        intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (mFragmentManager.findFragmentById(R.id.container) != null) {
          mFragmentManager.findFragmentById(R.id.container).startActivity(intent);
          mFragmentManager.findFragmentById(R.id.container).getActivity().finish();
        }
        break;

      default:
        break;
    }
  }

  /**
   * While unregistered, sticky NavigationEvents are kept and delivered once this instance
   * registers again.
   */
  public void unregisterEB() {
    if (EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().unregister(this);
    }
  }
}
