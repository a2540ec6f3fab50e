/*
 * Shows an interstitial screen that points from the current stop to a next stop. It takes HTML
 * text and optional decimal colour values from the stop's properties. It shows the image asset
 * with usage "poi_next_image" once it has downloaded and its file is found. Tapping the image or
 * the next button opens the stop named by the "poi_ref" property. The home button does not finish
 * the activity itself but broadcasts BROADCAST_ACTION_STOP with the finish flag.
 */
package com.aldenor.orpheodroidui.stop.next;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.StopIntentFactory;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.aldenor.orpheodroidutils.ui.FontTextView;

public class StopNextActivity extends StopActivity implements View.OnClickListener{

	private ImageView image;
	/**
	 * Read from "poi_ref" in onCreate; null hides the next button, but the image stays clickable
	 * and onNextClicked then does nothing.
	 */
	private String nextStopUUID;
	private IDataPersistence dataPersistence;

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
        if(VisioguideManager.isVisioguide(this)){
    		if(this.getResources().getBoolean(R.bool.visio_disable_power_button)){
    			if(!hasFocus){
        			Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        			sendBroadcast(closeDialog);
    			}
    		}
        }
	}

	@Override
	public void onCreate(Bundle savedIntanceState){
		super.onCreate(savedIntanceState);
		setContentView(R.layout.stop_next);
		mActionBar.displayHome(true);
		// Home sends a broadcast rather than calling finish, leaving the close to whatever
		// receives BROADCAST_ACTION_STOP.
		mActionBar.setOnClickHomeListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//Broadcast the stop action with the finish flag
				Intent intent = new Intent(BROADCAST_ACTION_STOP);
				intent.putExtra(BROADCAST_ACTION_STOP_FINISH, true);
				sendBroadcast(intent);
			}
		});

		this.image = (ImageView)findViewById(R.id.stop_next_image);
		image.setOnClickListener(this);

		FontTextView text = (FontTextView) findViewById(R.id.stop_next_text);
		// The property is parsed as HTML, so markup such as line breaks or bold text in the stop
		// data is rendered.
		text.setText(Html.fromHtml(TourMLManager.getInstance().getProperty(mStop, "poi_next_text")));

		// The movement method lets long text scroll inside the text view.
		text.setMovementMethod(new ScrollingMovementMethod());

		ImageView nextButton = (ImageView) findViewById(R.id.stop_next_next);
		nextButton.setOnClickListener(this);

		dataPersistence = new DataFilesPersistence(this);

		//Background color
		final String bgColor = TourMLManager.getInstance().getProperty(mStop, "poi_next_bg_color");
		if(bgColor != null){
			final ViewGroup rootView = (ViewGroup) findViewById(R.id.stop_next_root_layout);
			// Integer.parseInt needs a signed decimal ARGB value: "-16777216" is 0xFF000000,
			// opaque black, while a hex string such as "#000000" throws NumberFormatException.
			rootView.setBackgroundColor(Integer.parseInt(bgColor));
		}

		//Text color
		final String textColor = TourMLManager.getInstance().getProperty(mStop, "poi_next_text_color");
		if(textColor != null)
			text.setTextColor(Integer.parseInt(textColor));

		DownloadManager.getInstance().downloadStopAssets(this, mTour, mStop, dataPersistence, new DownloadAssetHandler(){
			@Override
			public void onStartDownload()
			{
			}

			@Override
			public void onDownloadedAsset(DownloadAsset da)
			{
				// Every downloaded asset of the stop is reported here; only "poi_next_image" is
				// decoded, from the file of its first source.
				if(da.getAssetRef().getUsage().equals("poi_next_image")){
					final DownloadAsset downloadAsset = da;
					if (downloadAsset.getAsset().getSourceList() != null)
					{
						if (downloadAsset.getAsset().getSourceList().get(0) != null)
						{
							dataPersistence.getSourceByUri(downloadAsset.getAsset().getSourceList().get(0).getUri(), new PersistenceHandler(){
								@Override
								public void onSuccessLoadSource(SourceDB sourceDB)
								{
									if (sourceDB != null)
									{
										Bitmap bmp = ImageFactory.createBitmapFromFilePath(StopNextActivity.this, sourceDB.getFilePath());
										// A failed decode only logs and leaves the layout's
										// default image in place.
										if (bmp != null)
										{
											image.setImageBitmap(bmp);
										}
										else 
										{
											Log.e("DEBUG", "bmp is null");
										}
									}
								}
							});
						}
					}
				}    		 
			}
		});

		nextStopUUID = TourMLManager.getInstance().getProperty(mStop, "poi_ref");
		// An empty string is not caught here, so the button stays visible, but onNextClicked
		// ignores it.
		if(nextStopUUID == null)
			nextButton.setVisibility(View.GONE);

		//Hide the back button
		if(TourMLManager.getInstance().isProperty(mStop, "poi_next_hide_back_button")){
			mActionBar.displayBack(false);
		}
	}
	
	@Override
	public void finishActivity()
	{
		this.finish();
	}

	@Override
	public void pause() { }

	@Override
	public void resume() { }

	@Override
	public void onClick(View view) {
		// The image and the next button both lead to the same navigation.
		if(view.getId() == R.id.stop_next_image || view.getId() == R.id.stop_next_next)
			onNextClicked();
	}

	protected void onNextClicked(){
		//Launch the next stop
		if(nextStopUUID != null && !nextStopUUID.isEmpty()){
			// If the id is not found in the tour or the factory gives no intent, the click does
			// nothing and the screen stays.
			Stop nextStop = TourMLManager.getInstance().getStopById(mTour, nextStopUUID);
			if(nextStop != null){
				// This activity is not finished, so the next stop opens on top of it.
				Intent intent = StopIntentFactory.createStopActivityIntent(this, nextStop);
				if(intent != null)
					this.startActivity(intent);
			}
		}
	}
}
