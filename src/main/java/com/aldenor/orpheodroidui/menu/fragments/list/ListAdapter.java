/*
 * Builds one list row per stop, showing its title with an optional keycode prefix, a thumbnail,
 * and for group stops an HTML description. Each thumbnail asset id is requested once per adapter.
 * The download callback resolves the stored file through the persistence layer, decodes it into
 * the shared bitmap map, then updates the row on the UI thread. Later getView calls read the
 * bitmap from that map. Row colours come from the constructor, and the pressed, focused and
 * selected states share one altered shade.
 */
package com.aldenor.orpheodroidui.menu.fragments.list;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.Color;
import com.aldenor.orpheodroidutils.ImageFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ListAdapter extends BaseAdapter {

	private List<Stop> stops;
	/**
	 * Asset ids already passed to the download manager; an id is added before the request starts,
	 * so scrolling back to a row never starts a second download for the same asset.
	 */
	private List<String> assetsDownloading = new ArrayList<String>();
	/**
	 * Decoded thumbnails keyed by asset id. A row whose asset id is found here shows the bitmap
	 * without a new request. Written from the download callbacks' thread, read on the UI thread.
	 */
	private ConcurrentHashMap<String, Bitmap> assetsBitmap = new ConcurrentHashMap<String, Bitmap>();
	private Tour tour;
	private LayoutInflater mInflater;
	private IDataPersistence dataPersistence;
	private Activity activity;
	/**
	 * Adapter-wide switch to prefix titles with the keycode; a stop's own poi_display_keycode
	 * property can also turn the prefix on.
	 */
	private boolean itemDisplayKeycode;
	private int itemBGColor, itemTextColor;

	public ListAdapter(Activity activity, IDataPersistence dataPersistence,
			Tour tour, List<Stop> stops, boolean itemDisplayKeycode,
			int itemBgColor, int itemTextColor) {
		this.activity = activity;
		mInflater = LayoutInflater.from(activity);
		this.dataPersistence = dataPersistence;
		this.tour = tour;
		this.stops = stops;
		this.itemDisplayKeycode = itemDisplayKeycode;
		this.itemBGColor = itemBgColor;
		this.itemTextColor = itemTextColor;
	}

	@Override
	public int getCount() {
		return stops.size();
	}

	@Override
	public Stop getItem(int index) {
		return stops.get(index);
	}

	@Override
	public long getItemId(int index) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Stop stop = stops.get(position);
		View view;
		ProgressBar progressBar;
		ImageView vignette;
		TextView text, description;
		boolean displayKeycode = false;
		String keycode = null, descriptionStr = null;

		// Property names are matched ignoring case; if a name repeats, the last value wins. A
		// property that throws, for example one with a null name, is skipped and the loop goes on.
		if (stop.getPropertySet() != null
				&& stop.getPropertySet().getList() != null) {

			for (Property prop : stop.getPropertySet().getList()) {
				try {
					if (prop.getName().equalsIgnoreCase("keycode")) {
						keycode = prop.getProperty();
					}
					if (prop.getName().equalsIgnoreCase("poi_description")) {
						descriptionStr = prop.getProperty();
					}
					if (prop.getName().equalsIgnoreCase(
							"poi_display_keycode")) {
						displayKeycode = Boolean.parseBoolean(prop
								.getProperty());
					}
				} catch (Exception e) {
				}
			}
		}

		// The row's child views are stored as tags keyed by their own ids, so a recycled row gets
		// them back without another findViewById.
		if (convertView == null) {
			// Inflate item layout
			view = (LinearLayout) mInflater.inflate(R.layout.stop_list_item,
					parent, false);
			text = (TextView) view.findViewById(R.id.list_item_text);
			progressBar = (ProgressBar) view
					.findViewById(R.id.list_item_progressbar);
			vignette = (ImageView) view.findViewById(R.id.list_item_vignette);
			description = (TextView) view.findViewById(R.id.list_item_webview);

			view.setTag(R.id.list_item_progressbar, progressBar);
			view.setTag(R.id.list_item_text, text);
			view.setTag(R.id.list_item_vignette, vignette);
			view.setTag(R.id.list_item_webview, description);
		} else {
			// Recycle existing layout
			view = (LinearLayout) convertView;
			progressBar = (ProgressBar) view
					.getTag(R.id.list_item_progressbar);
			text = (TextView) view.getTag(R.id.list_item_text);
			vignette = (ImageView) view.getTag(R.id.list_item_vignette);
			description = (TextView) view.getTag(R.id.list_item_webview);
		}
		// Display Keycode from app Setting.
		if (itemDisplayKeycode && keycode != null && !keycode.equals("-1")) {
			text.setText(keycode + " - " + stop.getTitle());
		} else if (displayKeycode && keycode != null && !keycode.equals("-1")) { // Display
																					// Keycode
																					// from
																					// property
			text.setText(keycode + " - " + stop.getTitle());
		} else { // Keycode not displayed
			text.setText(stop.getTitle());
		}
		// get thumb asset
		List<String> thumbKeys = new ArrayList<String>();
		// Both property keys are passed to the manager, which picks the thumbnail asset for this
		// stop from them.
		thumbKeys.add("poi_thumbnail");
		thumbKeys.add("list_item_image");
		Asset thumbAsset = TourMLManager.getInstance().getAsset(tour, stop,
				thumbKeys);

		// Reset before any branch, because a recycled row may still show the previous stop's
		// thumbnail.
		progressBar.setVisibility(View.VISIBLE);
		vignette.setVisibility(View.GONE);

		if (thumbAsset != null) {

			// This asset is already downloading ?
			if (!assetsDownloading.contains(thumbAsset.getId())) {
				assetsDownloading.add(thumbAsset.getId());
				final ProgressBar progressBar2 = progressBar;
				final ImageView vignette2 = vignette;

				DownloadManager.getInstance().downloadAsset(activity,
						thumbAsset, dataPersistence,
						new DownloadAssetHandler() {
							@Override
							public void onDownloadedAsset(
									DownloadAsset downloadedAsset) {
								final Asset asset = downloadedAsset.getAsset();
								// Only the asset's first source is used to find the downloaded
								// file.
								Source src = asset.getSourceList().get(0);
								if (src != null && src.getUri() != null) {
									dataPersistence
											.getSourceByUri(
													src.getUri(),
													new PersistenceHandler() {
														@Override
														public void onSuccessLoadSource(
																SourceDB sourceDB) {
															Log.d("DEBUG",
																	"On Succeed Load Source ");
															if (sourceDB != null) {
																Bitmap bmp = ImageFactory
																		.createBitmapFromFilePath(
																				mInflater
																						.getContext(),
																				sourceDB.getFilePath());
																if (bmp != null) {
																	// The bitmap is cached before the UI update is
																	// posted, so the posted Runnable and any later
																	// getView find it in the map.
																	assetsBitmap
																			.put(asset
																					.getId(),
																					bmp);
																	activity.runOnUiThread(new Runnable() {
																		@Override
																		public void run() {
																			Log.d("DEBUG", "update vignette");
																			progressBar2
																			.setVisibility(View.INVISIBLE);
																			vignette2
																			.setVisibility(View.VISIBLE);
																			vignette2.setImageBitmap(assetsBitmap
																			.get(asset
																			.getId()));
																			// Re-running getView makes every visible row showing
																			// this asset take the bitmap through the cached
																			// branch below.
																			notifyDataSetChanged();
																		}
																	});
																} else {
																	Log.e("DEBUG", "bmp is null");
																}

															}
														}
													});
								}
							}
						});
			} else {
				// Already requested: show the bitmap if it is ready
				if (assetsBitmap.containsKey(thumbAsset.getId())) {
					progressBar.setVisibility(View.INVISIBLE);
					vignette.setVisibility(View.VISIBLE);
					vignette.setImageBitmap(assetsBitmap.get(thumbAsset
							.getId()));
				}
			}
		} else {
			// With no thumbnail asset, neither the spinner nor the image takes space in the row.
			progressBar.setVisibility(View.GONE);
			vignette.setVisibility(View.GONE);
		}

		int selectItemBgColor = Color.alterColor(itemBGColor, 0.8f);
		// A StateListDrawable uses the first state set that matches, so the empty state set goes
		// last as the default colour.
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_pressed },
				new ColorDrawable(selectItemBgColor));
		drawable.addState(new int[] { android.R.attr.state_focused },
				new ColorDrawable(selectItemBgColor));
		drawable.addState(new int[] { android.R.attr.state_selected },
				new ColorDrawable(selectItemBgColor));
		drawable.addState(new int[] {}, new ColorDrawable(itemBGColor));

		view.setBackgroundDrawable(drawable);

		text.setTextColor(itemTextColor);
		description.setTextColor(itemTextColor);

		// The description appears only when the stop has poi_description and its view name
		// contains "group" in any case, such as "Group".
		if (descriptionStr != null
				&& stop.getView().toLowerCase().contains("group")) {
			description.setVisibility(View.VISIBLE);
			// A TextView shows every text of the page, so the page has no style or title; the
			// text color is set above.
			String value = "<!DOCTYPE html><html><head></head><body>";
			value += descriptionStr;
			value += "</body>";
			value += "</html>";

			// Html.fromHtml turns the markup into styled text for the TextView.
			description.setText(Html.fromHtml(value));
			description.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			// setLayerType exists only from Honeycomb (API 11) onwards, hence the version check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				description.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		} else {
			description.setVisibility(View.GONE);
		}

		return view;
	}
}
