/*
 * Base screen for a quiz stop. onCreate reads the question and the correct answer tags from the
 * stop's properties, applies theme colours, and downloads the question audio, which plays once its
 * file path is loaded if the activity is still active. listenerAnswer compares a touched view's
 * tag with those tags and flashes a green or red layer over the view's parent. After a delay,
 * checkAllAnswers opens StopQuizzAnswerActivity once every correct tag has been touched.
 */
package com.aldenor.orpheodroidui.stop.quizz;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;

import java.util.HashMap;

public abstract class StopQuizzActivity extends StopActivity {
	
	protected String question = null;
	
	protected MediaPlayer mp = null;
	protected String audioFilePath = null;
	/**
	 * Playback position in milliseconds, restored from saved state; -1 means start from the
	 * beginning.
	 */
	protected int previousPosition = -1;
	/**
	 * Whether playback should start after the player is prepared; defaults to playing.
	 */
	protected boolean isPlaying = true;
	
	/**
	 * Correct answer tags split from quizz_answers_index; while null, touches never mark or check
	 * any answer.
	 */
	protected String[] answersIndex = null;
	
	/**
	 * Maps each correct tag already touched to true; no other value is ever stored.
	 */
	protected HashMap<String, Boolean> answers = new HashMap<String, Boolean>();
	
	/**
	 * Set by a handled touch and cleared when the 1300 ms feedback delay ends, so touches during
	 * the animation are ignored.
	 */
	protected boolean checkingAnswer = false;

	protected TextView questionTextView = null;

	// Data persistence
	protected IDataPersistence dataPersistence;
	
	protected int colorRightAnswer = Color.GREEN;
	protected int colorWrongAnswer = Color.RED;

	/**
	 * Cleared in onStop and set again in onResume; the audio callback starts playback only while
	 * it is true.
	 */
	protected boolean isActivityActive = true;
	
	
	protected View.OnTouchListener listenerAnswer = null;
	
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dataPersistence = new DataFilesPersistence(this);


		// Restores the playback state written by onSaveInstanceState, so a recreated screen
		// resumes the audio at the same point.
		if(savedInstanceState != null) {
			if(savedInstanceState.containsKey("PreviousPosition")) {
				previousPosition = savedInstanceState.getInt("PreviousPosition");
			}
			if(savedInstanceState.containsKey("PreviousPosition")) {
				isPlaying = savedInstanceState.getBoolean("IsPlaying");
			}
		}

		// Theme colours replace the default green and red only when the theme defines them.
		if(ThemeManager.getInstance().getProperty("theme_quizz_color_right_answer") != null) {
			colorRightAnswer = ThemeManager.getInstance().getProperty("theme_quizz_color_right_answer");
		}

		if(ThemeManager.getInstance().getProperty("theme_quizz_color_wrong_answer") != null) {
			colorWrongAnswer = ThemeManager.getInstance().getProperty("theme_quizz_color_wrong_answer");
		}
		// Textual content
		if(mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null) {
			for(Property prop : mStop.getPropertySet().getList()) {
				if(prop.getName().equalsIgnoreCase("quizz_question_text")) {
					question = prop.getProperty();

				}
				if(prop.getName().equalsIgnoreCase("quizz_answers_index")) {
					String answersIndexText = prop.getProperty();
					if(answersIndexText != null) {
						// Splits on whitespace, e.g. "2 4" yields the tags "2" and "4".
						answersIndex = answersIndexText.split("\\s");
					}
				}
			}
		}

		listenerAnswer = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(!checkingAnswer) {
					checkingAnswer = true;	
					if(answersIndex != null) {
						boolean trueAnswer = false;

						for(String answerIndex : answersIndex) {

							// Tags are compared with String.equals, so a view's tag must be a
							// String equal to an entry; an Integer tag 2 never matches "2".
							if(v.getTag().equals(answerIndex)) {
								answers.put(answerIndex, true);
								trueAnswer = true;
							} 

						}

						if(trueAnswer) {
							animateGreen(v);
						} else {
							animateRed(v);
						}
					}
				}		
				// Returning false leaves the touch unconsumed, so the view's other handlers still
				// receive it.
				return false;
			}
		};
		
		final Asset audio = TourMLManager.getInstance().getAsset(mTour, 
				mStop, "quizz_question_audio");
		
		DownloadManager.getInstance().downloadAsset(this, audio, dataPersistence, new DownloadAssetHandler() {
			
			@Override
			public void onStartDownload() {
				Log.d("DEBUG", "DOWNLOAD Started audio quizz activity");
			}
			
			@Override
			public void onDownloadedAsset(DownloadAsset downloadAsset) {
				Log.d("DEBUG", "Complete audio asset downlaod");
				// The local path is fetched only once; later completion callbacks do nothing while
				// a path is stored.
				if (audioFilePath == null) {
					dataPersistence.getSourceByUri(audio.getSourceList().get(0).getUri(), new PersistenceHandler() {
						@Override
						public void onSuccessLoadSource(SourceDB source) {
							audioFilePath = source.getFilePath();
							// Skips playback when the activity was stopped while the file path was
							// loading.
							if(isActivityActive) {
								playAudio();
							}
							
						}
					});

				}
			}
		});

		
	}

	/**
	 * Creates a new player on the stored path, prepares it synchronously, seeks to any restored
	 * position, and starts it only if it was playing before; any exception is printed instead of
	 * thrown.
	 */
	private void playAudio() {
		if(audioFilePath != null) {
			Log.d("DEBUG", "audiofile Path ok");
			try {
				mp = new MediaPlayer();
				mp.setDataSource(audioFilePath);
				mp.prepare();

				if(previousPosition != -1) {
					mp.seekTo(previousPosition);
				}

				if(isPlaying) {
					mp.start();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Covers the touched view's parent with a full-size layer in the right-answer colour. After
	 * 1300 ms it checks whether every answer is found and re-enables touches; unlike animateRed,
	 * the layer stays in place.
	 */
	private void animateGreen(final View v) {		
		
		final RelativeLayout layout = new RelativeLayout(this);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layout.setBackgroundColor(colorRightAnswer);
		((ViewGroup) v.getParent()).addView(layout);

		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				checkAllAnswers();
				checkingAnswer = false;
			}
		}, 1300);
	}
	
	/**
	 * Shows the wrong-answer layer over the parent for 1300 ms, then removes it and re-enables
	 * touches.
	 */
	private void animateRed(final View v) {
		
		final RelativeLayout layer = new RelativeLayout(this);
		layer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layer.setBackgroundColor(colorWrongAnswer);
		((ViewGroup) v.getParent()).addView(layer);

		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				((ViewGroup) v.getParent()).removeView(layer);
				checkingAnswer = false;
			}
		}, 1300);
	}
	
	/**
	 * Every tag in answersIndex must map to true; a missing entry counts as not found. With tags
	 * "2" and "4", touching only "2" keeps the quiz open, and touching "4" as well opens the
	 * answer screen.
	 */
	protected void checkAllAnswers() {
		if(answersIndex != null) {
					
			boolean allAnswers = true;
			
			for(String index : answersIndex) {
				if(answers.get(index) == null || !answers.get(index)) {
					allAnswers = false;
				}
			}
			
			if(allAnswers) {
				startAnswerActivity();
			}
			
		}
	}

	/**
	 * Passes the tour and stop ids under "tour" and "stop", then finishes so that back navigation
	 * skips the solved quiz.
	 */
	protected void startAnswerActivity() {

		Intent intent = new Intent(this, StopQuizzAnswerActivity.class);
		intent.putExtra("tour", mTour.getId());
		intent.putExtra("stop", mStop.getId());

		startActivity(intent);
		finish();
	}
	
	@Override
	public void pause() {

	}

	@Override
	public void resume() {

	}

	@Override
	public void finishActivity() {
		finish();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		if(mp != null) {
			mp.release();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		isActivityActive = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		isActivityActive = true;
		
		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		mFirebaseAnalytics.setCurrentScreen(this,
				this.getResources().getString(R.string.analytics_screen_poi_quizz),
				this.getResources().getString(R.string.analytics_screen_poi_quizz));
	}
	

	/**
	 * Position and playing state are saved only while a player exists; otherwise a recreated
	 * screen starts the audio from the beginning.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the audio state
		try {
			if(mp != null) {
				// Also kept in the field, so a later playAudio in this same instance seeks to it.
				previousPosition = mp.getCurrentPosition();
				outState.putInt("PreviousPosition", previousPosition);
				outState.putBoolean("IsPlaying", mp.isPlaying());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
