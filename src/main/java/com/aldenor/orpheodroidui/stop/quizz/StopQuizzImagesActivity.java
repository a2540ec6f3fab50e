/*
 * Shows a quiz question with four image propositions. onCreate binds the question text and four
 * image slots, each covered by a visible progress bar, then asks DownloadManager for all of the
 * stop's assets. Each downloaded asset whose usage contains the proposition prefix is passed to
 * initializeImageBitmap on the UI thread. That method matches the exact usage to a slot, decodes
 * the image into the shared bitmaps map through setBitmapFromAsset, shows it and hides the slot's
 * spinner. Only slots whose asset has arrived get listenerAnswer.
 */
package com.aldenor.orpheodroidui.stop.quizz;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.ImageFactory;

import java.util.HashMap;

public class StopQuizzImagesActivity extends StopQuizzActivity {

	private ImageView imageView1;
	private ImageView imageView2;
	private ImageView imageView3;
	private ImageView imageView4;

	private ProgressBar pg1;
	private ProgressBar pg2;
	private ProgressBar pg3;
	private ProgressBar pg4;

	/**
	 * Decoded proposition images keyed by slot number as a string, "1" to "4"; setBitmapFromAsset
	 * writes each key and initializeImageBitmap reads it back.
	 */
	private HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);

		setContentView(R.layout.stop_quizz_images);

		// Layout UI
		questionTextView = (TextView) findViewById(R.id.stop_quizz_images_question);
		imageView1 = (ImageView) findViewById(R.id.stop_quizz_images_image1);
		imageView2 = (ImageView) findViewById(R.id.stop_quizz_images_image2);
		imageView3 = (ImageView) findViewById(R.id.stop_quizz_images_image3);
		imageView4 = (ImageView) findViewById(R.id.stop_quizz_images_image4);

		pg1 = (ProgressBar) findViewById(R.id.stop_quizz_images_pg1);
		pg2 = (ProgressBar) findViewById(R.id.stop_quizz_images_pg2);
		pg3 = (ProgressBar) findViewById(R.id.stop_quizz_images_pg3);
		pg4 = (ProgressBar) findViewById(R.id.stop_quizz_images_pg4);

		// Every slot starts with its spinner showing; a spinner is hidden only when the matching
		// asset reaches initializeImageBitmap.
		pg1.setVisibility(View.VISIBLE);
		pg2.setVisibility(View.VISIBLE);
		pg3.setVisibility(View.VISIBLE);
		pg4.setVisibility(View.VISIBLE);

		questionTextView.setMovementMethod(new ScrollingMovementMethod());
		questionTextView.setText(question + "");

		DownloadManager.getInstance().downloadStopAssets(this, mTour, mStop, dataPersistence, new DownloadAssetHandler() {
			@Override
			public void onStartDownload() {
				Log.d("DEBUG", "DOWNLOAD Started Stop quizz");
			}

			@Override
			public void onDownloadedAsset(final DownloadAsset downloadAsset) {
				// The prefix filter drops unrelated stop assets before posting to the UI thread.
				// The exact slot is chosen in initializeImageBitmap.
				if (downloadAsset.getAssetRef().getUsage().contains("quizz_proposition_image_")) {

					Log.d("DEBUG", "onDownloadedAsset UI    quizz_proposition_image_");

					// Android views must be changed on the UI thread, so the slot update is posted
					// there instead of running inside the download callback.
					StopQuizzImagesActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Log.d("DEBUG", "RUN METHOD");
							initializeImageBitmap(downloadAsset.getAssetRef(), downloadAsset.getAsset());
						}
					});
				}
			}
		});
	}

	/**
	 * Compares the asset's usage exactly against the four proposition names; a usage that passed
	 * the prefix filter but matches none, such as "quizz_proposition_image_5", changes nothing.
	 * For a match, the slot shows whatever bitmaps holds under its key, gets that key as its tag
	 * so listenerAnswer can tell which proposition the touched view is, and has its spinner
	 * hidden.
	 */
	private void initializeImageBitmap(AssetRef ref, Asset asset) {

		Log.d("DEBUG", "in initi Im bitmap ref usage = " + ref.getUsage());

		if (ref.getUsage().equals("quizz_proposition_image_1")) {
			setBitmapFromAsset(asset, "1");
			imageView1.setImageBitmap(bitmaps.get("1"));
			imageView1.setTag("1");
			imageView1.setOnTouchListener(listenerAnswer);
			pg1.setVisibility(View.INVISIBLE);
		}

		if (ref.getUsage().equals("quizz_proposition_image_2")) {
			setBitmapFromAsset(asset, "2");
			imageView2.setImageBitmap(bitmaps.get("2"));
			imageView2.setTag("2");
			imageView2.setOnTouchListener(listenerAnswer);
			pg2.setVisibility(View.INVISIBLE);
		}

		if (ref.getUsage().equals("quizz_proposition_image_3")) {
			setBitmapFromAsset(asset, "3");
			imageView3.setImageBitmap(bitmaps.get("3"));
			imageView3.setTag("3");
			imageView3.setOnTouchListener(listenerAnswer);
			pg3.setVisibility(View.INVISIBLE);
		}

		if (ref.getUsage().equals("quizz_proposition_image_4")) {
			setBitmapFromAsset(asset, "4");
			imageView4.setImageBitmap(bitmaps.get("4"));
			imageView4.setTag("4");
			imageView4.setOnTouchListener(listenerAnswer);
			pg4.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Finds the local file for the asset's first source through dataPersistence, decodes it with
	 * ImageFactory and stores the result in bitmaps under indexBitmap. Nothing is stored when the
	 * source list is null, the lookup returns no source, or decoding returns null; the map then
	 * keeps its old value for that key, which is null on first use.
	 */
	protected void setBitmapFromAsset(Asset asset, final String indexBitmap) {
		Log.d("DEBUG", "In set Bitmap");

		if (asset.getSourceList() != null && asset.getSourceList().get(0) != null) {
			dataPersistence.getSourceByUri(asset.getSourceList().get(0).getUri(), new PersistenceHandler() {
				@Override
				public void onSuccessLoadSource(SourceDB source) {
					if (source != null) {
						Log.e("DEBUG", "asset.getFilePath() " + source.getFilePath());
						Bitmap bmp = ImageFactory.createBitmapFromFilePath(StopQuizzImagesActivity.this, source.getFilePath());
						if (bmp != null) {
							bitmaps.put(indexBitmap, bmp);
						} else {
							Log.e("DEBUG", "bmp is null");
						}
					}
				}
			});
		}
	}
}
