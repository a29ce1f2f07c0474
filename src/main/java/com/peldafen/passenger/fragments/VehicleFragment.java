/*
 * Shows the vehicle types for a ride in a list, under a toolbar set to back mode. Tapping an
 * enabled row copies that vehicle's details into the fragment's argument bundle and posts a sticky
 * NavigationEvent that replaces the container with the order summary. A vehicle that is
 * unavailable now but has an expected time takes a detour first: the ride is fetched, its
 * requested date is patched to that time, and navigation waits for the reply. onCreateView must
 * run before onActivityCreated and setData, because it binds the toolbar and list fields they use.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.adapters.VehicleAdapter;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.data.models.VehicleType;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.views.MenuToolbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class VehicleFragment extends BaseFragment {

  /**
   * Outlives the view. onDestroyView clears only view references, so when the view is rebuilt,
   * onActivityCreated reattaches this adapter instead of building a new one from the arguments.
   */
  private VehicleAdapter mAdapter;
  /**
   * Read from the arguments with a default of false and forwarded as is in the immediate path; the
   * delayed path always forwards false.
   */
  private boolean mIsAsapBooking;
  private MenuToolbar mMenuToolbar;
  private ViewGroup mRootView;
  private ListView mVehicleItems;

  public static VehicleFragment getInstance() {
    return new VehicleFragment();
  }

  /**
   * Arguments must be non-null here, since the boolean and the vehicle list are read from them
   * without a check.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    if (getActivity() != null && !getActivity().isFinishing()) {
      mMenuToolbar.setMode(ToolbarMode.BACK);
      mMenuToolbar.setLogo(R.drawable.back_arrow);
      mMenuToolbar.setTitle(getString("title_pick_vehicle"));
      mIsAsapBooking = getArguments().getBoolean(getString(R.string.bundle_is_asap_booking), false);
      if (mAdapter != null && !mAdapter.isEmpty()) {
        mVehicleItems.setAdapter(mAdapter);
      } else if (getArguments().getParcelableArrayList("vehicles") != null) {
        setData(getArguments().getParcelableArrayList("vehicles"));
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_vehicle, container, false);
    mMenuToolbar = mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.menu_toolbar);
    mVehicleItems = mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.vehicle_list);
    mVehicleItems.setOnItemClickListener((parent, view, position, id) -> {
      if (view.isEnabled()) {
        // args is this fragment's own arguments bundle, so every put below also changes this
        // fragment's arguments, and the same object is handed to the summary screen.
        final Bundle args = getArguments();
        // Writes the order and ride ids back under their own keys; a key that was absent ends up
        // mapped to null.
        args.putString(getString(R.string.bundle_orderid), getArguments().getString(getString(R.string.bundle_orderid)));
        args.putString(getString(R.string.bundle_rideid), getArguments().getString(getString(R.string.bundle_rideid)));
        final VehicleType item = (VehicleType) mAdapter.getItem(position);
        if ("available".equalsIgnoreCase(item.getAvailability())) {
          if (item.isAlternative()) {
            // Uses the first supplier entry, so an alternative vehicle needs a non-empty supplier
            // list.
            args.putString(getString(R.string.bundle_alternative_supplier_id), item.getSupplier().get(0).getCompanyId());
          }
          args.putString(getString(R.string.bundle_vehicle_type), item.getTag());
          // When Utils.isNull reports no amount, price 0 is stored, so the key is always present
          // for the summary.
          if (!Utils.isNull(item.getAmount())) {
            args.putLong(getString(R.string.bundle_price), item.getAmount());
          } else {
            args.putLong(getString(R.string.bundle_price), 0);
          }
          if (getArguments().containsKey(getString(R.string.isinstant_order))) {
            args.putBoolean(getString(R.string.isinstant_order), getArguments().getBoolean(getString(R.string.isinstant_order)));
          }
          args.putInt(getString(R.string.vehicle_max), Integer.valueOf(item.getMaxPeople()));
          args.putInt(getString(R.string.vehicle_min), item.getMinPeople());
          args.putBoolean(getString(R.string.bundle_fixed_price), item.isFixedAmount());
          args.putString(getString(R.string.vehicle_type_id), item.getIcon());
          args.putBoolean(getString(R.string.bundle_is_asap_booking), mIsAsapBooking);
          args.putString(getString(R.string.bundle_currency_code), item.getCurrency());
          // Posted sticky, so the event waits until NavigationManager handles it and removes it.
          EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT,
              R.string.nav_ordersummary_fragment, R.id.container, animlist, true, args));
        } else if ("unavailable_time".equalsIgnoreCase(item.getAvailability()) &&
            item.getEtp() != null) {
          // A vehicle unavailable now but with an expected time: the loader stays visible while
          // the ride is fetched by the id in the arguments and then patched.
          showLoader("loading");
          // Move the ride to the vehicle's expected time before continuing to the summary
          Backend.getDefault().get("rides", getArguments().getString(getString(R.string.bundle_rideid)), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
              hideLoader("loading");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
              // The body is read once and parsed only to get the ride id for the patch.
              final Ride ride = Utils.fromJson(response.body().string(), Ride.class);
              // The patch body carries only the new requested date, taken from the expected time's
              // string form, and on-demand set to false, so the ride becomes a scheduled one.
              final Ride requestRide = new Ride();
              requestRide.setRequestedDate(item.getEtp().toString());
              requestRide.setOnDemand(false);
              Backend.getDefault().patch("rides", requestRide, ride.getId(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                  // On either failure the loader is hidden and the list stays; no navigation
                  // happens.
                  hideLoader("loading");
                }

                @Override
                public void onResponse(Call call, Response response) {
                  hideLoader("loading");
                  // Same vehicle details as the immediate path, but the ASAP flag is forced to
                  // false because the ride now has a fixed time, and no alternative supplier id is
                  // written.
                  args.putString(getString(R.string.bundle_vehicle_type), item.getTag());
                  if (!Utils.isNull(item.getAmount())) {
                    args.putLong(getString(R.string.bundle_price), item.getAmount());
                  } else {
                    args.putLong(getString(R.string.bundle_price), 0);
                  }
                  args.putBoolean(getString(R.string.bundle_is_asap_booking), false);
                  args.putInt(getString(R.string.vehicle_max), Integer.valueOf(item.getMaxPeople()));
                  args.putInt(getString(R.string.vehicle_min), item.getMinPeople());
                  args.putBoolean(getString(R.string.bundle_fixed_price), item.isFixedAmount());
                  args.putString(getString(R.string.vehicle_type_id), item.getIcon());
                  args.putString(getString(R.string.bundle_currency_code), item.getCurrency());
                  // Posted from the OkHttp callback thread; NavigationManager subscribes with
                  // ThreadMode.MAIN, so the fragment swap itself runs on the main thread.
                  EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT,
                      R.string.nav_ordersummary_fragment, R.id.container, animlist, true, args));
                }
              });
            }
          });
        }
      }
    });
    return mRootView;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onDestroyView() {
    // Drops only view references; mAdapter and mIsAsapBooking survive for the next view.
    super.onDestroyView();
    mRootView = null;
    mMenuToolbar = null;
    mVehicleItems = null;
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Builds a new adapter over the given list and attaches it; it must be called while the view
   * exists, because mVehicleItems is dereferenced.
   */
  public void setData(List<VehicleType> list) {
    mAdapter = new VehicleAdapter(getActivity(), list);
    mVehicleItems.setAdapter(mAdapter);
  }
}
