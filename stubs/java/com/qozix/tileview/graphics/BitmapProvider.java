/*
 * Stand-in for BitmapProvider of TileView 2.x (com.qozix.tileview.graphics), a library that no
 * package registry reachable by this project serves. Written from this app's callers only, not
 * from the library's source.
 *
 * What it does: the app's hook that decodes one tile. TileView calls it off the UI thread.
 */
package com.qozix.tileview.graphics;

import android.content.Context;
import android.graphics.Bitmap;

import com.qozix.tileview.tiles.Tile;

public interface BitmapProvider {

    /**
     * Returns the tile's image, 256 x 256 pixels of its detail level (smaller on the right and
     * bottom edges), or null when there is none (the tile stays blank).
     */
    Bitmap getBitmap(Tile tile, Context context);
}
