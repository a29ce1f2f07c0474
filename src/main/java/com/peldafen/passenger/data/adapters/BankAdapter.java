/*
 * Feeds an AdapterView with one row per bank. Each row shows the map's issuer_name in Android's
 * simple one-line item layout, and the whole map is returned as the item, so a picker can read
 * issuer_id.
 */
package com.peldafen.passenger.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The iDEAL banks (issuer_id, issuer_name) to pick from; an empty list when they could not be loaded.
 */
public class BankAdapter extends BaseAdapter {

    private ArrayList<HashMap<String, String>> mData;
    private LayoutInflater mInflater;

    public BankAdapter(Context context, ArrayList<HashMap<String, String>> banks) {
        // A null bank list becomes an empty one, so getCount returns 0 instead of throwing.
        this.mData = banks != null ? banks : new ArrayList<>();
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // No stable ids: the row id is just its position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row view is reused, and only its text is reset.
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).get("issuer_name"));
        return view;
    }
}
