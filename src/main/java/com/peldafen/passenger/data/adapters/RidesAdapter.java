/*
 * Feeds an expandable list of a passenger's rides split into three fixed groups: active, reserved
 * and completed. Each group is backed by a list in a map keyed by the section names.
 * setActiveRidesData rebuilds the active and reserved lists and adds to the completed one, while
 * setPastRidesData only adds to the completed list; both sort and then notify the list.
 * getGroupView and getChildView read those lists by position through the sections array, so the
 * constructor must run first to create the lists, the shared date formatters and the comparators.
 */
package com.peldafen.passenger.data.adapters;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.Ride;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Define how rides will be displayed in the orders activity
 * 
 */
public class RidesAdapter extends BaseExpandableListAdapter 
{

	/**
	 * Section keys; the active and completed values also serve as ride status strings when rides
	 * are sorted into sections.
	 */
	private final static String _active = "active";
	private final static String _reserved = "reserved";
	private final static String _completed = "completed";

	private LayoutInflater mInflater;
	/**
	 * Maps each section key to its rides. It always holds exactly the three keys put in the
	 * constructor, because later puts only replace their lists, so getGroupCount returns 3.
	 */
	private HashMap<String, ArrayList<Ride>> mData = new HashMap<String, ArrayList<Ride>>();
	private Context mContext;

	/**
	 * This order fixes the group positions: 0 is active, 1 reserved and 2 completed. It matches
	 * the labels in getGroup and the hard-coded indexes in getDataCount and getPastCount.
	 */
	private static String[] sections = 
	{ 
		_active,
		_reserved,
		_completed
	};

	/**
	 * Static, so each new adapter overwrites these formatters for every instance; both use the
	 * Europe/Amsterdam zone, sDateFormat for display and sReadFormat for parsing stored requested
	 * dates.
	 */
	private static DateTimeFormatter sDateFormat; 
	private static DateTimeFormatter sReadFormat;
	private Application mApplication;	
	/**
	 * Both compare rides by their parsed requested date: the first puts the oldest first, the
	 * inverted one the newest first.
	 */
	private Comparator<Ride> mComperator;
	private Comparator<Ride> mComperatorinverted;
 
    // Child
    public class ChildHolder {
    	TextView pickUp;
        TextView destination;
        TextView amount;
        TextView paymentMethod;
        TextView date;
        TextView rideStatus;
        TextView pickupTitle;
        TextView destinationTitle;
        TextView statusTitle;
        /**
         * Caches the row's views, sets the localized section titles once per inflated row and
         * stores itself as the row tag for reuse. It reads the enclosing adapter's mApplication,
         * which the constructor sets before any row is built.
         */
        ChildHolder(View row)
        {
        	date = row.findViewById(R.id.orders_overview_item_title);
        	pickUp = row.findViewById(R.id.orders_overview_item_pickuploc);
            destination = row.findViewById(R.id.orders_overview_item_destination);
            amount = row.findViewById(R.id.orders_overview_item_amount);
            paymentMethod = row.findViewById(R.id.orders_overview_item_payment);
            rideStatus = row.findViewById(R.id.orders_overview_item_current_status);
            //Localize,
            pickupTitle = row.findViewById(R.id.pickup_title);
            pickupTitle.setText(mApplication.getString("pickup_location"));
            destinationTitle = row.findViewById(R.id.destination_title);
            destinationTitle.setText(mApplication.getString("destination"));
            statusTitle = row.findViewById(R.id.orders_overview_item_status);
            statusTitle.setText(mApplication.getString("ride_status"));
            //Remember
            
            row.setTag(this);   
        }
    }
    // Header
    public class HeaderHolder {
        TextView title;
        HeaderHolder(View row) {
        	title = row.findViewById(R.id.order_overview_header_title);
            row.setTag(this);
        }
    }
    
	/**
	 * Creates the three empty section lists and picks a display pattern from the device's clock
	 * setting: HH:mm on 24-hour devices, hh:mm with an AM/PM marker otherwise.
	 */
	public RidesAdapter(Context context)
	{
		// Initiate data adapter
		mData.put(sections[0], new ArrayList<Ride>());
		mData.put(sections[1], new ArrayList<Ride>());
		mData.put(sections[2], new ArrayList<Ride>());
		
		mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (DateFormat.is24HourFormat(context))
        {
	        sDateFormat = DateTimeFormat.forPattern("dd MMMM yyyy - HH:mm").withZone(DateTimeZone.forID("Europe/Amsterdam")); 
        }else{
        	sDateFormat = DateTimeFormat.forPattern("dd MMMM yyyy - hh:mm a").withZone(DateTimeZone.forID("Europe/Amsterdam")); 
        }
        // Parsing requires milliseconds and a numeric offset after the seconds; a stored value
        // without them fails in getChildView.
        sReadFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withZone(DateTimeZone.forID("Europe/Amsterdam"));
        mApplication = Application.getSharedInstance();
        
     // Comparator to sort order by date (ascending)
    	mComperator = (o1, o2) -> {
    		// When either ride or either date is missing the pair ranks as equal; otherwise the
    		// ISO parses of both dates decide.
    		if (o1 != null && o2 != null && !Utils.isNull(o1.getRequestedDate()) && !Utils.isNull(o2.getRequestedDate())) {
    			final DateTime o1Date = DateTime.parse(o1.getRequestedDate());
    			final DateTime o2Date = DateTime.parse(o2.getRequestedDate());
    			
    			return o1Date.compareTo(o2Date);
    		} else {
    			return 0;
    		}
    	};
    	
    	// Comparator to sort order by date (decending)
    	mComperatorinverted = (o1, o2) -> {
    		// Same checks as the ascending comparator, with the operands swapped so later dates
    		// come first.
    		if (o1 != null && o2 != null && !Utils.isNull(o1.getRequestedDate()) && !Utils.isNull(o2.getRequestedDate())) {
    			final DateTime o1Date = DateTime.parse(o1.getRequestedDate());
    			final DateTime o2Date = DateTime.parse(o2.getRequestedDate());
    			
    			return o2Date.compareTo(o1Date);
    		} else {
    			return 0;
    		}
    	};
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,boolean isLastChild, View convertView, ViewGroup parent) 
		{
		
			ChildHolder holder;
			// A recycled row already carries its holder as tag; only a new row is inflated and
			// gets a fresh ChildHolder.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.orders_overview_item, parent, false);
				holder = new ChildHolder(convertView);
			} else {
				holder = (ChildHolder) convertView.getTag();
			}

			Ride result = getChild(groupPosition, childPosition);
			
			TextView mPickUp = holder.pickUp;
			TextView mDestination = holder.destination;
			TextView mAmount = holder.amount;
			TextView mPaymentMethod = holder.paymentMethod;
			TextView mDate = holder.date;
			TextView rideStatus = holder.rideStatus;
			// Fill data
			mPickUp.setText(result.getDeparture().getAddressLine());

			// Without a destination address the whole destination block is hidden. The VISIBLE
			// branch restores it on recycled rows that had hidden it.
			if (Utils.isNull(result.getDestination()) || Utils.isNull(result.getDestination().getAddressLine())) {
                // Pick-up but, no destination
                convertView.findViewById(R.id.destination_container).setVisibility(View.GONE);
            } else {
                // Has pick-up and destination
                convertView.findViewById(R.id.destination_container).setVisibility(View.VISIBLE);
                mDestination.setText(result.getDestination().getAddressLine());
            }
			
			// With a null calculated amount the inner test reduces to a null amount, so on_meter
			// shows only when both are null. Otherwise the amount is used, or the calculated
			// amount when the amount is null, divided by 100: for example, 1250 becomes 12.5 and
			// is formatted in the ride's currency.
			if (Utils.isNull(result.getCalculatedAmount()) && (Utils.isNull(result.getAmount()) || !Utils.isNull(result.getCalculatedAmount())))
				mAmount.setText(mApplication.getString("on_meter"));
			else 
				mAmount.setText(Utils.priceFormat(Float.valueOf(!Utils.isNull(result.getAmount()) ? result.getAmount() : result.getCalculatedAmount()) / 100.0f, result.getCurrency()));


			// Maps the ride status to a localized label; a status not listed here leaves the label
			// unchanged.
			if ("active".equals(result.getStatus()))
				rideStatus.setText(mApplication.getString("ride_active"));
			else if ("started".equals(result.getStatus()))
				rideStatus.setText(mApplication.getString("ride_started"));
			else if ("matching".equals(result.getStatus()) || "processing".equals(result.getStatus())) {
				try {
					DateTime requestedDate = DateTime.parse(result.getRequestedDate());
					// 1800000 ms is 30 minutes. A matching or processing ride requested more than
					// half an hour ago reads as matching; a later or future one reads as reserved.
					// A date that can't be parsed falls to the catch, which also shows reserved.
					if (requestedDate.isBefore(DateTime.now().minus(1800000))) {
						rideStatus.setText(mApplication.getString("ride_matching"));
					} else {
						rideStatus.setText(mApplication.getString("ride_reserved"));
					}
				} catch (Exception e) {
					rideStatus.setText(mApplication.getString("ride_reserved"));
				}
			}
			else if ("accepted".equals(result.getStatus()))
				rideStatus.setText(mApplication.getString("ride_accepted"));
			else if ("completed".equals(result.getStatus()))
				rideStatus.setText(mApplication.getString("ride_completed"));
			else if ("canceled".equals(result.getStatus()) || "canceled_passenger".equals(result.getStatus()) || "canceled_driver".equals(result.getStatus()))
				rideStatus.setText(mApplication.getString("ride_canceled"));

			// The payment method value is itself used as the lookup key for the localized text.
			mPaymentMethod.setText(Application.getSharedInstance().getString(result.getPaymentMethod()));
			
			if (!Utils.isNull(result.getRequestedDate()) && !result.getRequestedDate().isEmpty()){
				// A parsed date is reformatted with the display pattern in the same zone.
				DateTime jodaDate = sReadFormat.parseDateTime(result.getRequestedDate());
				if (jodaDate != null){
					mDate.setText(jodaDate.toString(sDateFormat));
				}
			}
			
		return convertView;
		}

 	@Override
	public int getChildrenCount(int groupPosition) {
			// groupPosition must be 0 to 2; a larger value throws from the sections array.
			return mData.get(sections[groupPosition]).size();
		}
 	
	/**
	 * Total rides over all three sections.
	 */
	public int getDataCount() {
		return  getChildrenCount(0) + 
				getChildrenCount(1) + 
				getChildrenCount(2);
	}

	@Override
	public int getGroupCount() {
		return mData.size();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) {
		
		HeaderHolder holder;
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.orders_overview_header, parent, false);
			holder = new HeaderHolder(convertView);
			convertView.setTag(holder);
			
			// The header title is hidden for an empty group. It is rechecked on every call because
			// a recycled header may have belonged to another group.
			if (mData.get(sections[groupPosition]).isEmpty()) {
				convertView.findViewById(R.id.order_overview_header_title).setVisibility(View.GONE);
			} else {
				convertView.findViewById(R.id.order_overview_header_title).setVisibility(View.VISIBLE);
			}
		} else {
			holder = (HeaderHolder) convertView.getTag();
			if (mData.get(sections[groupPosition]).isEmpty()) {
				convertView.findViewById(R.id.order_overview_header_title).setVisibility(View.GONE);
			} else {
				convertView.findViewById(R.id.order_overview_header_title).setVisibility(View.VISIBLE);
			}
		}
		
		// The label comes from getGroup, so it follows the fixed position order.
		holder.title.setText(getGroup(groupPosition));
		return convertView;
	}
	
	/**
	 * Get count of past/completed rides
	 */
	public int getPastCount() {
		// Position 2 is the completed section, which also holds canceled rides.
		return getChildrenCount(2);
	}
	
	@Override
	public boolean isEmpty() {
		// Empty when there are no rides in any section.
		if (getDataCount() <= 0) return true;
		// With rides present this falls back to the base check, which only tests for zero groups
		// and so gives false here.
		return super.isEmpty();
	}
	
	/**
	 * Replaces the active and reserved lists but keeps the completed list, adding only rides it
	 * doesn't already contain according to Ride.equals. Rides whose status matches none of the
	 * three branches are dropped.
	 */
	public void setActiveRidesData(List<Ride> result)
	{
		mData.put(sections[0], new ArrayList<>());
		mData.put(sections[1], new ArrayList<>());
		for (Ride ride : result)
		{
			if (_active.equals(ride.getStatus()) || "started".equals(ride.getStatus()))
			{
				mData.get(_active).add(ride);
			}
			else if (_completed.equals(ride.getStatus()) || "canceled".equals(ride.getStatus()) || "canceled_passenger".equals(ride.getStatus()) || "canceled_driver".equals(ride.getStatus()))
			{
				if (!mData.get(_completed).contains(ride))
				mData.get(_completed).add(ride);
			}
			else if ("matching".equals(ride.getStatus()) || "accepted".equals(ride.getStatus()) || "processing".equals(ride.getStatus()))
			{
				mData.get(_reserved).add(ride);
			}
		}
		
		// Active and reserved rides sort oldest first, history newest first.
		if (!mData.get(sections[0]).isEmpty()){ // Active
			Collections.sort(mData.get(_active), mComperator);
		}
		if (!mData.get(sections[1]).isEmpty()){ // Future
			Collections.sort(mData.get(_reserved), mComperator);
		}
		if (!mData.get(sections[2]).isEmpty()){ // History
			Collections.sort(mData.get(_completed), mComperatorinverted);
		}

		// Invalidation is signalled before the change so the list rebuilds the groups from the new
		// lists.
		notifyDataSetInvalidated();
		notifyDataSetChanged();
	};
	
	/**
	 * Appends completed and canceled rides not yet present, keeping anything added earlier, then
	 * re-sorts the whole history newest first.
	 */
	public void setPastRidesData(List<Ride> result)
	{
		for (Ride ride : result)
		{
			if ((_completed.equals(ride.getStatus()) || "canceled".equals(ride.getStatus()) || "canceled_passenger".equals(ride.getStatus()) || "canceled_driver".equals(ride.getStatus())))
			{
				if (!mData.get(_completed).contains(ride))
				mData.get(_completed).add(ride);
			}
		}

		Collections.sort(mData.get(_completed), mComperatorinverted);
		notifyDataSetInvalidated();
		notifyDataSetChanged();
	};

	@Override
	public Ride getChild(int groupPosition, int childPosition) {
		// Throws when childPosition is outside the group's list.
		return  mData.get(sections[groupPosition]).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Every child reports id 0; this matches hasStableIds returning false.
		return 0;
	}

	@Override
	public String getGroup(int groupPosition) {
		// Localized labels for positions 0 to 2; any other position gets an empty label.
		if (groupPosition == 0){
			return Application.getSharedInstance().getString("order_summ_active");
		} else if (groupPosition == 1){
			return Application.getSharedInstance().getString("order_summ_reservation");
		} else if (groupPosition == 2){
			return Application.getSharedInstance().getString("order_summ_history");
		} else 
			return "";
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
