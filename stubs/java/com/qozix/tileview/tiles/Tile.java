/*
 * Stand-in for Tile of TileView 2.x (com.qozix.tileview.tiles), a library that no package registry
 * reachable by this project serves. Written from this app's callers only, not from the library's
 * source.
 *
 * What it does: names one tile of one detail level for the BitmapProvider: its column and row in
 * that level's grid of 256-pixel tiles (both from 0, from the top-left) and the data object given
 * to TileView.addDetailLevel for that level (this app passes a file-name pattern).
 */
package com.qozix.tileview.tiles;

public class Tile {

    private final int column;
    private final int row;
    private final Object data;

    public Tile(int column, int row, Object data) {
        this.column = column;
        this.row = row;
        this.data = data;
    }

    public int getColumn() {
        return column;
    }

    public int getRow() {
        return row;
    }

    /**
     * The object passed to TileView.addDetailLevel for this tile's level.
     */
    public Object getData() {
        return data;
    }
}
