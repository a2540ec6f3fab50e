package com.aldenor.orpheodroidui.favorites;

import android.graphics.Bitmap;

import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;

/**
 * One row of the favorites list: built by FavoritesActivity, shown by FavoritesAdapter. The image
 * stays null until its asset is downloaded.
 */
public class FavoritesItem {

    String title;
    String artiste;
    String date;
    Tour tour;
    Stop stop;
    Bitmap image;
}
