/*
 * A menu screen with a numeric keypad that turns typed digits into a stop lookup. Digit keys
 * append to the shared display text view, the erase key drops its last character, and the OK key
 * parses the text as a long. It then either toggles forced speaker output (code 9999 on a
 * visioguide device) or, through playCode, searches the tour's stops for a matching
 * keycode_keyboard property, opening the match or showing an error popup. initLayout wires the
 * keys and applies theme colours and background, and it runs again from recreateView on every
 * configuration change, replacing mDisplayTextView each time.
 */
package com.aldenor.orpheodroidui.menu.fragments.keyboard;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.Popup;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidui.menu.IMenuActionBar;
import com.aldenor.orpheodroidui.menu.MenuFragment;
import com.aldenor.orpheodroidui.navigation.OrpheoActionBar;
import com.aldenor.orpheodroidui.stop.StopIntentFactory;
import com.aldenor.orpheodroidutils.ImageFactory;

/**
 * This fragment displays a keyboard which lets the user input a keycode to reach a stop.
 */
public class StopKeyboardFragment extends MenuFragment implements IMenuActionBar
{
	/**
	 * Log tag used by openStop when there is neither a menu callback nor an activity.
	 */
	private static final String TAG = "StopKeyboardFragment";

	/** D-PAD LAYOUT */
	private TextView mDisplayTextView;
	/**
	 * Root layout from the first inflation, used by refresh for its delayed requestLayout; null
	 * until onCreateView runs.
	 */
	private RelativeLayout mLayout;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.stop_keyboard, container, false);

		mLayout    = (RelativeLayout) view.findViewById(R.id.stop_keyboard_layout);

		// updateActionBar returns early unless the menu callback reports this fragment as the
		// current one, so this call may do nothing.
		updateActionBar();

		// The inflated view is returned as the fragment's root after initLayout has attached
		// listeners and theme settings to it.
		return initLayout(view);
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		
		// Analytics
		FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getContext());
		// The keyboard screen string is passed both as the screen name and as the class override.
		analytics.setCurrentScreen(getActivity(), getResources().getString(R.string.analytics_screen_keyboard), getResources().getString(R.string.analytics_screen_keyboard));
	}

	@Override
	public void updateActionBar()
	{
		// Is this fragment currently displayed
		if(menuActivityCallback == null || !menuActivityCallback.isCurrentFragment(this))
			return;

		// mStop, keycode, displayKeycodeBeforeTitle and menuActivityCallback are inherited fields.
		OrpheoActionBar orpheoActionBar = menuActivityCallback.getOrpheoActionBar();
		TextView txtTitle = orpheoActionBar.getTitleTextView();

		// Without a stop or a stop title, the title text is left unchanged.
		if(mStop != null && mStop.getTitle() != null)
		{
			// Example: keycode "12" and title "Hall" give "12 - Hall".
			if(displayKeycodeBeforeTitle && keycode != null)
				txtTitle.setText(keycode + " - " + mStop.getTitle());
			else
				txtTitle.setText(mStop.getTitle());
		}

		Log.e("DEBUG", "INVISIBLE keyboard");

		// Display back button for added activity
		if(!getActivity().isTaskRoot())
		{
			// When this activity is not the task root, another activity sits below it, so
			// finishing this one returns to it.
			orpheoActionBar.displayBack(true);
			orpheoActionBar.setOnClickBackListener(new OnClickListener() {

				@Override
				public void onClick(View v) 
				{
					getActivity().finish(); //Go back
				}
			});
		}
		else
		{
			// A root activity has nothing below it, so no back button is shown.
			orpheoActionBar.displayBack(false);
		}
	}

	/**
	 * Looks up the display and the key views inside the given view, clears the display, attaches
	 * the listeners and applies theme properties, then returns the same view. Each call replaces
	 * mDisplayTextView, so anything typed before is lost when recreateView calls it.
	 */
	public View initLayout(final View view)
	{
		mDisplayTextView = (TextView)view.findViewById(R.id.stop_keyboard_layout_text);
		mDisplayTextView.setText("");

		try
		{
			// If the font asset cannot be loaded, the exception is swallowed and the default
			// typeface stays.
			Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/digit.ttf");
			mDisplayTextView.setTypeface(typeface);
		}
		catch (Exception e) {}

		// One listener serves all ten keys; it appends the clicked key's own text, so each key's
		// label must be its digit.
		AppendListener appendListener = new AppendListener();

		TextView code0 = (TextView)view.findViewById(R.id.stop_keyboard_layout_keycode_0);
		TextView code1 = (TextView)view.findViewById(R.id.stop_keyboard_layout_keycode_1);
		TextView code2 = (TextView)view.findViewById(R.id.stop_keyboard_layout_keycode_2);
		TextView code3 = (TextView)view.findViewById(R.id.stop_keyboard_layout_keycode_3);
		TextView code4 = (TextView)view.findViewById(R.id.stop_keyboard_layout_keycode_4);
		TextView code5 = (TextView)view.findViewById(R.id.stop_keyboard_layout_keycode_5);
		TextView code6 = (TextView)view.findViewById(R.id.stop_keyboard_layout_keycode_6);
		TextView code7 = (TextView)view.findViewById(R.id.stop_keyboard_layout_keycode_7);
		TextView code8 = (TextView)view.findViewById(R.id.stop_keyboard_layout_keycode_8);
		TextView code9 = (TextView)view.findViewById(R.id.stop_keyboard_layout_keycode_9);

		code0.setOnClickListener(appendListener);
		code1.setOnClickListener(appendListener);
		code2.setOnClickListener(appendListener);
		code3.setOnClickListener(appendListener);
		code4.setOnClickListener(appendListener);
		code5.setOnClickListener(appendListener);
		code6.setOnClickListener(appendListener);
		code7.setOnClickListener(appendListener);
		code8.setOnClickListener(appendListener);
		code9.setOnClickListener(appendListener);

		// The erase and OK keys are plain Views; they get the text colour only if they turn out to
		// be TextViews.
		View keycodec = view.findViewById(R.id.stop_keyboard_layout_keycode_c);
		keycodec.setOnClickListener(new EraseListener());

		View keycodeok = view.findViewById(R.id.stop_keyboard_layout_keycode_ok);
		keycodeok.setOnClickListener(new PlayListener());


		final ImageView backgroundImageView = (ImageView) view.findViewById(R.id.stop_keyboard_background_imageview);
		DataFilesPersistence filesPersistence = new DataFilesPersistence(getContext());
		// The background image is requested only when the theme defines the asset URI; it is set
		// in the PersistenceHandler callback, and a null source or null bitmap leaves the layout's
		// own image.
		if(ThemeManager.getInstance().getAssetUri("theme_keyboard_bg_image") != null)
		{
			filesPersistence.getSourceByUri(ThemeManager.getInstance().getAssetUri("theme_keyboard_bg_image"), new PersistenceHandler() {

				@Override
				public void onSuccessLoadSource(SourceDB sourceDB) 
				{
					if (sourceDB != null)
					{
						Bitmap bmp = ImageFactory.createBitmapFromFilePath(getContext(), sourceDB.getFilePath());

						if (bmp != null)
							backgroundImageView.setImageBitmap(bmp);
						else
							Log.e("DEBUG", "bmp is null");
					}
				}

			});
		}


		LinearLayout codeLayout = (LinearLayout)view.findViewById(R.id.stop_keyboard_layout_keycodes);
		if(ThemeManager.getInstance().getProperty("theme_keyboard_bg_color") != null)
		{
			// The keycodes layout's background must be a GradientDrawable for this cast; a null
			// background is skipped.
			GradientDrawable drawable = (GradientDrawable)codeLayout.getBackground();
			if(drawable != null)
				drawable.setColor(ThemeManager.getInstance().getProperty("theme_keyboard_bg_color"));
		}

		if(ThemeManager.getInstance().getProperty("theme_keyboard_code_color") != null)
		{
			mDisplayTextView.setTextColor(ThemeManager.getInstance().getProperty("theme_keyboard_code_color"));
		}

		// A single theme colour is applied to every key label.
		Integer color = ThemeManager.getInstance().getProperty("theme_keyboard_text_color");
		if(color != null)
		{
			code0.setTextColor(color.intValue());
			code1.setTextColor(color.intValue());
			code2.setTextColor(color.intValue());
			code3.setTextColor(color.intValue());
			code4.setTextColor(color.intValue());
			code5.setTextColor(color.intValue());
			code6.setTextColor(color.intValue());
			code7.setTextColor(color.intValue());
			code8.setTextColor(color.intValue());
			code9.setTextColor(color.intValue());

			if(keycodeok instanceof TextView)
				((TextView)keycodeok).setTextColor(color.intValue());

			if(keycodec instanceof TextView)
				((TextView) keycodec).setTextColor(color.intValue());
		}

		return view;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		
		// Rebuilding the view inflates the layout that matches the new configuration; the typed
		// code is reset to empty.
		recreateView();
	}
	
	protected void recreateView() 
	{
		// Inflate and initialize a fresh layout
		View stopView = initLayout(((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.stop_keyboard, null));

		// The fragment's root view is used as a ViewGroup; its old children are removed before the
		// new tree is added.
		ViewGroup parent = (ViewGroup) getView();
		parent.removeAllViews();
		parent.addView(stopView);
	}

	/**
	 * This method updates the action bar and, if configured, forces a layout redraw.
	 */
	@Override
	public void refresh() 
	{
		updateActionBar();
		
		// isAdded guards getResources, and the redraw only happens when the
		// menu_force_fragments_redraw_layout flag is true.
		if(isAdded() && getResources().getBoolean(R.bool.menu_force_fragments_redraw_layout) && mLayout != null)
		{
			// Posting with zero delay defers requestLayout until the current UI-thread message has
			// finished.
			mLayout.postDelayed(new Runnable() {
				
				@Override
				public void run() 
				{
					mLayout.requestLayout();
				}
			}, 0);
		}
	}

	/**
	 * The keyboard holds nothing that needs clearing.
	 */
	@Override
	public void clear() { }

	/**
	 * This class handles the click on the numbers.
	 */
	private class AppendListener implements OnClickListener
	{
		/**
		 * The cap of 18 digits means the text always fits a long, whose largest value
		 * (9223372036854775807) has 19 digits, so Long.parseLong in PlayListener cannot overflow.
		 */
		public void onClick(View v) 
		{
			// Limit the length to avoid digit overflow
			if(mDisplayTextView.getText().toString().length() < 18)
			{
				// Append the value of the pushed number to the keycode
				TextView text = (TextView) v;
				// Example: display "12" plus key "3" gives "123".
				String newCode = mDisplayTextView.getText().toString() + text.getText().toString();

				mDisplayTextView.setText(newCode);
			}
		}
	}

	/**
	 * This class handles the click on the play button.
	 */
	private class PlayListener implements OnClickListener 
	{
		public void onClick(View v) 
		{
			String number = mDisplayTextView.getText().toString();

			// An empty display makes OK do nothing.
			if(number.length() > 0)
			{
				try
				{
					// Leading zeros vanish here: "0042" parses to 42 and matches a stop whose
					// keycode is "42".
					long keycode = Long.parseLong(number);

					// 9999 is never looked up as a stop; on a device that is not a visioguide the
					// press does nothing and the code stays shown.
					if(keycode == 9999)
					{
						if(VisioguideManager.isVisioguide(getContext()))
						{
							try
							{
								Log.d("DEBUG", "TOGGLE OUTPUT SOUND SPEAKER/HEADPHONE");
								((OrpheoApplication)getActivity().getApplication()).toggleForceSpeaker();

								Toast.makeText(getContext(), "Toggle Force Speaker", Toast.LENGTH_SHORT).show();


								// The display is cleared only after the toggle succeeds.
								mDisplayTextView.setText("");
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
							}

						}
					}
					else
					{
						// The display is cleared after playCode whether or not a stop was found.
						playCode(keycode);

						mDisplayTextView.setText("");
					}
				}
				catch(NumberFormatException nfe)
				{
					// This also catches a NumberFormatException raised inside playCode when a
					// stop's keycode_keyboard property is not a number; the typed code then stays
					// shown.
					nfe.printStackTrace();
				}



			}
		}
	}

	/**
	 * This class handles the click on the erase button.
	 */
	private class EraseListener implements OnClickListener
	{
		/**
		 * Removes the last character; an empty display is left as is.
		 */
		public void onClick(View v) 
		{
			String code = mDisplayTextView.getText().toString();

			// Update the displayed keycode
			if(code.length()>0)
				mDisplayTextView.setText(code.substring(0, code.length()-1));
		}
	}

	/**
	 * Scans the tour's stops in list order and takes the first one whose keycode_keyboard property
	 * parses to the given value. A match is opened and logged to analytics; no match shows a popup
	 * with texts translated for the default locale. It returns true in every case that completes.
	 */
	public boolean playCode(long keycode) 
	{
		Stop keycodeStop = null;
		
		// A null stop list leaves keycodeStop null, which leads to the invalid-code popup.
		if(this.mTour.getStopList() != null)
		{
			for(Stop stop : this.mTour.getStopList())
			{
				String keycode_keyboard = TourMLManager.getInstance().getProperty(stop, "keycode_keyboard");

				if(keycode_keyboard != null && Long.parseLong(keycode_keyboard) == keycode)
				{
					keycodeStop = stop;
					// Stops that share a keycode resolve to the first one in the list.
					break;
				}
			}
		}

		if(keycodeStop != null)
		{
			// The stop is opened before the analytics event is logged.
			openStop(keycodeStop);

			// Analytics
			Bundle params = new Bundle();
			params.putString(getResources().getString(R.string.analytics_parameter_tour_locale), mTour.getLang());
			params.putString(getResources().getString(R.string.analytics_parameter_poi_title), keycodeStop.getGATitle());
			params.putString(getResources().getString(R.string.analytics_parameter_poi_opened_from), getResources().getString(R.string.analytics_screen_keyboard));
			FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
			firebaseAnalytics.logEvent(getResources().getString(R.string.analytics_event_select_poi), params);
		}
		else
		{
			String title   = TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "stop_keyboard_invalid_title");
			String message = TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "stop_keyboard_invalid_message");

			Popup popup = new Popup(getContext());
			popup.hideCancelButton();
			// The popup has only its confirm button and is shown with a null handler.
			popup.show(title, message, null);
		}

		return true;
	}
	
	/**
	 * This method opens the given stop.
	 */
	private void openStop(Stop stop) 
	{
		// The menu activity callback is preferred; the Intent path is used only when there is no
		// callback.
		if (menuActivityCallback != null)
			menuActivityCallback.openStop(mTour, stop);
		else
		{
			if (getActivity() != null)
			{
				Intent stopIntent = StopIntentFactory.createStopActivityIntent(getActivity(), stop);
				// A null intent from the factory means nothing is opened.
				if (stopIntent != null)
					startActivity(stopIntent);
			}
			else
			{
				// Without an activity there is no Context for building the intent, so the request
				// is only logged.
				Log.e(TAG, "Cannot open stop: parent activity not found");
			}
		}
	}
}
