/*
 * Lists country strings, and each row shows the text together with a flag drawable found by name.
 * getView resolves the drawable id through getResId and loads it with Picasso. When no drawable
 * matches, it cancels any load still pending for the reused row and clears the image.
 */
package com.peldafen.passenger.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.peldafen.passenger.R;

public class FlagAdapter extends BaseAdapter {

    /**
     * One row per entry. The array is kept by reference, so getCount follows its length.
     */
    private String[] mData;
    private Context mContext;
    private LayoutInflater mInflater;

    public FlagAdapter(Context context, String[] countries) {
        this.mData = countries;
        this.mContext = context;
        this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mData.length;
    }

    @Override
    public String getItem(int position) {
        return mData[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Lowercases the name and looks it up among this package's resources of the given type, so
     * "FR" is looked up as "fr". getIdentifier returns 0 when nothing matches. Any exception is
     * printed and then rethrown.
     */
    public int getResId(String resName, String resType) {

        try {
            if (resName != null) {
                resName = resName.toLowerCase();
            }
            // "do" is a Java keyword and can't be a resource name
            if ("do".equals(resName)) {
                resName = "dom";
            }
            return mContext.getResources().getIdentifier(resName, resType, mContext.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        Holder h;

        if(convertView == null) {
            view = mInflater.inflate(R.layout.listitem_flags, parent, false);
            h = new Holder(view);
        } else {
            view = convertView;
            h = (Holder) view.getTag();
        }

        // Cancelling before clearing stops an earlier load meant for a reused row from filling the
        // image after it has been cleared.
        if(getResId(getItem(position), "drawable") != 0) {
            Picasso.with(mContext).load(getResId(getItem(position), "drawable")).into(h.imageView);
        } else {
            Picasso.with(mContext).cancelRequest(h.imageView);
            h.imageView.setImageDrawable(null);
        }
        h.textView.setText(getItem(position));

        return view;
    }

    /**
     * Stores itself as the row's tag, so that getView can take it back when the row is reused.
     */
    private class Holder {
        TextView textView;
        ImageView imageView;

        Holder(View view) {
            textView = view.findViewById(R.id.country_name);
            imageView = view.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.flag);
            view.setTag(Holder.this);
        }
    }
}
