/*
 * Stand-in for TileView 2.x (com.qozix.tileview.TileView), a library that no package registry
 * reachable by this project serves. Written from this app's callers only, not from the library's
 * source.
 *
 * What it does: a ZoomPanLayout (scroll, fling, pinch and double-tap zoom over a content area of
 * setSize pixels) that draws a large image from tiles and holds markers.
 * - Detail levels: addDetailLevel(scale, data) declares the image at that scale, cut into
 *   256 x 256 tiles. For the current scale the smallest level whose scale is at least the current
 *   one is drawn (the largest level when zoomed beyond it), stretched to the current scale.
 *   Tiles of coarser levels already in memory are drawn beneath while the finer ones load.
 * - Only the tiles in view are loaded, on two worker threads, through the BitmapProvider, which
 *   gets a Tile with the level's data object, column and row. Decoded tiles are kept in a memory
 *   cache (an eighth of the heap); tiles that leave the view before their turn are dropped from
 *   the queue.
 * - setTransitionsEnabled: new tiles fade in over 200 ms (on by default).
 *   setShouldRenderWhilePanning: whether tiles load while the content moves (off by default: they
 *   load when it stops).
 * - Markers: addMarker(view, x, y, anchorX, anchorY) with x, y in content pixels at scale 1;
 *   markers keep their own size at every scale.
 * - pause() stops loading tiles, resume() starts again, destroy() drops every tile and stops the
 *   worker threads for good.
 * Any views added with addView lie under the tiles, sized to the scaled content.
 */
package com.qozix.tileview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.util.LruCache;
import android.view.View;

import com.qozix.tileview.graphics.BitmapProvider;
import com.qozix.tileview.markers.MarkerLayout;
import com.qozix.tileview.tiles.Tile;
import com.qozix.tileview.widgets.ZoomPanLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TileView extends ZoomPanLayout {

    private static final String TAG = "TileView";
    private static final int TILE_SIZE = 256;
    private static final int FADE_MS = 200;
    private static final int WORKER_THREADS = 2;

    /** One addDetailLevel call. Kept sorted by scale, smallest first. */
    private static class DetailLevel {
        final float scale;
        final Object data;

        DetailLevel(float scale, Object data) {
            this.scale = scale;
            this.data = data;
        }
    }

    private final List<DetailLevel> detailLevels = new ArrayList<>();
    private BitmapProvider bitmapProvider;
    private boolean transitionsEnabled = true;
    private boolean shouldRenderWhilePanning = false;
    private boolean paused = false;
    private boolean destroyed = false;

    private final TileLayer tileLayer;
    private final MarkerLayout markerLayout;

    /** Decoded tiles by key (see tileKey), sized in kilobytes. */
    private final LruCache<String, Bitmap> bitmaps;
    /** When each tile arrived, while it is still fading in. */
    private final Map<String, Long> arrivedAt = new HashMap<>();
    /** Tiles queued or being decoded. */
    private final Map<String, Future<?>> loading = new HashMap<>();
    /** Tiles the provider gave no bitmap for; they are not asked again. */
    private final Set<String> failed = new HashSet<>();
    private ExecutorService executor;

    public TileView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int cacheKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        bitmaps = new LruCache<String, Bitmap>(cacheKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
        tileLayer = new TileLayer(context);
        addView(tileLayer);
        markerLayout = new MarkerLayout(context);
        addView(markerLayout);
    }

    // ==========================================================================
    // TILES
    // ==========================================================================

    /**
     * Declares the image at the given scale (1 is full size). data is handed back through
     * Tile.getData for each of this level's tiles. A second level at the same scale replaces the
     * first.
     */
    public void addDetailLevel(float scale, Object data) {
        for (Iterator<DetailLevel> it = detailLevels.iterator(); it.hasNext(); ) {
            if (it.next().scale == scale) {
                it.remove();
            }
        }
        int index = 0;
        while (index < detailLevels.size() && detailLevels.get(index).scale < scale) {
            index++;
        }
        detailLevels.add(index, new DetailLevel(scale, data));
        clearTiles();
        tileLayer.invalidate();
    }

    public void setBitmapProvider(BitmapProvider bitmapProvider) {
        this.bitmapProvider = bitmapProvider;
        clearTiles();
        tileLayer.invalidate();
    }

    public void setTransitionsEnabled(boolean enabled) {
        transitionsEnabled = enabled;
    }

    public void setShouldRenderWhilePanning(boolean shouldRender) {
        shouldRenderWhilePanning = shouldRender;
    }

    public void pause() {
        paused = true;
        cancelLoading(null);
    }

    public void resume() {
        paused = false;
        tileLayer.invalidate();
    }

    public void destroy() {
        destroyed = true;
        clearTiles();
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        clearTiles();
    }

    /** Drops every tile, loaded or queued. Keys name level indices, which may have moved. */
    private void clearTiles() {
        cancelLoading(null);
        bitmaps.evictAll();
        arrivedAt.clear();
        failed.clear();
    }

    /**
     * Drops the queued tiles that are not in keep (all of them when keep is null). A decode that
     * has already started runs to its end, and its result is thrown away.
     */
    private void cancelLoading(Set<String> keep) {
        for (Iterator<Map.Entry<String, Future<?>>> it = loading.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Future<?>> entry = it.next();
            if (keep == null || !keep.contains(entry.getKey())) {
                if (entry.getValue().cancel(false)) {
                    it.remove();
                }
            }
        }
    }

    private static String tileKey(int levelIndex, int column, int row) {
        return levelIndex + ":" + column + ":" + row;
    }

    private boolean canLoadTiles() {
        return !paused && !destroyed && bitmapProvider != null && (shouldRenderWhilePanning || !isPanning());
    }

    private void loadTile(final String key, final Tile tile) {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(WORKER_THREADS);
        }
        final BitmapProvider provider = bitmapProvider;
        final Context context = getContext();
        loading.put(key, executor.submit(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    bitmap = provider.getBitmap(tile, context);
                } catch (RuntimeException e) {
                    Log.e(TAG, "tile " + key + " failed", e);
                }
                final Bitmap result = bitmap;
                post(new Runnable() {
                    @Override
                    public void run() {
                        onTileLoaded(key, result);
                    }
                });
            }
        }));
    }

    private void onTileLoaded(String key, Bitmap bitmap) {
        if (loading.remove(key) == null || destroyed) {
            // Dropped meanwhile (clearTiles, destroy): this result belongs to an older setup.
            return;
        }
        if (bitmap == null) {
            failed.add(key);
            return;
        }
        bitmaps.put(key, bitmap);
        if (transitionsEnabled) {
            arrivedAt.put(key, SystemClock.uptimeMillis());
        }
        tileLayer.invalidate();
    }

    @Override
    public void onScaleChanged(float currentScale, float previousScale) {
        super.onScaleChanged(currentScale, previousScale);
        markerLayout.setScale(currentScale);
        tileLayer.invalidate();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        tileLayer.invalidate();
    }

    @Override
    protected void onPanEnded() {
        tileLayer.invalidate();
    }

    /**
     * Draws the tiles in view. It spans the whole scaled content; only the part inside the
     * TileView's window is drawn.
     */
    private class TileLayer extends View {

        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Rect visible = new Rect();
        private final RectF destination = new RectF();

        TileLayer(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float scale = getScale();
            if (destroyed || detailLevels.isEmpty() || scale <= 0 || getWidth() == 0 || getHeight() == 0) {
                return;
            }
            // The window of the TileView, in this layer's coordinates
            int left = TileView.this.getScrollX() - getLeft();
            int top = TileView.this.getScrollY() - getTop();
            visible.set(left, top, left + TileView.this.getWidth(), top + TileView.this.getHeight());
            if (!visible.intersect(0, 0, getWidth(), getHeight())) {
                return;
            }

            int current = detailLevels.size() - 1;
            for (int i = 0; i < detailLevels.size(); i++) {
                if (detailLevels.get(i).scale >= scale) {
                    current = i;
                    break;
                }
            }

            boolean load = canLoadTiles();
            Set<String> wanted = new HashSet<>();
            boolean fading = false;
            for (int i = 0; i <= current; i++) {
                fading |= drawLevel(canvas, i, scale, i == current && load ? wanted : null);
            }
            if (load) {
                cancelLoading(wanted);
            }
            if (fading) {
                postInvalidateOnAnimation();
            }
        }

        /**
         * Draws the loaded tiles of one level that are in view. When wanted is not null, the
         * missing ones are queued and all the level's visible keys are put in wanted. Returns
         * true when a tile is still fading in.
         */
        private boolean drawLevel(Canvas canvas, int levelIndex, float scale, Set<String> wanted) {
            DetailLevel level = detailLevels.get(levelIndex);
            if (level.scale <= 0) {
                return false;
            }
            // On-screen pixels per pixel of this level's image
            float factor = scale / level.scale;
            float tileOnScreen = TILE_SIZE * factor;
            int columns = (int) Math.ceil(getBaseWidth() * level.scale / TILE_SIZE);
            int rows = (int) Math.ceil(getBaseHeight() * level.scale / TILE_SIZE);
            int firstColumn = Math.max(0, (int) Math.floor(visible.left / tileOnScreen));
            int lastColumn = Math.min(columns - 1, (int) Math.floor((visible.right - 1) / tileOnScreen));
            int firstRow = Math.max(0, (int) Math.floor(visible.top / tileOnScreen));
            int lastRow = Math.min(rows - 1, (int) Math.floor((visible.bottom - 1) / tileOnScreen));

            boolean fading = false;
            long now = SystemClock.uptimeMillis();
            for (int row = firstRow; row <= lastRow; row++) {
                for (int column = firstColumn; column <= lastColumn; column++) {
                    String key = tileKey(levelIndex, column, row);
                    Bitmap bitmap = bitmaps.get(key);
                    if (bitmap != null) {
                        int alpha = 255;
                        Long arrived = arrivedAt.get(key);
                        if (arrived != null) {
                            long age = now - arrived;
                            if (age >= FADE_MS) {
                                arrivedAt.remove(key);
                            } else {
                                alpha = (int) (255 * age / FADE_MS);
                                fading = true;
                            }
                        }
                        paint.setAlpha(alpha);
                        float x = column * tileOnScreen;
                        float y = row * tileOnScreen;
                        destination.set(x, y, x + bitmap.getWidth() * factor, y + bitmap.getHeight() * factor);
                        canvas.drawBitmap(bitmap, null, destination, paint);
                    } else if (wanted != null && !failed.contains(key) && !loading.containsKey(key)) {
                        loadTile(key, new Tile(column, row, level.data));
                    }
                    if (wanted != null) {
                        wanted.add(key);
                    }
                }
            }
            return fading;
        }
    }

    // ==========================================================================
    // MARKERS
    // ==========================================================================

    /**
     * Adds a marker with its point at content pixel (x, y) (scale 1). The anchor moves the view
     * by that fraction of its own width and height: -0.5, -0.5 centres it on the point.
     */
    public View addMarker(View view, double x, double y, Float anchorX, Float anchorY) {
        return markerLayout.addMarker(view, x, y, anchorX, anchorY);
    }

    public void removeMarker(View view) {
        markerLayout.removeMarker(view);
    }

    // ==========================================================================
    // MOVES
    // ==========================================================================

    /**
     * Scrolls at once so that content pixel (x, y) (scale 1) is at the centre of the view, as far
     * as the content edges allow.
     */
    public void scrollToAndCenter(double x, double y) {
        scrollTo((int) Math.round(x * getScale() - getWidth() / 2.0), (int) Math.round(y * getScale() - getHeight() / 2.0));
    }

    /**
     * Scrolls with an animation so that content pixel (x, y) (scale 1) ends at the top-left
     * corner, as far as the content edges allow.
     */
    public void slideTo(double x, double y) {
        slideToPixel((int) Math.round(x * getScale()), (int) Math.round(y * getScale()));
    }
}
