/*
 * Builds a flat list for choosing a vehicle that mixes three kinds of rows: VehicleType rows,
 * Supplier rows shown as logo headers, and String rows shown as a prebook header. The constructor
 * copies the given vehicles. It then either moves the first vehicle marked unavailable_time behind
 * a prebook header or, when no vehicle has that mark, appends per-supplier groups of alternative
 * vehicles built from vehicles that are not available themselves. getItemViewType tells the row
 * kinds apart by class, and getView inflates and binds the matching layout, taking price text from
 * getAmount and getNormalAmount.
 */
package com.peldafen.passenger.data.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.Supplier;
import com.peldafen.passenger.data.models.VehicleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Define how vehicle types will be displayed
 *
 */
public class VehicleAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * Holds VehicleType, Supplier and String items in display order.
     */
    private List<Object> mData = new ArrayList<>();
    private Context mContext;
    private Application mApplication;

    public VehicleAdapter(Context context, List<VehicleType> data) {
        mApplication = Application.getSharedInstance();
        mData.addAll(data);
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Cleared once a vehicle marked unavailable_time is found; supplier groups are only
        // appended while it stays true.
        boolean onlyPrebook = true;
        // Maps a company id to the copies of vehicles offered by that supplier.
        HashMap<String, ArrayList<VehicleType>> suppliers = new HashMap<String, ArrayList<VehicleType>>();
        // format vehicle list
        for (int i = 0; i < data.size(); i++) {
            VehicleType vehicle = data.get(i);

            // Nothing has been removed before this point and the loop stops right after, so mData
            // still matches data index for index and remove(i) drops this vehicle. It is then
            // re-added behind a header string at the end: with vehicles A, B (unavailable_time)
            // and C, the list becomes A, C, header, B.
            if ("unavailable_time".equalsIgnoreCase(vehicle.getAvailability())) {
                // Remove vehicle from provided data
                mData.remove(i);

                // Add header text in order to create header in list
                mData.add(mApplication.getString("vehicle_only_prebook"));
                mData.add(vehicle);
                onlyPrebook = false;
                break;
            }
            else if (!"available".equalsIgnoreCase(vehicle.getAvailability()) && vehicle.getSupplier() != null && !vehicle.getSupplier().isEmpty()) {

                Gson gson = new Gson();
                for (Supplier supplier : vehicle.getSupplier()) {
                    ArrayList<Supplier> suppl = new ArrayList<Supplier>();
                    suppl.add(supplier);

                    // 1st check if item exist
                    if (suppliers.containsKey(supplier.getCompanyId())) {
                        ArrayList<VehicleType> temp = suppliers.get(supplier.getCompanyId());
                        // split and convert vehicle and supplier
                        VehicleType v = Utils.fromJson(gson.toJson(vehicle), VehicleType.class);
                        v.setAvailability("available");
                        v.setAmount(supplier.getAmount());
                        v.setEtp(supplier.getEtp());
                        v.setSupplier(suppl);
                        v.setAlternative(true);
                        temp.add(v);
                        suppliers.put(supplier.getCompanyId(), temp);
                        // 2nd if item do not exist
                    } else {
                        ArrayList<VehicleType> temp = new ArrayList<VehicleType>();
                        VehicleType vv = Utils.fromJson(gson.toJson(vehicle), VehicleType.class);
                        vv.setAvailability("available");
                        vv.setAmount(supplier.getAmount());
                        vv.setEtp(supplier.getEtp());
                        vv.setSupplier(suppl);
                        vv.setAlternative(true);
                        temp.add(vv);
                        suppliers.put(supplier.getCompanyId(), temp);
                    }

                }
            }

        }
        // Add grouped suppliers and list of vehicletypes
        if (suppliers.size() > 0 && onlyPrebook == true) {
            // HashMap keys follow no set order, so the groups appear in no particular order. Each
            // group starts with its first copy's supplier, which shows as a logo row, followed by
            // all its copies.
            for (String supplier : suppliers.keySet()) {
                if (!suppliers.get(supplier).isEmpty() && !suppliers.get(supplier).get(0).getSupplier().isEmpty()) {
                    mData.add(suppliers.get(supplier).get(0).getSupplier().get(0));
                    mData.addAll(suppliers.get(supplier));
                }
            }
        }
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Three row kinds, matching the values getItemViewType returns.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Vehicles are type 0, suppliers type 1, and any other item, which is the prebook header
        // string, type 2.
        if (getItem(position) instanceof VehicleType)
            return 0;
        else if (getItem(position) instanceof Supplier)
            return 1;
        else
            return 2;
    }

    /**
     * Get price range displayed on front of vehicle type
     *
     * @param position of vehicle
     * @return string containing min and max price, or an empty string if no amount exists
     */
    public String getAmount(int position) {
        // Casts the item, so position must point at a vehicle row. A fixed amount in cents is
        // shown exactly. Otherwise the range runs from the floor of amount/100 to the ceiling of
        // 110% of it: 1250 gives 12.5 floored to 12 and 13.75 rounded up to 14.
        String result = "";
        VehicleType item = (VehicleType) getItem(position);
        if (item.getAmount() != null) {
            if (item.isFixedAmount()) {
                result = Utils.priceFormat(item.getAmount() / 100.0f, item.getCurrency());
            } else {
                // Price range from the initial price up to 10% more.
                float minPrice = (float) Math.floor((item.getAmount() * 1.0f) / 100);
                float maxPrice = (float) Math.ceil((item.getAmount() * 1.1f) / 100);

                if (!"0.".equals(maxPrice))
                    result = String.format("%s - %s", Utils.priceFormat(minPrice, item.getCurrency()), Utils.priceFormat(maxPrice, item.getCurrency()));
                else
                    result = mApplication.getString("on_meter");

            }
        }
        return result;
    }

    /**
     * Get price range displayed in rectangular on the right of vehicle type.
     * If amount equals null an empty string is returned.
     *
     * @param position of vehicle
     * @return empty string if no amount exists.
     * otherwise string containing normal price formated to show range
     */
    public String getNormalAmount(int position) {
        // A fixed amount shows the default amount, or 110% of the amount when there is no default.
        // Otherwise the base is the default amount, or the amount when there is no default, and
        // the range runs from the floor of 110% to the ceiling of 120% of it in whole units: a
        // default of 2000 gives 22 to 24.
        String result = "";
        VehicleType item = (VehicleType) getItem(position);
        if (item.getAmount() != null) {
            if (item.isFixedAmount()) {
                result = Utils.isNull(item.getDefaultAmount()) ? Utils.priceFormat((item.getAmount() * 1.1f) / 100, item.getCurrency()) : Utils.priceFormat(item.getDefaultAmount() / 100.0f, item.getCurrency());
            } else {
                // Price range from 10% up to 20% above the amount
                String from;
                String to;
                if (Utils.isNull(item.getDefaultAmount())) {
                    from = Utils.priceFormat((float) Math.floor((item.getAmount() * 1.1f) / 100), item.getCurrency());
                    to = Utils.priceFormat((float) Math.ceil((item.getAmount() * 1.2f) / 100), item.getCurrency());
                } else {
                    from = Utils.priceFormat((float) Math.floor((item.getDefaultAmount() * 1.1f) / 100), item.getCurrency());
                    to = Utils.priceFormat((float) Math.ceil((item.getDefaultAmount() * 1.2f) / 100), item.getCurrency());
                }

                if (!"0.".equals(to))
                    result = String.format("%s - %s", from, to);
                else
                    result = mApplication.getString("on_meter");
            }
        }
        return result;
    }

    @SuppressLint("WrongConstant")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (getItemViewType(position) == 0) {

            Holder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.vehicle_item, parent, false);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // Setup items
            VehicleType result = (VehicleType) getItem(position);
            // Set picture: Get right resource identifier by matching name
            int id = Application.getSharedInstance().getResId(result.getIcon(), "drawable");
            if (id > 0) {
                Picasso.with(mContext).load(id).into(holder.vehicleIcon);
            }
            holder.maxCapacity.getCompoundDrawables();
            holder.maxCapacity.setText(String.format("%s %s %s", mApplication.getString("vehicle_max"), result.getMaxPeople(), mApplication.getString("vehicle_people")));
            // Set type

            if (result.getTag().equalsIgnoreCase("min"))
                holder.vehicleType.setText(Application.getSharedInstance().getString(result.getTag() + "v"));
            else
                holder.vehicleType.setText(Application.getSharedInstance().getString(result.getTag()));

            // Set price

            if (getAmount(position) != null)
                holder.price.setText(getAmount(position));

            // Set pricetitle
            if (!result.isFixedAmount()) {

                // A metered vehicle with neither an amount nor a default shows only the on_meter
                // header and hides the price.
                if (Utils.isNull(result.getAmount()) && Utils.isNull(result.getDefaultAmount())) {
                    holder.priceHeader.setText(mApplication.getString("on_meter"));
                    holder.price.setVisibility(View.GONE);
                } else {
                    holder.priceHeader.setText(mApplication.getString("estimated_price"));
                    holder.price.setVisibility(View.VISIBLE);
                }
            } else {
                holder.priceHeader.setText(mApplication.getString("fixed_price"));
                holder.price.setVisibility(View.VISIBLE);
            }

            // Set price_normal
            if (result.getAmount() != null && result.getDefaultAmount() != null && result.getAmount() < result.getDefaultAmount()) {
                holder.priceNormal.setText(getNormalAmount(position));
                holder.priceNormal.setVisibility(View.VISIBLE);
            } else {
                holder.priceNormal.setVisibility(View.GONE);
            }

            // Set Luggage
            if (!Utils.isNull(result.getMaxSuitcases()) && !result.getMaxSuitcases().isEmpty()) {
                holder.maxLugage.setText(result.getMaxSuitcases());
                holder.maxLugage.setVisibility(View.VISIBLE);
            } else {
                holder.maxLugage.setVisibility(View.GONE);
            }

            // Show extra information
            if ("ftax".equals(result.getIcon()) || "fiets".equals(result.getIcon()))
            {
                holder.extraInfo.setVisibility(View.VISIBLE);
                holder.extraInfo.setText(mApplication.getString("bike_taxi_area"));
            }
            else
            {
                holder.extraInfo.setVisibility(View.GONE);
            }

            // Fading layout (disable)

            if ("available".equalsIgnoreCase(result.getAvailability())) {
                holder.rootview.setAlpha(1.0f);
                convertView.setEnabled(true);
                // Only available vehicles with an ETP get the waiting-time text.
                if (!Utils.isNull(result.getEtp())) {

                    // Calculate difference between ETP and NOW (server => device sync)
                    DateTime now = Utils.getNow();
                    now = now.minusMinutes(2);
                    // Subtracts the millis of now minus two minutes from the ETP and formats the
                    // minute field of the result. An ETP 8 minutes ahead therefore gives a span of
                    // 10 minutes.
                    String etp = result.getEtp().minus(now.getMillis()).toString("mm");
                    holder.availability.setText(String.format(mApplication.getString("vehicle_etp"), etp));
                }
            } else if ("unavailable_time".equalsIgnoreCase(result.getAvailability())) {
                // Start of today plus one millisecond and the same moment tomorrow; an ETP between
                // them reads as today.
                DateTime now = DateTime.now().withMillisOfDay(1);
                DateTime tomorrow = DateTime.now().withMillisOfDay(1).plusDays(1);

                String timeFormat = "HH:mm";
                String dateFormat = mApplication.getString("date_format");

                // Otherwise the ETP date is formatted with the pattern stored under the
                // date_format key; this branch needs an ETP on the vehicle.
                String date = result.getEtp().isAfter(now) && result.getEtp().isBefore(tomorrow) ? mApplication.getString("today") : result.getEtp().toString(dateFormat);
                String time = result.getEtp().toString(timeFormat);

                holder.availability.setText(String.format(mApplication.getString("unavailable_time"), date, time));
                holder.rootview.setAlpha(1.0f);
                convertView.setEnabled(true);
            } else {
                // Any other availability is faded to 30% and disabled so it can't be picked.
                holder.availability.setText(mApplication.getString("vehicletype_unavailable"));
                holder.rootview.setAlpha(0.3f);
                convertView.setEnabled(false);
            }

        } else if (getItemViewType(position) == 1) {  // Supplier logo for alternative options list
            HeaderHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.vehicle_list_footer, parent, false);
                holder = new HeaderHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (HeaderHolder) convertView.getTag();
            }

            // Supplier logo rows are disabled, so they act only as group headers.
            convertView.setEnabled(false);
            Supplier supplier = (Supplier) getItem(position);
            Picasso.with(mContext).load(supplier.getLogo()).into(holder.logo);
        } else if (getItemViewType(position) == 2) {  // Header for vehicles that can only be prebooked
            HeaderPrebookHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.vehicle_list_only_prebook, parent, false);
                holder = new HeaderPrebookHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (HeaderPrebookHolder) convertView.getTag();
            }
            convertView.setEnabled(false);

            // The header item is the localized prebook text added in the constructor.
            holder.title.setText((String) getItem(position));
        } else {
            convertView = null;
        }

        return convertView;
    }

    /**
     * Unlike the other holders it doesn't set itself as the tag; getView does that after creating
     * it.
     */
    private class HeaderPrebookHolder {
        TextView title;

        HeaderPrebookHolder(View row) {
            // The title view is found by an id from the Stripe library's R class.
            title = row.findViewById(com.stripe.android.R.id.title);

        }

    }

    /**
     * Caches the vehicle row's views; getView stores it as the row tag and reuses it for recycled
     * rows.
     */
    class Holder {
        ViewGroup rootview;
        TextView vehicleType;
        TextView maxCapacity;
        TextView price;
        TextView priceHeader;
        ImageView vehicleIcon;
        TextView maxLugage;
        TextView priceNormal;
        TextView extraInfo;
        TextView availability;

        Holder(View row) {
            // This root view id comes from a different R class; getView fades and restores this
            // view by alpha.
            rootview = row.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.rootview);
            vehicleType = row.findViewById(R.id.vehicle_type);
            maxCapacity = row.findViewById(R.id.vehicle_size);

            price = row.findViewById(R.id.vehicle_price);
            priceHeader = row.findViewById(R.id.price);
            vehicleIcon = row.findViewById(R.id.vehicle_icon);
            maxLugage = row.findViewById(R.id.vehicle_lugage);

            priceNormal = row.findViewById(R.id.vehicle_price_normal);
            // Adds the strike-through flag once per inflated row, so every later normal price on
            // that row is crossed out.
            priceNormal.setPaintFlags(priceNormal.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            extraInfo = row.findViewById(R.id.vehicle_extra_info);
            availability = row.findViewById(R.id.vehicle_availability);

        }
    }


    /**
     * Holds the logo image of a supplier row, which getView loads through Picasso.
     */
    class HeaderHolder {
        ImageView logo;

        HeaderHolder(View row) {
            logo = row.findViewById(R.id.footer_logo);
        }
    }

}
