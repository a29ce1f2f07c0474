/*
 * Shows search results that can mix POI, Address and FilterPlace objects, with the rows picked by
 * a Filter mode. The constructor gives each POI its distance from the given GPS point, rounded up,
 * sorts the POIs and registers on the default EventBus. notifyDataSetChanged rebuilds the shown
 * list from the POIs or the recent list only while mFilterChanged is set. The constructor,
 * setFilter and setmRecent set that flag. A NearbyPlacesEvent instead replaces the shown list
 * directly and posts whether it is empty. getView picks an icon, name, city and distance for each
 * element type and reuses rows through a Holder stored in the view tag.
 */
package com.peldafen.passenger.data.adapters;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.squareup.picasso.Picasso;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.data.models.FilterPlace;
import com.peldafen.passenger.data.models.POI;
import com.peldafen.passenger.events.EmptyViewEvent;
import com.peldafen.passenger.events.NearbyPlacesEvent;

import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FilterResultAdapter extends BaseAdapter {

    /**
     * Rows actually shown. getCount, getItem and getView read only this list, and it may hold POI,
     * Address and FilterPlace objects together.
     */
    private ArrayList<Object> mDataList;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Copied into mDataList when the filter is Recent. While it is null, the Recent filter shows
     * an empty list.
     */
    private ArrayList<Object> mRecent;
    /**
     * All POIs. They are the source for the Filter3 and Filter4 rows and are searched when an
     * Address carries a POI code.
     */
    private ArrayList<POI> mPoiList;
    public Filter mFilter;
    /**
     * A latitude or longitude of exactly 0 counts as "no position", and POI distances are then not
     * computed.
     */
    private double longitude;
    private double latitude;
    /**
     * Cleared once notifyDataSetChanged has rebuilt mDataList. While it is false,
     * notifyDataSetChanged only refreshes the views.
     */
    private boolean mFilterChanged;
    private LatLngBounds mBounds;

    /**
     * If gps is null the position stays 0,0, and the POIs keep their current distance and order.
     * Otherwise a POI 1234.2 m away gets the distance 1235, because Math.ceil rounds up.
     */
    public FilterResultAdapter(Context context, ArrayList<POI> poi, Filter filter, LatLng gps) {
        this.mContext = context;
        this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPoiList = new ArrayList<>();
        mDataList = new ArrayList<>();
        mFilterChanged = true;
        mFilter = filter;
        if(gps != null) {
            latitude = gps.latitude;
            longitude = gps.longitude;
        }
        if(latitude != 0 && longitude != 0) {
            for (POI item : poi) {
                Location destination = new Location("");
                destination.setLatitude((item.getGps().getLatitude()));
                destination.setLongitude(item.getGps().getLongitude());
                Location location = new Location("");
                location.setLatitude(latitude);
                location.setLongitude(longitude);
                item.setDistance((float) Math.ceil(destination.distanceTo(location)));
            }
            // The sort uses POI's own ordering and runs only after every distance has been set.
            Collections.sort(poi);
        }
        // The caller's list is kept by reference, and it was sorted in place just above.
        mPoiList = poi;

        // Registration is what lets onEvent receive NearbyPlacesEvent posts.
        EventBus.getDefault().register(this);

    }

    /**
     * mDataList stays empty until onEvent or a setter fills it again. The one exception is when
     * mFilterChanged is still set, because the rebuild inside notifyDataSetChanged then refills it
     * at once.
     */
    public void clear() {
        mDataList.clear();
        notifyDataSetChanged();
    }

    /**
     * Nearby rebuilds nothing, so mDataList keeps what onEvent last put there. Filter3 and Filter4
     * first refresh each POI's distance from the current latitude and longitude. They then keep
     * the POIs whose type equals the matching string resource, ignoring case, in the current order
     * of mPoiList.
     */
    @Override
    public void notifyDataSetChanged() {
        if(mFilterChanged) {
            switch (mFilter) {
                case Nearby:
                    break;
                case Filter3:
                    mDataList.clear();
                    for(POI poi : mPoiList) {
                        // Distances are refreshed only when a position is known, so setLatitude
                        // and setLongitude take effect here on the next rebuild.
                        if(latitude != 0 && longitude != 0) {
                            Location destGps = new Location("");
                            destGps.setLatitude(poi.getGps().getLatitude());
                            destGps.setLongitude(poi.getGps().getLongitude());
                            Location origGps = new Location("");
                            origGps.setLatitude(latitude);
                            origGps.setLongitude(longitude);
                            poi.setDistance((float) Math.ceil(destGps.distanceTo(origGps)));
                        }
                        if(Application.getSharedInstance().getString(R.string.filter_3).equalsIgnoreCase(poi.getType())) {
                            mDataList.add(poi);
                        }
                    }
                    Collections.sort(mPoiList);
                    break;
                case Filter4:
                    mDataList.clear();
                    for(POI poi : mPoiList) {
                        if(latitude != 0 && longitude != 0) {
                            Location destGps = new Location("");
                            destGps.setLatitude(poi.getGps().getLatitude());
                            destGps.setLongitude(poi.getGps().getLongitude());
                            Location origGps = new Location("");
                            origGps.setLatitude(latitude);
                            origGps.setLongitude(longitude);
                            poi.setDistance((float) Math.ceil(destGps.distanceTo(origGps)));
                        }
                        if(Application.getSharedInstance().getString(R.string.filter_4).equalsIgnoreCase(poi.getType())) {
                            mDataList.add(poi);
                        }
                    }
                    Collections.sort(mPoiList);
                    break;
                case Recent:
                    mDataList.clear();
                    if(mRecent != null) {
                        mDataList.addAll(mRecent);
                    }
                    break;
            }

            // Clearing the flag stops later calls, such as the ones from onEvent and setBounds,
            // from overwriting mDataList.
            mFilterChanged = false;
        }
        super.notifyDataSetChanged();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public ArrayList<Object> getmRecent() {
        return mRecent;
    }

    /**
     * Runs on the main thread, in posting order. The event's data replaces the shown rows.
     * EmptyViewEvent receives false when that data is empty and true otherwise. getData() must not
     * return null, because addAll throws on a null collection.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(NearbyPlacesEvent events){
        mDataList.clear();
        mDataList.addAll(events.getData());
        if(mDataList.isEmpty()){
            EventBus.getDefault().post(new EmptyViewEvent(false));
        } else {
            EventBus.getDefault().post(new EmptyViewEvent(true));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDataList != null ? mDataList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mDataList != null ? mDataList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the three values 0, 1 and 2 that getItemViewType can return.
        return 3;
    }

    /**
     * An Address whose POI code is null or the text "null" gives 2. A POI, or an Address with any
     * other code, gives 1. Anything else, such as a FilterPlace, gives 0.
     */
    @Override
    public int getItemViewType(int i) {
        Object o = getItem(i);
        if(o instanceof Address && (((Address) o).getPoiCode() == null || ((Address) o).getPoiCode().equalsIgnoreCase("null"))) {
            return 2;
        }
        if(o instanceof POI || (o instanceof Address && (((Address) o).getPoiCode() != null && !((Address) o).getPoiCode().equalsIgnoreCase("null")))) {
            return 1;
        } else
            return 0;

    }

    /**
     * Every branch either inflates listitem_filter_results or reuses the Holder found in
     * convertView's tag.
     */
    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        View view;
        Holder h;

        Object o = getItem(pos);

        if(o instanceof POI) {
            POI result = (POI) o;
            if(convertView == null) {
                view = mInflater.inflate(R.layout.listitem_filter_results, parent, false);
                h = new Holder(view);
            } else {
                h = (Holder) convertView.getTag();
                view = convertView;
            }

            if("airport".equals(result.getType())) {
                Picasso.with(mContext).load(R.drawable.plane_search).into(h.mIcon);
            } else if("trainStation".equals(result.getType())) {
                Picasso.with(mContext).load(R.drawable.train_search).into(h.mIcon);
            } else {
                Picasso.with(mContext).load(R.drawable.marker_search).into(h.mIcon);
            }
            h.mAddress.setText(result.getName());
            h.mCity.setText(result.getAddress().getCity());
            // For example, 1500 shows "1.50 km", 850 shows "850 m" and exactly 1000 shows "1000
            // m". A distance of 0 or less hides the field, as happens when no position was known.
            if (result.getDistance() > 0) {
                h.mDistance.setVisibility(View.VISIBLE);
                if (result.getDistance() > 1000) {
                    h.mDistance.setText(String.format("%.2f km", result.getDistance() / 1000.f));
                } else {
                    h.mDistance.setText(String.format("%d m", Math.round(result.getDistance())));
                }
            } else {
                h.mDistance.setVisibility(View.GONE);
            }
        } else if(o instanceof Address) {
            Address result = (Address) o;
            // An Address with a POI code is shown as the POI in mPoiList whose code matches,
            // ignoring case. The distance view is left as it was.
            if(result.getPoiCode() != null && !result.getPoiCode().isEmpty()){
                for (POI item : mPoiList) {
                    if(result.getPoiCode().equalsIgnoreCase(item.getCode())) {
                        if(convertView == null) {
                            view = mInflater.inflate(R.layout.listitem_filter_results, parent, false);
                            h = new Holder(view);
                        } else {
                            h = (Holder) convertView.getTag();
                            view = convertView;
                        }
                        if("airport".equals(item.getType())) {
                            Picasso.with(mContext).load(R.drawable.plane_search).into(h.mIcon);
                        } else if("trainStation".equals(item.getType())) {
                            Picasso.with(mContext).load(R.drawable.train_search).into(h.mIcon);
                        } else {
                            Picasso.with(mContext).load(R.drawable.marker_search).into(h.mIcon);
                        }
                        h.mAddress.setText(item.getName());
                        h.mCity.setText(item.getAddress().getCity());
                        return view;
                    }
                }
            }
            // no POI of the list has the code: a plain address row
            if(convertView == null) {
                view = mInflater.inflate(R.layout.listitem_filter_results, parent, false);
                h = new Holder(view);
            } else {
                h = (Holder) convertView.getTag();
                view = convertView;
            }

            // Every type loads into the same ImageView, so the last type in the list decides the
            // icon.
            if (result.getType() != null) {
                for (String type : result.getType()) {
                    if ("hospital".equalsIgnoreCase(type)) {
                        Picasso.with(mContext).load(R.drawable.hospital).into(h.mIcon);
                    } else if ("airport".equalsIgnoreCase(type)) {
                        Picasso.with(mContext).load(R.drawable.plane_search).into(h.mIcon);
                    } else if ("restaurant".equalsIgnoreCase(type)) {
                        Picasso.with(mContext).load(R.drawable.restaurants).into(h.mIcon);
                    } else if ("bar".equalsIgnoreCase(type) || "cafe".equalsIgnoreCase(type) || "night_club".equalsIgnoreCase(type)) {
                        Picasso.with(mContext).load(R.drawable.bar).into(h.mIcon);
                    } else {
                        Picasso.with(mContext).load(R.drawable.marker_search).into(h.mIcon);
                    }
                }
            } else {
                Picasso.with(mContext).load(R.drawable.marker_search).into(h.mIcon);
            }
            h.mAddress.setText(result.getAddressLine());
            h.mCity.setText(result.getCity());
        } else {
            // Any element that is neither a POI nor an Address is cast to FilterPlace.
            FilterPlace item = (FilterPlace) o;
            if(convertView == null) {
                view = mInflater.inflate(R.layout.listitem_filter_results, parent, false);
                h = new Holder(view);
            } else {
                h = (Holder) convertView.getTag();
                view = convertView;
            }

            float[] out = new float[1];
            for (String type : item.getTypes()) {
                if ("hospital".equalsIgnoreCase(type)) {
                    Picasso.with(mContext).load(R.drawable.hospital).into(h.mIcon);
                } else if ("airport".equalsIgnoreCase(type)) {
                    Picasso.with(mContext).load(R.drawable.plane_search).into(h.mIcon);
                } else if ("restaurant".equalsIgnoreCase(type)) {
                    Picasso.with(mContext).load(R.drawable.restaurants).into(h.mIcon);
                } else if ("bar".equalsIgnoreCase(type) || "cafe".equalsIgnoreCase(type) || "night_club".equalsIgnoreCase(type)) {
                    Picasso.with(mContext).load(R.drawable.bar).into(h.mIcon);
                } else {
                    Picasso.with(mContext).load(R.drawable.marker_search).into(h.mIcon);
                }
            }

            // The distance is recomputed from the current position on every bind and rounded down.
            // For example, 1234.9 m becomes 1234 and shows "1.23 km". Latitude and longitude are
            // strings, and Double.valueOf throws if either is not a number.
            Location.distanceBetween(latitude, longitude, Double.valueOf(item.getLatitude()), Double.valueOf(item.getLongitude()), out);
            double distance = Math.floor(out[0]);
            String sDistance = null;
            if (distance > 1000) {
                sDistance = String.format("%.2f km", distance / 1000);
            } else {
                sDistance = String.format("%d m", Math.round(distance));
            }
            h.mDistance.setText(sDistance);
            h.mAddress.setText(item.getName());
            h.mCity.setText(item.getVicinity());
        }
        return view;
    }

    /**
     * Stores the bounds and refreshes the list. The rows are rebuilt only if a filter change is
     * pending.
     */
    public void setBounds(LatLngBounds bounds) {
        mBounds = bounds;
        notifyDataSetChanged();
    }

    /**
     * Setting the flag makes the following notifyDataSetChanged rebuild mDataList for the new
     * mode.
     */
    public void setFilter(Filter filter) {
        mFilter = filter;
        mFilterChanged = true;
        notifyDataSetChanged();
    }

    /**
     * Does not refresh anything. The new value is used by the next Filter3 or Filter4 rebuild and
     * by FilterPlace rows on their next bind.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * The list is kept by reference and is copied into the rows right away if the current filter
     * is Recent.
     */
    public void setmRecent(ArrayList<Object> recent) {
        this.mRecent = recent;
        mFilterChanged = true;
        notifyDataSetChanged();
    }

    /**
     * Nearby rows come from NearbyPlacesEvent, Filter3 and Filter4 rows come from mPoiList matched
     * by type resource, and Recent rows come from mRecent.
     */
    public enum Filter {
        Nearby, Filter3, Filter4, Recent
    }

    /**
     * Caches the four row views and stores itself as the row's tag, which is how getView finds it
     * when a row is reused.
     */
    class Holder {
        ImageView mIcon;
        TextView mAddress;
        TextView mCity;
        TextView mDistance;

        Holder(View v) {
            mIcon = v.findViewById(R.id.icon);
            mAddress = v.findViewById(R.id.filter_result_address);
            mCity = v.findViewById(R.id.filter_result_city);
            mDistance = v.findViewById(R.id.distance);
            v.setTag(this);
        }
    }

}
