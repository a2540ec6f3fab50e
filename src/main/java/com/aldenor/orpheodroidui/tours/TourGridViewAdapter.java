/*
 * Shows a grid of tour images, one cell per bitmap in the list given at construction, each cropped
 * to fill a square layout inflated from tour_image_item. getView reuses a recycled cell when one
 * is passed in and keeps that cell's ImageView in a tag, so each inflated cell is searched for its
 * ImageView only once.
 */
package com.aldenor.orpheodroidui.tours;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.ui.SquareLinearLayout;

import java.util.List;

public class TourGridViewAdapter extends BaseAdapter {

    /**
     * Obtained once from the context's system service and reused by every getView call.
     */
    private LayoutInflater mInflater;
    private List<Bitmap> bitmaps;
    private Context context;

    public TourGridViewAdapter(Context context, List<Bitmap> bitmaps) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;

        this.bitmaps = bitmaps;
    }

    /**
     * The grid gets exactly one cell per bitmap. The list is kept by reference, so later changes
     * to it show once the grid refreshes.
     */
    public int getCount() {
        return bitmaps.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        final SquareLinearLayout squareLinearLayout;
        final ImageView imageView;
        if (convertView == null) {
            squareLinearLayout = (SquareLinearLayout) mInflater.inflate(R.layout.tour_image_item,
                    parent, false);
            imageView = (ImageView) squareLinearLayout.findViewById(R.id.tour_image_item_imageview);
            // Storing the ImageView as a tag under its own id lets the recycled branch below skip
            // findViewById.
            squareLinearLayout.setTag(R.id.tour_image_item_imageview, imageView);
        } else {
            squareLinearLayout = (SquareLinearLayout) convertView;
            imageView = (ImageView) squareLinearLayout.getTag(R.id.tour_image_item_imageview);
        }

        // Set on every call, recycled cells included, so each cell crops its new bitmap the same
        // way whatever image it showed before.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setAdjustViewBounds(false);
        imageView.setImageBitmap(bitmaps.get(position));

        return squareLinearLayout;
    }

}
