/*
 * Shows the current user's rides in an expandable list, with active rides first and then finished
 * rides loaded five at a time while scrolling. onActivityCreated creates the adapter and calls
 * getActiveRides. On success, that call stores the active rides and chains into getPastRides for
 * the first page. The canLoad flag gates paging: it starts false and becomes true after a
 * non-empty page or a failed page request. The scroll listener clears it before asking for the
 * next page, so scrolling never starts a second page request while one is pending. Tapping a ride
 * or the empty view posts a sticky navigation event.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.google.gson.reflect.TypeToken;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.adapters.RidesAdapter;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.views.MenuToolbar;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

/**
 * This class is responsible for showing a list of past, present and future orders
 */
public class OrdersOverviewFragment extends BaseFragment
{
    private ExpandableListView mList;
    private ViewGroup mRootView;
    private MenuToolbar mMenuToolbar;
    private RidesAdapter mAdapter;
    private CardView mEmptyView;
    /**
     * True only when another past-rides page may be requested. An empty page leaves it false,
     * which ends paging.
     */
    private boolean canLoad;

    public static OrdersOverviewFragment getInstance()
    {
        return new OrdersOverviewFragment();
    }

    /**
     * Get the active rides from the API
     */
    public void getActiveRides()
    {
        ArrayList<String> queryParams = new ArrayList<>();
        queryParams.add("filter");
        ArrayList<String> values = new ArrayList<>();
        // The filter asks for rides of the current user whose status is one of the active states,
        // oldest requested date first, with each order's payments and payment method included.
        values.add(String.format("{\"order\":\"requestedDate ASC\",\"include\":{\"order\":{\"payments\":\"paymentMethod\"}}," +
                        "\"where\":{\"status\":{\"inq\":[\"matching\",\"accepted\",\"processing\",\"started\",\"active\"]},\"userId\":\"%s\"}}",
                Backend.getDefault().getUserManager().getCurrentUserId()));
        Backend.getDefault().get("rides", queryParams, values, new Callback() {
            @Override
            public void onFailure(Call call, IOException e)
            {
                APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                hideLoader("loading");
                BackgroundExecutor.executeOnMainThread(() ->
                {
                    if (error != null)
                    {
                        showError(error);
                    } else
                    {
                        showError(e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                final String json = response.body().string();

                BackgroundExecutor.executeOnMainThread(() ->
                {
                    // Parsing runs on the main thread inside the posted block, after the body was
                    // read on the callback thread.
                    ArrayList<Ride> activeRides = Utils.fromJson(json, new TypeToken<ArrayList<Ride>>()
                    {
                    }.getType());

                    // Get the payment method tag
                    for (Ride ride : activeRides)
                    {
                        // The payment method tag is copied onto the ride only when order, payments
                        // and payment method are all present. Otherwise the ride keeps its
                        // existing value.
                        if (ride.getOrder() != null && ride.getOrder().getPayments() != null &&
                                ride.getOrder().getPayments().getPaymentMethod() != null)
                        {
                            ride.setPaymentMethod(ride.getOrder().getPayments().getPaymentMethod().getTag());
                        }
                    }

                    mAdapter.setActiveRidesData(activeRides);
                    // Past rides are requested only after the active rides succeed. A failed
                    // active request leaves the past list unloaded.
                    getPastRides();
                });
            }
        });
    }

    /**
     * Get the next page of finished rides from the API.
     * While the user scrolls in the list, more items are fetched when needed
     */
    public void getPastRides()
    {
        // When there is no adapter, the loader is hidden and nothing is requested.
        if(mAdapter == null)
        {
            hideLoader("loading");
            return;
        }
        // The current past count is used as the skip offset. After two pages of five, skip is 10,
        // so the third request starts at the 11th finished ride, newest first.
        int ridesSize = mAdapter.getPastCount();

        ArrayList<String> queryParams = new ArrayList<>();
        queryParams.add("filter");
        ArrayList<String> values = new ArrayList<>();
        values.add(String.format("{\"skip\":\"%d\",\"limit\":\"5\",\"order\":\"requestedDate DESC\",\"include\":" +
                        "{\"order\":{\"payments\":\"paymentMethod\"}},\"where\":{\"status\":{\"inq\":" +
                        "[\"completed\",\"canceled\",\"canceled_passenger\",\"canceled_driver\"]},\"userId\":\"%s\"}}",
                ridesSize, Backend.getDefault().getUserManager().getCurrentUserId()));
        Backend.getDefault().get("rides", queryParams, values, new Callback() {
            @Override
            public void onFailure(Call call, IOException e)
            {
                APIError error = Utils.fromJson(e.getMessage(), APIError.class);
                // Paging is re-armed after a failure so a later scroll can retry. The scroll
                // listener still waits while an error is showing.
                canLoad = true;
                hideLoader("loading");
                BackgroundExecutor.executeOnMainThread(() ->
                {
                    if(error != null)
                    {
                        showError(error);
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
                final String json = response.body().string();

                BackgroundExecutor.executeOnMainThread(() ->
                {
                    ArrayList<Ride> pastRides = Utils.fromJson(json, new TypeToken<ArrayList<Ride>>(){}.getType());

                    // Get the payment method tag
                    for (Ride ride : pastRides)
                    {
                        if (ride.getOrder() != null && ride.getOrder().getPayments() != null &&
                                ride.getOrder().getPayments().getPaymentMethod() != null)
                        {
                            ride.setPaymentMethod(ride.getOrder().getPayments().getPaymentMethod().getTag());
                        }
                    }
                    mAdapter.setPastRidesData(pastRides);

                    // The adapter is attached here only if it is not attached yet. The mList check
                    // covers a callback that arrives after onDestroyView has cleared the list.
                    if(mAdapter != null && mList != null && mList.getAdapter() == null)
                    {
                        mList.setAdapter(mAdapter);
                        for(int i = 0; i < mAdapter.getGroupCount(); i++)
                        {
                            mList.expandGroup(i);
                        }
                    }

                    // A page with rides allows the next scroll-triggered load. An empty page keeps
                    // paging off.
                    if(pastRides.size() > 0)
                    {
                        canLoad = true;
                    }
                    hideLoader("loading");
                });
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Nothing is set up or loaded when the activity is missing or finishing.
        if(getActivity() == null || getActivity().isFinishing())
        {
            return;
        }

        mMenuToolbar.setLogo(R.drawable.ic_action_menu);
        showLoader("loading");

        // The adapter survives view recreation, because onDestroyView does not clear it. It is
        // created only once per fragment instance.
        if(mAdapter == null)
        {
            mAdapter = new RidesAdapter(getActivity());
        }
        getActiveRides();

        // This runs right after the request starts, so the adapter is normally attached here,
        // before any data arrives. The groups expanded are the ones the adapter reports at this
        // point.
        if(mAdapter != null && mList.getAdapter() == null)
        {
            mList.setAdapter(mAdapter);
            for(int i = 0; i < mAdapter.getGroupCount(); i++)
            {
                mList.expandGroup(i);
            }
        }
        // The list shows this card while its adapter has no items.
        mList.setEmptyView(mEmptyView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mRootView = (ViewGroup)inflater.inflate(R.layout.fragment_orders_overview, container, false);
        mList = mRootView.findViewById(R.id.orders_overview_list);
        mMenuToolbar = mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.menu_toolbar);
        mMenuToolbar.setTitle(getString("title_orders_overview"));
        ((TextView)mRootView.findViewById(R.id.emptytext)).setText(getString("no_history"));
        ((TextView)mRootView.findViewById(R.id.button)).setText(getString("book_first_ride"));
        mEmptyView = mRootView.findViewById(R.id.emptyview);
        // Tapping the empty card posts a sticky event asking for the main fragment.
        mEmptyView.setOnClickListener((v) ->
        {
            EventBus.getDefault().
                    postSticky(new NavigationEvent(NavigationType.MENU, R.string.nav_main_fragment, R.id.container, animlist, false));
        });

        // The tapped ride is passed as a serializable bundle entry to the ride detail screen.
        // Returning true consumes the click.
        mList.setOnChildClickListener((exListView, view, groupPosition, childPosition, id) ->
        {
            Bundle bundle = new Bundle();
            Ride ride = mAdapter.getChild(groupPosition, childPosition);
            bundle.putSerializable(getString(R.string.bundle_ride), ride);

            EventBus.getDefault().postSticky(new NavigationEvent(NavigationType.REPLACEFRAGMENT,
                    R.string.nav_active_ride_fragment, R.id.container, animlist, true, bundle));

            return true;
        });

        mList.setOnGroupClickListener((parent, v, groupPosition, id) ->
        {
            // Leave group clicks to the list's default handling
            return false;
        });

        mList.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // The check fires when the last item becomes visible, for example first visible 3
                // plus 7 visible equals a total of 10. It triggers only while canLoad is true and
                // no error is displayed.
                if(firstVisibleItem + visibleItemCount == totalItemCount && canLoad && !isErrorShowing())
                {
                    canLoad = false;
                    getPastRides();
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
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Only view references are cleared here. mAdapter and mEmptyView are kept, and the null
        // mList is what getPastRides checks before attaching.
        mRootView = null;
        mList = null;
        mMenuToolbar = null;
    }
}
