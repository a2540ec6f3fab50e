/*
 * Binds FavoritesItem rows to the favourites row layout, reusing recycled row views and keeping
 * their child views in a holder stored in the view tag. Title and image are always set. Date and
 * author lines are shown only when present, and the title turns italic when either is present.
 */
package com.aldenor.orpheodroidui.favorites;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldenor.orpheodroidui.R;

import java.util.List;

public class FavoritesAdapter extends ArrayAdapter<FavoritesItem> {


    private Context mContext;

    /**
     * Caches a row's child views so findViewById runs once per row view instead of once per bind.
     */
    private class StopHolder {
        public TextView title;
        public ImageView image;
        public TextView artiste;
        public TextView date;
    }

    public FavoritesAdapter(Context context, List<FavoritesItem> data) {
        super(context, 0, data);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.favorites_item, parent, false);
        }

        // A recycled row already carries its holder in the tag; a newly inflated one gets a holder
        // here.
        StopHolder holder = (StopHolder) view.getTag();
        if (holder == null) {
            holder = new StopHolder();
            holder.title = (TextView) view.findViewById(R.id.favorites_title);
            holder.artiste = (TextView) view.findViewById(R.id.favorites_artiste);
            holder.date = (TextView) view.findViewById(R.id.favorites_date);
            holder.image = (ImageView) view.findViewById(R.id.favorites_image);

            view.setTag(holder);
        }

        FavoritesItem item = getItem(position);

        holder.title.setText(item.title);

        // Set even when null, so a recycled row does not keep the previous item's bitmap while
        // this item's image is still loading.
        holder.image.setImageBitmap(item.image);

        boolean hasMetadata = false;

        // Visibility is set in both branches because a recycled row may have been shown or hidden
        // for another item.
        if (item.date != null) {
            holder.date.setVisibility(View.VISIBLE);
            holder.date.setText(item.date);
            hasMetadata = true;
        } else {
            // hide if no data
            holder.date.setVisibility(View.GONE);
        }

        if (item.artiste != null) {
            holder.artiste.setVisibility(View.VISIBLE);
            holder.artiste.setTypeface(null, Typeface.BOLD);
            holder.artiste.setText(item.artiste);
            hasMetadata = true;
        } else {
            // hide if no data
            holder.artiste.setVisibility(View.GONE);
        }

        // Example: a date with no author gives an italic title; neither gives normal, which also
        // resets a recycled row that was italic.
        if (hasMetadata) {
            holder.title.setTypeface(null, Typeface.ITALIC);
        } else {
            holder.title.setTypeface(null, Typeface.NORMAL);
        }

        return view;
    }
}
