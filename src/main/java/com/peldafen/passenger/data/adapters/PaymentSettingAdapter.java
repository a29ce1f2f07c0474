/*
 * Builds the row list for a payment-settings ListView from saved payment data and plain payment
 * methods, optionally split into sections by null placeholder entries whose indexes are kept in
 * mHeaders. The constructor lays the list out once: header, saved data, at most one iDEAL method,
 * header, then the remaining methods. getItemViewType sorts each index into header, this app's
 * PaymentMethod, Stripe PaymentMethod or PaymentData. getView then binds a matching holder and
 * marks the row that matches the default stored as JSON in preferences. Header text is chosen by
 * comparing a header's index with the size of the saved-data list.
 */
package com.peldafen.passenger.data.adapters;

import android.content.Context;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.PaymentMethod;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;

public class PaymentSettingAdapter extends BaseAdapter{

    private Application         mApplication;
    /**
     * Sorted indexes of the null placeholder entries in mData that render as headers; the
     * constructor fills it and remove shifts it.
     */
    private TreeSet<Integer>    mHeaders;
    /**
     * Mixed row list in display order: null for headers, PaymentData, this app's PaymentMethod and
     * Stripe PaymentMethod objects.
     */
    private List                mData;

    /**
     * The four row types; getViewTypeCount returns 4, so every value from getItemViewType must
     * stay in the range 0..3.
     */
    private static final int TYPE_DATA      = 0;
    private static final int TYPE_METHOD    = 1;
    private static final int TYPE_HEADER    = 2;
    private static final int TYPE_STRIPE_DATA = 3;

    private LayoutInflater  mInflater;
    private List<PaymentMethod> mSimpleMethods;
    /**
     * The saved-data list as passed in, or an empty list when null; getView uses its size to pick
     * header texts.
     */
    private List                mPData;
    private Context             mContext;


    /**
     * Null lists are replaced by empty ones, and an empty list adds neither rows nor a header.
     */
    public PaymentSettingAdapter(Context context, List data, List<PaymentMethod> simpleMethods, boolean showHeaders, boolean hideIdeal) {
        mContext     = context; mApplication = Application.getSharedInstance();
        mData        = new ArrayList();
        mHeaders     = new TreeSet<>();


        if(data != null && data.size() > 0) {
            if (showHeaders) {
                // The header index is the entry just added, so the first section's header is
                // always at 0.
                mData.add(null); mHeaders.add(mData.size() - 1);
            }

            mData.addAll(data);
            // mPData keeps the caller's list itself, while mData holds its own copy of the
            // entries.
            mPData = data;
        }else if(data != null){
            mPData = data;
        } else {
            mPData = new ArrayList();
        }

        if(simpleMethods != null && simpleMethods.size() > 0) {
            // iDEAL is either moved in front of the other methods or dropped
            Iterator<PaymentMethod> iterator = simpleMethods.iterator();
            // The loop removes entries from the caller's simpleMethods list. With hideIdeal false
            // only the first iDEAL tag is moved, because the loop breaks there, and it lands in
            // the saved-data section without a header of its own. With hideIdeal true every
            // adyen_ideal_direct and stripe_ideal entry is removed.
            while(iterator.hasNext()){
                PaymentMethod method = iterator.next();
                if(("adyen_ideal_direct".equals(method.getTag()) || "stripe_ideal".equals(method.getTag())) && hideIdeal == false) {
                    mData.add(method); iterator.remove(); break;
                } else if(("adyen_ideal_direct".equals(method.getTag()) || "stripe_ideal".equals(method.getTag())) && hideIdeal == true) {
                    iterator.remove();
                }
            }

            // Checked again because removing iDEAL may have emptied the list, in which case no
            // second header is added.
            if(simpleMethods.size() > 0) {
                if(showHeaders){
                    // Example: two saved entries with headers give a header at 0, data at 1 and 2
                    // and iDEAL at 3, so this header goes at index 4.
                    mData.add(null); mHeaders.add(mData.size() - 1);
                }

                mData.addAll(simpleMethods);
                mSimpleMethods = simpleMethods;
            }
        }else if(simpleMethods != null){
            mSimpleMethods = simpleMethods;
        } else {
            mSimpleMethods = new ArrayList<>();
        }

        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    /**
     * Replaces the entry at position with paymentData, keeping the index and size, then refreshes
     * the list; position must be a valid index or remove throws.
     */
    public void addItem(PaymentData paymentData, int position) {
        mData.remove(position);
        mData.add(position, paymentData);
        notifyDataSetChanged();
    }


    @Override
    public int getViewTypeCount() {
        return 4;
    }


    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }


    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    /**
     * Later entries shift down by one, and so do the indexes in mHeaders behind position.
     */
    public void remove(int position) {
        mData.remove(position);
        TreeSet<Integer> headers = new TreeSet<>();
        for (int header : mHeaders) headers.add(header > position ? header - 1 : header);
        mHeaders = headers;
        notifyDataSetChanged();
    }


    @Override
    public long getItemId(int position) {
        // The id is the index, so it changes when entries are removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The header test must come first: header entries are null and null fails every
        // instanceof, so they would otherwise fall through to TYPE_DATA.
        if(mHeaders != null && mHeaders.contains(position)){
            return TYPE_HEADER;
        } else if(getItem(position) instanceof PaymentMethod){
            return TYPE_METHOD;
        } else if(getItem(position) instanceof com.stripe.android.model.PaymentMethod){
            return TYPE_STRIPE_DATA;
        }

        // Anything else, normally PaymentData, is treated as saved data and cast as such in
        // getView.
        return TYPE_DATA;
    }

    /**
     * Holder for rows using paymentmethod_list_item; it is stored as the view's tag so recycled
     * rows can fetch it.
     */
    private class Holder {

        ImageView    icon;
        TextView     topText;
        TextView     botText;
        TextView     defaultMethod;
        ProgressBar  loader;


        public Holder(View view) {

            icon    = view.findViewById(R.id.paymentdata_item_icon);
            topText = view.findViewById(R.id.paymentdata_item_top_text);
            botText = view.findViewById(R.id.paymentdata_item_bottom_text);
            defaultMethod    = view.findViewById(R.id.default_paymentmethod);
            // The default label text is set once per inflated view; getView only toggles its
            // visibility.
            defaultMethod.setText(Application.getSharedInstance().getString("paymentdata_default"));
            loader = view.findViewById(R.id.loading_indicator);

            view.setTag(this);
        }

    }

    private class HeaderHolder{

        TextView header;


        public HeaderHolder(View view) {
            header = view.findViewById(R.id.method_header);
            view.setTag(this);
        }

    }

    /**
     * Holder for Stripe payment method rows; it uses the same layout and ids as Holder but binds
     * itself through setData.
     */
    private class HolderStripe {

        ImageView    icon;
        TextView     topText;
        TextView     botText;
        TextView     defaultMethod;
        ProgressBar  loader;


        public HolderStripe(View view) {

            icon    = view.findViewById(R.id.paymentdata_item_icon);
            topText = view.findViewById(R.id.paymentdata_item_top_text);
            botText = view.findViewById(R.id.paymentdata_item_bottom_text);
            defaultMethod    = view.findViewById(R.id.default_paymentmethod);
            defaultMethod.setText(Application.getSharedInstance().getString("paymentdata_default"));
            loader = view.findViewById(R.id.loading_indicator);

            view.setTag(this);
        }

        public void setData(com.stripe.android.model.PaymentMethod paymentMethod) {

            // Get the default
            JsonObject defaultObj;
            defaultObj = Utils.fromJson(Application.getPrefString(R.string.shared_pref_default_paymentmethod, "{}").trim(), JsonObject.class);

            // The stored default falls back to "{}", an empty object, so id and method_id stay
            // empty when nothing was saved.
            String id = "";
            String method_id = "";
            if(defaultObj.has(mContext.getString(R.string.bundle_paymentdata_id)))
                id = defaultObj.get(mContext.getString(R.string.bundle_paymentdata_id)).getAsString();
            if(defaultObj.has(mContext.getString(R.string.bundle_paymentmethod_id)))
                method_id = defaultObj.get(mContext.getString(R.string.bundle_paymentmethod_id)).getAsString();

            // The badge shows only when a non-empty stored payment data id equals the Stripe id;
            // method_id is not consulted for these rows.
            if(!id.isEmpty() && id.equals(paymentMethod.id)){
                defaultMethod.setVisibility(View.VISIBLE);
            } else {
                defaultMethod.setVisibility(View.GONE);
            }

            loader.setVisibility(View.GONE);
            topText.setVisibility(View.VISIBLE);
            // Example: last4 of 1234 gives three masked groups followed by 1234. The top text is
            // the brand's display name, " - ", then month and year joined by a slash without zero
            // padding, so month 4 prints as 4.
            botText.setText("**** **** **** "+paymentMethod.card.last4);
            topText.setText(paymentMethod.card.brand.getDisplayName()+" - "+paymentMethod.card.expiryMonth+"/"+paymentMethod.card.expiryYear);
            icon.setImageResource(R.drawable.creditcard);

        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The type is computed first because it decides which holder a recycled view's tag is cast
        // to.
        int type = getItemViewType(position);
        Holder holder = null;
        HeaderHolder holderHeader = null;
        View view;

        // ListView recycles views per view type, so a convertView here was built for the same
        // type.
        if(convertView != null){
            if(type == TYPE_DATA || type == TYPE_METHOD) {
                holder = (Holder) convertView.getTag(); view = convertView;
            } else if(type == TYPE_HEADER){
                holderHeader = (HeaderHolder) convertView.getTag(); view = convertView;
            } else if(type == TYPE_STRIPE_DATA){
                HolderStripe holderStripe = (HolderStripe) convertView.getTag();
                // Recycled Stripe rows are rebound here and then go through the default lookup
                // below, where no switch case matches them.
                holderStripe.setData((com.stripe.android.model.PaymentMethod) getItem(position)); view = convertView;
            } else{
                view = convertView;
            }
        } else {
            view = null;
            if(type == TYPE_DATA || type == TYPE_METHOD) {
                view = mInflater.inflate(R.layout.paymentmethod_list_item, parent, false);
                holder = new Holder(view);
            } else if(type == TYPE_HEADER){
                view = mInflater.inflate(R.layout.paymentmethod_list_header, parent, false);
                holderHeader = new HeaderHolder(view);
            } else if(type == TYPE_STRIPE_DATA){
                View v = mInflater.inflate(R.layout.paymentmethod_list_item, parent, false);
                HolderStripe holderStripe = new HolderStripe(v);
                holderStripe.setData((com.stripe.android.model.PaymentMethod) getItem(position));
                // New Stripe rows return early and skip the shared default lookup, because setData
                // does its own.
                return v;
            }
        }

        // Get the default
        JsonObject defaultObj;
        defaultObj = Utils.fromJson(Application.getPrefString(R.string.shared_pref_default_paymentmethod, "{}").trim(), JsonObject.class);

        // id holds the default saved payment data id and method_id the default payment method id;
        // each stays empty if its key is missing.
        String id = "";
        String method_id = "";
        if(defaultObj.has(mContext.getString(R.string.bundle_paymentdata_id)))
            id = defaultObj.get(mContext.getString(R.string.bundle_paymentdata_id)).getAsString();
        if(defaultObj.has(mContext.getString(R.string.bundle_paymentmethod_id)))
            method_id = defaultObj.get(mContext.getString(R.string.bundle_paymentmethod_id)).getAsString();

        switch (type){

            case TYPE_DATA:

                // The default badge shows when the stored data id equals this entry's id.
                if(!Utils.isNull(id) && id.equals(((PaymentData) getItem(position)).getId())){
                    holder.defaultMethod.setVisibility(View.VISIBLE);
                } else {
                    holder.defaultMethod.setVisibility(View.GONE);
                }

                PaymentData data = ((PaymentData) getItem(position));
                int resource = 0; boolean set = false;

                // Card and bank rows show the card number, when present, and the label, or the
                // holder name when the label is empty.
                if(("card".equals(((PaymentData) getItem(position)).getType()) || "bank".equals(((PaymentData) getItem(position)).getType()))) {

                    holder.loader.setVisibility(View.GONE);
                    holder.topText.setVisibility(View.VISIBLE);
                    holder.botText.setVisibility(View.VISIBLE);
                    if(!Utils.isNull(data.getCardNumber())) {
                        holder.botText.setText(data.getCardNumber());
                    }
                    //If label is set use the label else, the holder name
                    if(!Utils.isNull(data.getLabel()) && !data.getLabel().isEmpty())
                        holder.topText.setText(data.getLabel());
                    else
                        holder.topText.setText(data.getHolderName());

                    holder.icon.setImageResource(R.drawable.creditcard);
                } else if("account".equals(((PaymentData) getItem(position)).getType())){
                    holder.topText.setVisibility(View.VISIBLE);
                    holder.loader.setVisibility(View.GONE);
                    holder.botText.setVisibility(View.VISIBLE);

                    // Accepted on-account entries, compared ignoring case, show the holder name;
                    // any other status shows the pending text.
                    if("accepted".equalsIgnoreCase(data.getOnAccountStatus())) {
                        holder.botText.setText(data.getHolderName());
                    } else {
                        holder.botText.setText(mApplication.getString("on_account_pending"));
                    }
                    holder.topText.setText(mApplication.getString("on_account"));

                } else if("paypal".equals(((PaymentData) getItem(position)).getType())){
                    holder.topText.setVisibility(View.VISIBLE);
                    holder.loader.setVisibility(View.GONE);
                    holder.botText.setVisibility(View.GONE);
                    if(!Utils.isNull(data.getLabel()) && !data.getLabel().isEmpty()) {
                        holder.topText.setText(data.getLabel());
                    } else {
                        holder.topText.setText(data.getHolderName());
                    }
                    holder.icon.setImageResource(R.drawable.icon_paypal);
                } else {
                    // Unknown types with empty data are treated as still processing: spinner on,
                    // top text and default badge hidden.
                    if(((PaymentData) getItem(position)).getData().isEmpty()) {

                        holder.topText.setVisibility(View.GONE);
                        holder.botText.setVisibility(View.VISIBLE);
                        holder.botText.setText(mApplication.getString("processing_paymentdata"));
                        holder.loader.setVisibility(View.VISIBLE);
                        holder.defaultMethod.setVisibility(View.GONE);

                    }
                }

                // Icon resolution runs after the text binding; set records that an icon was
                // applied so the fallbacks below don't overwrite it.
                if(("card".equals(((PaymentData) getItem(position)).getType())) && ( ((PaymentData) getItem(position)).getBrand() != null)) {

                    // Pre-fix with ady_card_ to avoid conflicts
                    if(!(((PaymentData) getItem(position)).getBrand().startsWith("ady_card_"))){
                        // Brands are looked up as mipmap names with the ady_card_ prefix, e.g.
                        // brand visa becomes ady_card_visa; brands that already carry the prefix
                        // are used as is.
                        resource = mApplication.getResId(String.format("ady_card_%s", ((PaymentData) getItem(position)).getBrand()), "mipmap");
                    } else {
                        resource = mApplication.getResId(((PaymentData) getItem(position)).getBrand(), "mipmap");
                    }

                    if(!Utils.isNull(resource)) {
                        holder.icon.setImageResource(resource); set = true;
                    }
                } else if(("bank".equals(((PaymentData) getItem(position)).getType())) && ( ((PaymentData) getItem(position)).getBrand() != null)){
                    // A brand matching Patterns.WEB_URL is passed to Picasso and marks the icon as
                    // set. Other brands become drawable names with spaces removed, e.g. "my bank"
                    // becomes mybank, and ideal is the fallback.
                    Matcher matcher = Patterns.WEB_URL.matcher(((PaymentData) getItem(position)).getBrand());
                    if(matcher.matches()){
                        Picasso.with(mContext).load(((PaymentData) getItem(position)).getBrand()).into(holder.icon);
                        set = true;
                    } else {
                        resource = mApplication.getResId(((PaymentData) getItem(position)).getBrand().replace(" ", ""), "drawable");
                        if (Utils.isNull(resource)) resource = R.drawable.ideal;
                    }
                } else if("account".equals(((PaymentData) getItem(position)).getType())){
                    // On-account entries always use the rekening drawable.
                    resource = R.drawable.rekening;
                }

                // Fallback: if no resource was resolved and nothing was set, the drawable named by
                // the tag of this entry's payment method id is tried. If that also fails, the icon
                // keeps its previous image.
                if(!Utils.isNull(resource) && !set) {
                    holder.icon.setImageResource(resource);
                } else {
                    // try by payment method id
                    if(!set) {
                        String paying_tag = mApplication.getPaymentMethodTag(((PaymentData) getItem(position)).getPaymentMethodId());
                        if(!Utils.isNull(paying_tag)){
                            int tag = mApplication.getResId(paying_tag, "drawable");
                            if(!Utils.isNull(tag))
                                holder.icon.setImageResource(tag);
                        }
                    }
                }

                break;
            case TYPE_METHOD:

                // A method row is marked default only when no saved data id is stored, so a
                // default saved entry takes precedence over its method.
                if(!Utils.isNull(method_id) && method_id.equals(((PaymentMethod) getItem(position)).getId()) && Utils.isNull(id)){
                    holder.defaultMethod.setVisibility(View.VISIBLE);
                } else {
                    holder.defaultMethod.setVisibility(View.GONE);
                }

                // simple-payment methods map their tag to a fixed drawable; for tags that match
                // nothing the icon is left unchanged.
                if("simple-payment".equals(((PaymentMethod) getItem(position)).getLibrary())) {
                    PaymentMethod method = ((PaymentMethod) getItem(position));
                    if ("on_account_free".equals(method.getTag())) {
                        holder.icon.setImageResource(R.drawable.creditcard);
                    } else if("creditcard_in_cab".equals(method.getTag())){

                        holder.icon.setImageResource(R.drawable.creditcard);

                    } else if("cash_in_cab".equals(method.getTag())){

                        holder.icon.setImageResource(R.drawable.cash);

                    } else if("debitcard_in_cab".equals(method.getTag())){

                        holder.icon.setImageResource(R.drawable.pin);

                    } else if("moneta".equals(method.getTag())) {
                        holder.icon.setImageResource(R.drawable.moneta);
                    } else if("adyen_ideal_direct".equals(method.getTag())){
                        holder.icon.setImageResource(R.drawable.ideal);
                    }

                } else if("stripe_direct".equals(((PaymentMethod) getItem(position)).getTag())){
                    holder.icon.setImageResource(R.drawable.creditcard);
                } else if("stripe_ideal".equals(((PaymentMethod) getItem(position)).getTag())){
                    holder.icon.setImageResource(R.drawable.ideal);
                }

                // The bottom text is the localized string keyed by the method tag, and the top
                // text is hidden.
                holder.botText.setText(Application.getSharedInstance().getString(((PaymentMethod) mData.get(position)).getTag()));
                holder.topText.setVisibility(View.GONE);
                break;


            case TYPE_HEADER:
                // Worked example: with two saved entries the first header is at 0, below size 2,
                // so it reads pay_in_app. The second header sits after them at 2 or more, so it
                // reads or_pay_in_taxi. With no saved data the only header reads pay_in_taxi.
                if(position < mPData.size() && mPData.size() > 0) {
                    holderHeader.header.setText(mApplication.getString("pay_in_app"));
                } else if(mPData.size() > 0){
                    holderHeader.header.setText(mApplication.getString("or_pay_in_taxi"));
                } else {
                    holderHeader.header.setText(mApplication.getString("pay_in_taxi"));
                }
                // Header rows are made non-clickable and lose any listener left from earlier
                // binding.
                view.setClickable(false);
                view.setOnClickListener(null);
                break;

        }


        return view;
    }

}
