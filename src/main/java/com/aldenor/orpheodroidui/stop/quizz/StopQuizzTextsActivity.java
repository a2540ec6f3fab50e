/*
 * Shows a quiz question with up to four text propositions and an optional question image. onCreate
 * reads the proposition texts from the stop's properties into the texts map, starts downloading
 * the stop's assets, and then fills the text views through initQuizz. When the question image
 * asset arrives, initializeBitmap decodes it into bitmapQuestion. displayImage then hides the
 * progress bar and shows the image, or hides the image view if nothing was decoded.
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
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.ImageFactory;

import java.util.HashMap;

public class StopQuizzTextsActivity extends StopQuizzActivity {

	private ImageView questionImageView;

	private TextView textView1;
	private TextView textView2;
	private TextView textView3;
	private TextView textView4;

	private ProgressBar pg;

	/**
	 * Proposition texts keyed "1" to "4", the same strings initQuizz sets as the text views' tags
	 * for listenerAnswer.
	 */
	private HashMap<String, String> texts = new HashMap<String, String>();

	private Bitmap bitmapQuestion = null;

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);

		setContentView(R.layout.stop_quizz_texts);

		// Layout UI
		questionTextView = (TextView) findViewById(R.id.stop_quizz_texts_question);
		questionImageView = (ImageView) findViewById(R.id.stop_quizz_texts_question_image);

		textView1 = (TextView) findViewById(R.id.stop_quizz_texts_text1);
		textView2 = (TextView) findViewById(R.id.stop_quizz_texts_text2);
		textView3 = (TextView) findViewById(R.id.stop_quizz_texts_text3);
		textView4 = (TextView) findViewById(R.id.stop_quizz_texts_text4);

		pg = (ProgressBar) findViewById(R.id.stop_quizz_texts_pg);
		// This single progress bar stands for the question image and is hidden only by
		// displayImage.
		pg.setVisibility(View.VISIBLE);

		questionTextView.setMovementMethod(new ScrollingMovementMethod());
		
		if (mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null) {
			// Property names are matched ignoring case, and a later property with the same name
			// replaces the earlier text under that key.
			for (Property property : mStop.getPropertySet().getList()) {
				if (property.getName().equalsIgnoreCase("quizz_proposition_text_1")) {
					texts.put("1", property.getProperty());
				}
				if (property.getName().equalsIgnoreCase("quizz_proposition_text_2")) {
					texts.put("2", property.getProperty());
				}
				if (property.getName().equalsIgnoreCase("quizz_proposition_text_3")) {
					texts.put("3", property.getProperty());
				}
				if (property.getName().equalsIgnoreCase("quizz_proposition_text_4")) {
					texts.put("4", property.getProperty());
				}
			}
		}
		
		Asset questionImageAsset = TourMLManager.getInstance().getAsset(mTour, mStop, "quizz_question_image");
		// With no question image asset for the stop, the whole image layout is hidden up front.
		if (questionImageAsset == null) {
			findViewById(R.id.stop_quizz_texts_question_layout_image).setVisibility(View.GONE);
		}

		DownloadManager.getInstance().downloadStopAssets(this, mTour, mStop, dataPersistence, new DownloadAssetHandler() {
			@Override
			public void onStartDownload() {
				Log.d("DEBUG", "DOWNLOAD Started Stop quizz");
			}
			@Override
			public void onDownloadedAsset(final DownloadAsset downloadAsset) {
				// contains rather than equals, so any usage that includes quizz_question_image is
				// taken as the question image.
				if (downloadAsset.getAssetRef().getUsage().contains("quizz_question_image")) {
					StopQuizzTextsActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							initializeBitmap(downloadAsset.getAsset());
						}
					});
				}
			}
		});

		initQuizz();

	}

	/**
	 * Looks up the asset's first source file through dataPersistence, decodes it into
	 * bitmapQuestion, then calls displayImage. When the source list is null, bitmapQuestion keeps
	 * its previous value, null on first use, and displayImage hides the image view.
	 */
	public void initializeBitmap(Asset asset) {

		if (asset.getSourceList() != null && asset.getSourceList().get(0) != null) {
			dataPersistence.getSourceByUri(asset.getSourceList().get(0).getUri(), new PersistenceHandler() {
				@Override
				public void onSuccessLoadSource(SourceDB source) {
					if (source != null) {
						Log.e("DEBUG", "asset.getFilePath() " + source.getFilePath());
						Bitmap bmp = ImageFactory.createBitmapFromFilePath(StopQuizzTextsActivity.this, source.getFilePath());
						if (bmp != null) {
							Log.d("DEBUG", "bitmapInitialized");
							bitmapQuestion = bmp;
						} else {
							Log.e("DEBUG", "bmp is null");
						}
					}
				}
			});
		}
		displayImage();
	}

	/**
	 * A proposition with no text keeps the layout's text and gets no tag or listener; e.g. a stop
	 * that defines only texts 1 and 2 leaves views 3 and 4 without listenerAnswer.
	 */
	private void initQuizz() {

		questionTextView.setText(question + "");

		if (texts.get("1") != null) {
			textView1.setText(texts.get("1"));
			textView1.setTag("1");
			textView1.setOnTouchListener(listenerAnswer);
		}

		if (texts.get("2") != null) {
			textView2.setText(texts.get("2"));
			textView2.setTag("2");
			textView2.setOnTouchListener(listenerAnswer);
		}

		if (texts.get("3") != null) {
			textView3.setText(texts.get("3"));
			textView3.setTag("3");
			textView3.setOnTouchListener(listenerAnswer);
		}

		if (texts.get("4") != null) {
			textView4.setText(texts.get("4"));
			textView4.setTag("4");
			textView4.setOnTouchListener(listenerAnswer);
		}
	}

	/**
	 * Hides the progress bar in every case, then shows bitmapQuestion or, when it is null, removes
	 * the image view with GONE.
	 */
	public void displayImage() {
		pg.setVisibility(View.GONE);
		if (bitmapQuestion != null) {
			questionImageView.setImageBitmap(bitmapQuestion);
		} else {
			questionImageView.setVisibility(View.GONE);
		}
	}
}
