package com.aldenor.orpheodroidui.stop.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidui.R;

import java.util.Formatter;
import java.util.Locale;

/**
 * A view containing controls for a media player: a play/pause button, a
 * description button and a progress slider. It takes care of synchronizing
 * the controls with the state of the player.
 * <p>
 * When shown, the controller is added at the bottom of the view specified with
 * setAnchorView() and is removed again after the display timeout.
 */
@SuppressLint("HandlerLeak")
public class MediaController extends FrameLayout 
{

    /**
     * Display timeout in milliseconds used by show() and by every touch or key that re-shows the
     * bar: 500000 ms is 8 minutes 20 seconds.
     */
    final protected int sDefaultTimeout = 500000;
    /**
     * What codes for mHandler. FADE_OUT hides the bar and SHOW_PROGRESS refreshes the timeline and
     * queues the next refresh.
     */
    private final int FADE_OUT = 1;
    private final int SHOW_PROGRESS = 2;
    private boolean mShowing;
    private boolean mDragging;
    private boolean mIsHiding;
    /**
     * Once set, hide() returns early. Nothing in this class sets it back to false.
     */
    private boolean forceKeepDisplaying = false;
    private MediaPlayerControl mPlayer;
    protected Context mContext;
    private View mAnchor;
    protected ViewGroup mRoot;
    protected ProgressBar mProgressBar;
    protected TextView mEndTime, mCurrentTime;
    protected int color;
    protected ImageView mPlayButton;
    protected ImageView mDescriptionButton;
    protected SeekBar mProgress;

    ActionBar actionBar;

    // To provide an accessor to our widgets
    
   
	public ImageView getPlayButton(){
    	return mPlayButton;
    }
    
	public TextView getmEndTime() {
		return mEndTime;
	}
	
	public TextView getmCurrentTime() {
		return mCurrentTime;
	}
	
	public ProgressBar getProgressBar(){
		return mProgressBar;
	}

    public MediaController(Context context)
    {
        super(context);
        mContext = context;
        mIsHiding = false;
        makeControllerView();
    }

    /**
     * Method to call in case we want the controller to never disappear and keep it displaying all the time.
     */
    public void forceKeepDisplaying(){
    	// Order matters. hide() runs while the flag is still false, so it can detach the bar and
    	// drop a pending FADE_OUT. show(0) then re-adds the bar with no fade-out queued.
    	this.hide();
    	forceKeepDisplaying = true;
    	this.show(0);
    }

    public void setMediaPlayer(MediaPlayerControl player)
    {
        mPlayer = player;
        updateStates();
    }

    public void updateStates()
    {
    	// updateDescription() relies on mPlayer being set. Any exception from either update is
    	// printed here and not passed to the caller.
    	try{
    		updatePausePlay();
    		updateDescription();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }

    /**
     * Create the view that holds the widgets that control playback.
     * 
     * Derived classes can override this to create their own.
     * 
     * @return The controller view.
     */
    @SuppressWarnings("deprecation")
	protected View makeControllerView()
    {
        // Inflated without a parent. The layout params come from the addView() call below.
        mRoot = (ViewGroup) ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.mediacontroller, null);
        LinearLayout mediacontroller_timelineLayout = (LinearLayout) mRoot.findViewById(R.id.mediacontroller_timelineLayout);
        //If we have defined a background color we use it instead of the default one
        if(ThemeManager.getInstance().getProperty("theme_player_mediacontroller_bg_color") != null)
        	mediacontroller_timelineLayout.setBackgroundColor(ThemeManager.getInstance().getProperty("theme_player_mediacontroller_bg_color"));
        
        initControllerView(mRoot);
        
        this.addView(mRoot, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return mRoot;
    }

    public void onFinishInflate()
    {
        if (mRoot != null)
            initControllerView(mRoot);
        super.onFinishInflate();
    }

    @SuppressWarnings("deprecation")
	protected void initControllerView(View v)
    {
    	color = getPlayerForegroundColor();
    	
    	mProgressBar = (ProgressBar)v.findViewById(R.id.mediacontroller_progressbar);
        mPlayButton = (ImageView)v.findViewById(R.id.mediacontroller_playButton);
        mDescriptionButton = (ImageView) v.findViewById(R.id.mediacontroller_descriptionButton);
        mEndTime = (TextView)v.findViewById(R.id.mediacontroller_lengthTextView);
        mCurrentTime = (TextView)v.findViewById(R.id.mediacontroller_currentTimeTextView);
        mProgress = (SeekBar)v.findViewById(R.id.mediacontroller_timelineSeekBar);
        
        if(mEndTime != null)
        	mEndTime.setTextColor(color);
        if(mCurrentTime != null)
        	mCurrentTime.setTextColor(color);
        if(mProgressBar != null)
        	mProgressBar.getIndeterminateDrawable().setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_ATOP);
        
        if (mDescriptionButton != null) {
        	mDescriptionButton.setColorFilter(color);
        	Drawable descriptionButtonBackground = mDescriptionButton.getBackground();
            if (descriptionButtonBackground instanceof GradientDrawable) {
                ((GradientDrawable)descriptionButtonBackground).setColor(color);
            }
        }
        
        if (mPlayButton != null)
        {      	
        	mPlayButton.setColorFilter(color);
        	Drawable playButtonBackground = mPlayButton.getBackground();
        	 if (playButtonBackground instanceof GradientDrawable) {
        		 ((GradientDrawable)playButtonBackground).setColor(color);
             }
        	
        	
            // Focus on the play button so key events reach this view tree and dispatchKeyEvent()
            // can handle the media keys.
            mPlayButton.requestFocus();
            mPlayButton.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    doPauseResume();
                    show(sDefaultTimeout);
                }
            });
        }

        if (mProgress != null)
        {
            mProgress.setOnSeekBarChangeListener(mSeekListener);
            // The timeline runs from 0 to 1000, in thousandths of the duration. setProgress() and
            // the seek listener both scale by 1000.
            mProgress.setMax(1000);
            mProgress.setProgress(0);
            
            // mutate() keeps the tint from changing other views that share the thumb drawable. If
            // the thumb is not a GradientDrawable, the cast fails and the default look is kept.
            try{
            	((GradientDrawable)mProgress.getThumb().mutate().getCurrent()).setColor(color);
            	setProgressBarColor(mProgress, color);
            }catch(Exception e){
            	
            }
            
            try{
            	((GradientDrawable)mProgress.getThumb().mutate().getCurrent()).setColor(color);
            }catch(Exception e){
            	
            }
            setProgressBarColor(mProgress, color);
        }
    }
    
	/**
	 * Method to get the foreground color of the player.
	 * By default it is white but if you select to use tour color for this it apply the tour color instead.
	 * 
	 * @return color in int value
	 */
	private int getPlayerForegroundColor() {
		// tour_color is parsed as a decimal int, so "-1" gives 0xFFFFFFFF (opaque white). A hex
		// string such as "#FF0000" fails to parse and falls through.
		String stringColor = TourMLManager.getInstance().getProperty(TourMLManager.getInstance().getCurrentTour(), "tour_color");

		// Precedence: tour color (only when the resource flag is on), then the theme color, then
		// white.
		if(stringColor != null && getResources().getBoolean(R.bool.player_use_tour_color_for_mediacontroller_button_color)){
			try{
				return Integer.parseInt(stringColor);
			}catch(Exception e){
				
			}
		}
		
		if(ThemeManager.getInstance().getProperty("theme_player_mediacontroller_color") != null){
			Integer colorInt = ThemeManager.getInstance().getProperty("theme_player_mediacontroller_color");
			if(colorInt != null){
				return colorInt;
			}
		}
		return Color.WHITE;
	}

	/**
     * Method to apply a color on a seekbar
     * 
     * @param progressBar Concerned seekbar
     * @param color Color to apply
     */
    @SuppressWarnings("deprecation")
	protected void setProgressBarColor(ProgressBar progressBar, int color) {
        // Requires a LayerDrawable whose R.id.progressshape layer is a ClipDrawable. Otherwise
        // this throws.
        LayerDrawable layerDrawable = (LayerDrawable)progressBar.getProgressDrawable();
        ClipDrawable progressShapeDrawable = (ClipDrawable)layerDrawable.findDrawableByLayerId(R.id.progressshape);
        // SRC_IN tints only the played part. The background and secondary layers keep their own
        // colors.
        progressShapeDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
    
    /**
     * Set the view that acts as the anchor for the control view. This can for
     * example be a VideoView, or your Activity's main view.
     * 
     * @param view
     *            The view to which to anchor the controller when it is visible.
     */
    public void setAnchorView(View view)
    {
        mAnchor = view;
    }

    /**
     * Show the controller on screen. It will go away automatically after the
     * default timeout.
     */
    public void show()
    {
        show(sDefaultTimeout);
    }


    /**
     * Show the controller on screen. It will go away automatically after
     * 'timeout' milliseconds of inactivity.
     * 
     * @param timeout
     *            The timeout in milliseconds. Use 0 to show the controller
     *            until hide() is called.
     */
    public void show(int timeout)
    {
        // The bar is attached only once. Later calls only refresh it and re-arm the timeout. The
        // anchor must be a ViewGroup, and the params pin the bar full-width to its bottom.
        if (!mShowing && mAnchor != null) {
        	// Fill in the times before the bar appears, so it never shows stale values.
        	setProgress();
            if (mPlayButton != null) {
                mPlayButton.requestFocus();
            }
            
            RelativeLayout.LayoutParams tlp = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            tlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            ((ViewGroup) mAnchor).addView(this, tlp);
            
            mShowing = true;
        }
        
        updateStates();
        // Starts the once-per-second refresh loop. The loop stops itself when playback is not
        // running.
        mHandler.sendEmptyMessage(SHOW_PROGRESS);
        
        Message msg = mHandler.obtainMessage(FADE_OUT);
        // With timeout 0 no fade-out is queued. A fade-out already queued by an earlier call is
        // left in place.
        if (timeout != 0)
        {
            mHandler.removeMessages(FADE_OUT);
            mHandler.sendMessageDelayed(msg, timeout);
        }
        
        if(actionBar != null){
        	actionBar.show();
        }
    }

    public boolean isShowing()
    {
        return mShowing && !mIsHiding;
    }

    /**
     * Remove the controller from the screen.
     */
    public void hide()
    {
    	//We do not hide the controller if we want to display it all the time (configuration in the library for the app)
    	// or if it is forced by the tour config
        if (mAnchor == null || this.getResources().getBoolean(R.bool.player_always_show_mediacontroller) || forceKeepDisplaying){
        	return;
        }
        mHandler.removeMessages(FADE_OUT);
        if (mShowing && !mIsHiding) {
            // Stop the refresh loop before detaching from the anchor, which is the current parent.
            mHandler.removeMessages(SHOW_PROGRESS);
            ((ViewGroup) this.getParent()).removeView(this);
            mShowing = false;
            mIsHiding = false;
        }
        
        // The action bar is hidden even if the controller was not attached.
        if(actionBar != null){
        	actionBar.hide();
        }
    }

    public void setActionBar(ActionBar actionBar) {
		this.actionBar = actionBar;
	}

    // ----------------------------------------------------------------------
    // Handle the progress bar
    // ----------------------------------------------------------------------
    
    protected SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener()
    {
        long duration;

        public void onStartTrackingTouch(SeekBar bar)
        {
            // One hour (3600000 ms), so the bar cannot fade out in the middle of a drag.
            // onStopTrackingTouch() restores the default timeout.
            show(3600000);
            if (mPlayer != null)
                duration = mPlayer.getDuration();
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser)
        {
            // Changes made by setProgress() are ignored. Only user drags seek, and they seek on
            // every move, not only on release.
            if (!fromuser || mPlayer == null)
                return;
            mDragging = true;
            duration = mPlayer.getDuration();
            // Long math, for example duration 240000 ms at progress 250 gives 60000 ms.
            long newposition = (duration * progress) / 1000L;
            mPlayer.seekTo((int) newposition);
            if (mCurrentTime != null)
                mCurrentTime.setText(stringForTime((int) newposition));
        }

        public void onStopTrackingTouch(SeekBar bar)
        {
            // Clear the flag first, otherwise setProgress() would return early and leave the thumb
            // unsynced.
            mDragging = false;
            setProgress();
            updatePausePlay();
            show(sDefaultTimeout);
        }
    };

    public int setProgress()
    {
        // While dragging, the thumb is not moved under the finger. The 0 returned only drives the
        // next refresh delay.
        if (mPlayer == null || mDragging)
            return 0;
        // Stays -1 if getCurrentPosition() throws.
        int position=-1;
		try {
			position = mPlayer.getCurrentPosition();
		
	        int duration = mPlayer.getDuration();
	        
	        if (mProgress != null)
	        {
	            // Guards the division. For example position 60000 with duration 240000 gives 250.
	            // In int, 1000 × position overflows past 2147483 ms, about 35.8 minutes.
	            if (duration > 0)
	            {
	                // use long to avoid overflow
	                long pos = 1000L * position / duration;
	                mProgress.setProgress((int) pos);
	            }
	            int percent = mPlayer.getBufferPercentage();
	            // Buffer percentage 0–100 is scaled to the 0–1000 range.
	            mProgress.setSecondaryProgress(percent * 10);
	        }
	
	        if (mEndTime != null) {
	        	mEndTime.setText(stringForTime(duration));
	        }
	        if (mCurrentTime != null) {
	        	mCurrentTime.setText(stringForTime(position));
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return position;

		
    }

    
    /**
     * Convert an amount of milliseconds into a string formated like (h:)mm:ss
     * 
     * @param timeMs
     *            Time to format
     * @return The formatted time.
     */
    public static String stringForTime(int timeMs)
    {
        // Truncates to whole seconds. 65000 gives "01:05" and 3725000 gives "1:02:05". The hour
        // field is omitted under one hour.
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        StringBuilder formatBuilder = new StringBuilder();
        Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
        formatBuilder.setLength(0);
        if (hours > 0)
            return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        else
            return formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    private void updatePausePlay()
    {
        if (mRoot == null)
            return;

        // The button is looked up in mRoot, not taken from mPlayButton. With no player it shows
        // the play icon.
        ImageView button = (ImageView) mRoot.findViewById(R.id.mediacontroller_playButton);
        if (button == null)
            return;
        button.setVisibility(View.VISIBLE);
        if (mPlayer != null && mPlayer.isPlaying())
        {
            button.setImageResource(R.drawable.mediacontroller_pause_selector);
        }
        else
        {
            button.setImageResource(R.drawable.mediacontroller_play_selector);
        }
    }
    
    private void updateDescription()
    {
        if (mRoot == null)
            return;

        ImageView button = (ImageView) mRoot.findViewById(R.id.mediacontroller_descriptionButton);
        if (button == null)
            return;
        if(mPlayer.hasDescription()){
        	button.setVisibility(View.VISIBLE);
        }else{
        	button.setVisibility(View.GONE);
        }
    }

    public void doPauseResume()
    {
        if (mPlayer == null)
            return;

        if (mPlayer.isPlaying())
        {
            mPlayer.pause();
        }
        else
        {
            mPlayer.start();
        }
        updatePausePlay();
    }

    @SuppressWarnings("deprecation")
	// ----------------------------------------------------------------------
    // Handle Touch and button events
    // ----------------------------------------------------------------------

    public boolean onTouchEvent(MotionEvent event)
    {
        show(sDefaultTimeout);
        // Consumes touches so they do not reach views under the bar.
        return true;
    }

    public boolean onTrackballEvent(MotionEvent ev)
    {
        show(sDefaultTimeout);
        // Trackball events still propagate after re-showing the bar.
        return false;
    }

    @SuppressWarnings("deprecation")
	public boolean dispatchKeyEvent(KeyEvent event)
    {
        int keyCode = event.getKeyCode();
        // Only the first ACTION_DOWN toggles, so a held key or its key-up does not flip playback
        // again.
        if (event.getRepeatCount() == 0 && (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_SPACE))
        {
            doPauseResume();
            show(sDefaultTimeout);
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP)
        {
            // Stop only pauses, and only once a player is set. The key is consumed on both down
            // and up.
            if (mPlayer != null && mPlayer.isPlaying())
            {
                mPlayer.pause();
                updatePausePlay();
            }
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
            // Volume keys pass through without extending the display time.
            return super.dispatchKeyEvent(event);
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU)
        {
            // Back and Menu are consumed even when hide() is blocked by a forced display.
            hide();
            return true;
        }
        else
        {
            // Any other key extends the display time before normal dispatch.
            show(sDefaultTimeout);
            return super.dispatchKeyEvent(event);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setEnabled(boolean enabled)
    {
        if (mPlayButton != null)
            mPlayButton.setEnabled(enabled);
        if (mProgress != null)
            mProgress.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    public void setDescriptionListener(OnClickListener l)
    {
        if (mDescriptionButton != null) {
        	// A null listener hides the button instead of clearing it.
        	if(l != null){
        		mDescriptionButton.setOnClickListener(l);	
        	}else{
        		mDescriptionButton.setVisibility(View.GONE);
        	}
            
        }
    }
    
    public void setDescriptionResource(int resource)
    {
        if (mDescriptionButton != null) {
            mDescriptionButton.setImageResource(resource);
        }
    }

    /**
     * Bound to the looper of the thread that creates the controller, so hide() and setProgress()
     * run on that thread.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            int pos;
            switch (msg.what)
            {
            case FADE_OUT:
                hide();
                break;
            case SHOW_PROGRESS:
                pos = setProgress();
                if (!mDragging && mShowing && mPlayer != null && mPlayer.isPlaying())
                {
                    msg = obtainMessage(SHOW_PROGRESS);
                    // Aligns the next tick with the next whole second of playback. For example pos
                    // 12345 waits 655 ms, and pos -1 waits 1001 ms.
                    sendMessageDelayed(msg, 1000 - (pos % 1000));
                }
                break;
            }
        }
    };



    /**
     * Positions and durations are treated as milliseconds, both by stringForTime() and by the
     * 1000-step timeline.
     */
    public interface MediaPlayerControl
    {
        public void start();
        public void pause();
        public int getDuration();
        public int getCurrentPosition();
        public void seekTo(int pos);
        public boolean isPlaying();
        public int getBufferPercentage();
        public boolean hasDescription();
    }
}
