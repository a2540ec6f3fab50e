/*
 * Displays one tour card built from the fragment arguments (title, HTML description, vignette
 * image) and drives that tour's download lifecycle through a single state button. When the view is
 * created, it either links out to a store URL or loads the tour. The TourML is downloaded again
 * when the passed last-modified value differs from the cached one, with the saved copy as a
 * fallback. processTour turns the loaded tour into a TourState, and updateTourState rewires the
 * state image's click listener for that state, so each user action (download, pause, resume, play)
 * goes through that listener. Asset downloads run through the shared DownloadManager, whose
 * callbacks post progress and state back to the UI thread.
 */
package com.aldenor.orpheodroidui.tours;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.download.DownloadHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetsTask;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.download.tourml.TourMLDownload;
import com.aldenor.orpheodroidcontroller.managers.server.ServerHandler;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.TourState;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Server;
import com.aldenor.orpheodroidui.Popup;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.trigger.api.BleTriggeringManager;
import com.aldenor.orpheodroidui.presenters.TourPresenter;
import com.aldenor.orpheodroidutils.Connection;
import com.aldenor.orpheodroidutils.ImageFactory;

import java.text.DecimalFormat;

public class ToursItemFragment extends Fragment {
	
	/**
	 * Obtained in onCreate and used for persistence, translations, connectivity checks and
	 * starting activities.
	 */
	private Context mContext;
	/**
	 * Set in onAttach, which runs before onCreate, so background callbacks can post UI work
	 * through runOnUiThread.
	 */
	private Activity mParentActivity;
	/**
	 * Compared against the cached value in downloadOrLoadTour to decide between downloading and
	 * loading from storage; it must be present in the arguments because equals is called on it.
	 */
	private String tourRefLastModified;
	private String tourRefId;
	/**
	 * When null, the card has no vignette and the image view is hidden; otherwise it names the
	 * asset fetched for the image.
	 */
	private String tourRefVignetteAssetRefId;
    private String tourRefTitle;
    private String tourRefDescription;
    private String tourRefImage;
    /**
     * Appended to the checked server's URI to form the TourML download URL.
     */
    private String tourRefPath;
    /**
     * A non-null value turns the card into a store link, and no tour is loaded or downloaded.
     */
    private String tourRefPlayStoreURL;
	
	private TextView title;
	private WebView description;
	private ImageView tourImage;
	private LinearLayout progressLayout;
	private TextView progresstext;
	private SeekBar progressbar;
	/**
	 * The field state is this TextView, which the updateTourState parameter of the same name
	 * shadows, hence the this.state calls there.
	 */
	private TextView progresspercentage, state;
    private LinearLayout blocStateLayout;
	private ImageView stateImage;
    private RelativeLayout bgColorLayout;
	
	/**
	 * Fetches the TourML document itself; asset files go through DownloadManager instead.
	 */
	private TourMLDownload dataDownload;
	private IDataPersistence dataPersistence;
	/**
	 * Assigned only by processTour; launchDownloadAssetsTour and startNextActivity read it, so
	 * they require a tour to have been processed first.
	 */
	private Tour tour;
	private Server server;
	private Bitmap bmpImage;
	/**
	 * Shows at most one decimal and drops trailing zeros, for example 2.0 becomes "2" and 2.46
	 * becomes "2.5".
	 */
	private DecimalFormat displayFormat = new DecimalFormat("#.#");
	/**
	 * Null until the first updateTourState call. onCreateView uses the null check so that
	 * recreating the view does not start a second load.
	 */
	private TourState currentTourState;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getContext();
        // Every tourRef field is copied from the arguments once here, and the fragment cannot run
        // without arguments because getArguments() is dereferenced directly.
        tourRefId = getArguments().getString("TOUR_REF_ID");
        tourRefVignetteAssetRefId = getArguments().getString("TOUR_REF_VIGNETTE_ASSET_REF_ID");
        tourRefLastModified = getArguments().getString("TOUR_REF_LAST_MODIFIED");
        tourRefTitle = getArguments().getString("TOUR_REF_TITLE");
        tourRefDescription = getArguments().getString("TOUR_REF_DESCRIPTION");
        tourRefImage = getArguments().getString("TOUR_REF_IMAGE");
        tourRefPath = getArguments().getString("TOUR_REF_PATH");
        tourRefPlayStoreURL = getArguments().getString("TOUR_REF_PLAYSTORE_URL");

		dataPersistence = new DataFilesPersistence(mContext);
		dataDownload = new TourMLDownload();
		Log.e("DEBUG", "onCreate ToursItemFragment " + tourRefId);
        server = ServerManager.getInstance().getCheckedServer();

	}
	
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.tour_item, container, false);
			Log.e("DEBUG", "onCreateView ToursItemFragment " + tourRefId);


		 	title = (TextView) rootView.findViewById(R.id.tour_item_title);
		 	description = (WebView)rootView.findViewById(R.id.tour_item_description);
		 	state = (TextView) rootView.findViewById(R.id.tour_item_state);
		 	progresstext = (TextView) rootView.findViewById(R.id.tour_item_progress_text);
		 	progressbar = (SeekBar) rootView.findViewById(R.id.tour_item_progress_seekbar);
		 	progresspercentage = (TextView) rootView.findViewById(R.id.tour_item_progress_percentage);
		 	tourImage = (ImageView) rootView.findViewById(R.id.tour_item_image);
		 	progressLayout = (LinearLayout) rootView.findViewById(R.id.tour_item_progress);
            bgColorLayout = (RelativeLayout) rootView.findViewById(R.id.tour_item_background);
            stateImage = (ImageView) rootView.findViewById(R.id.tour_item_state_image);
            blocStateLayout = (LinearLayout) rootView.findViewById(R.id.tour_item_action);

		 	// A null title leaves the layout's default text in place.
		 	if(tourRefTitle != null) title.setText(tourRefTitle);


            String content = tourRefDescription;

            description.setWebViewClient(new WebViewClient());
            description.getSettings().setJavaScriptEnabled(true);
            description.getSettings().setBuiltInZoomControls(false);
            description.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

            String htmlString = "<!DOCTYPE html><html><head><style type='text/css'> @font-face {font-family:'myFont';src:url('file:///android_asset/fonts/default.ttf');} " +
                    "body{ margin:0;padding:0px;color:white;font-family:'myFont';} </style> " +
                    "<title>WEBVIEW</title></head><body>";

            // A null description still yields a valid empty page.
            if (content != null) htmlString = htmlString + content;
            htmlString = htmlString + "</body>";
            htmlString = htmlString + "</html>";


            description.loadDataWithBaseURL("file:///android_asset/", htmlString, "text/html", "utf-8", null);
            description.setBackgroundColor(Color.TRANSPARENT);

            // Theme colours are optional, and without them the layout's own backgrounds remain.
            if (ThemeManager.getInstance().getProperty("theme_touritem_bg_color") != null) {
                bgColorLayout.setBackgroundColor((int)ThemeManager.getInstance().getProperty("theme_touritem_bg_color"));
            }
            if (ThemeManager.getInstance().getProperty("theme_touritem_download_bg_color") != null) {
                // Assumes the action block's background is a StateListDrawable whose current state
                // is a GradientDrawable; only that current drawable is recoloured.
                StateListDrawable blocStateDrawable = (StateListDrawable) blocStateLayout.getBackground();
                GradientDrawable blocStateGradientDrawable = (GradientDrawable)blocStateDrawable.getCurrent();
                blocStateGradientDrawable.setColor((int)ThemeManager.getInstance().getProperty("theme_touritem_download_bg_color"));
            }


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                description.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

            // Store-link tours get a state button that opens the URL and never receive a
            // TourState. updateCurrentTourState relies on this when it skips a null state.
            if (this.tourRefPlayStoreURL != null) {
                state.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(mContext, "tour_open_application"));
                stateImage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        try {
                            // Failures to open the URL, for example when no app can handle it, are
                            // only printed.
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tourRefPlayStoreURL)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                });

            } else {

                // The state is set to LOADING before the load starts, so the card shows progress
                // text immediately. The button in that state also lets the user retry
                // downloadOrLoadTour.
                if (currentTourState == null) {
                    updateTourState(TourState.LOADING);
                    downloadOrLoadTour();
                }

            }

            if (tourRefVignetteAssetRefId != null) {
                // The vignette is resolved in the current application's TourML, then downloaded or
                // reused through DownloadManager. When done, the stored file path is read back
                // from persistence.
                Asset asset = TourMLManager.getInstance().getAsset(TourMLManager.getInstance().getCurrentApplication(), tourRefVignetteAssetRefId);
                DownloadManager.getInstance().downloadAsset(mContext, asset, dataPersistence, new DownloadAssetHandler() {

                    @Override
                    public void onDownloadedAsset(DownloadAsset downAsset) {
                        // Only the first source of the asset is used. An asset without sources, or
                        // a source without a URI, leaves the image view visible but empty.
                        final Source sourceI = downAsset.getAsset().getSourceList().isEmpty() ? null : downAsset.getAsset().getSourceList().get(0);
                        if(sourceI != null && sourceI.getUri() != null){
                            dataPersistence.getSourceByUri(sourceI.getUri(), new PersistenceHandler() {

                                @Override
                                public void onSuccessLoadSource(SourceDB sourceDb) {
                                    Log.d("DEBUG", "On Succeed Load Source ");
                                    if(sourceDb != null){
                                        final Bitmap bmp = ImageFactory.createBitmapFromFilePath(mContext, sourceDb.getFilePath());
                                        if(bmp != null){
                                            // The bitmap is decoded in the persistence callback
                                            // and only the setImageBitmap call is posted to the UI
                                            // thread.
                                            mParentActivity.runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    tourImage.setImageBitmap(bmp);
                                                }
                                            });
                                        }else Log.e("DEBUG", "bmp is null");
                                    } // End if sourceDb != null
                                }
                            });
                        } // End if sourceI != null
                    }
                });
            } else {
                tourImage.setVisibility(View.GONE);
            }
	 	
			// The whole action block acts as a larger touch target by forwarding taps to whatever
			// listener updateTourState last put on stateImage.
			blocStateLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					stateImage.performClick();
				}
			});
			
		return rootView;
	}
	
	@Override
	public void onAttach(Activity mParentActivity) {
		super.onAttach(mParentActivity);
		this.mParentActivity = mParentActivity; 
	}
	
	
	/**
	 * Decides between the network and the cache. A changed last-modified value, when offline mode
	 * is not forced, triggers a fresh download, and a failed download falls back to a saved copy.
	 * An unchanged value, or forced offline mode, goes straight to the saved copy. FAILURE is
	 * shown only when no usable tour can be obtained.
	 */
	private void downloadOrLoadTour() {

		Server checkedServer = ServerManager.getInstance().getCheckedServer();
		String cachedTourLastModified = dataPersistence.getTourLastModified(tourRefId);

		// With the force_offline resource set to true, the server is never contacted, even when
		// the cached copy is stale.
		if (!tourRefLastModified.equals(cachedTourLastModified) && !this.getResources().getBoolean(R.bool.force_offline)) {
			if (checkedServer != null) {
                String tourURL = checkedServer.getUri() + this.tourRefPath;
				dataDownload.downloadTour(mParentActivity, tourURL, dataPersistence, new DownloadHandler() {

					@Override
					public void onDownloadedTour(Tour tour) {
						processTour(tour);
					}

					@Override
					public void onFailure(Throwable throwable) {
						if(dataPersistence.isTourSaved(tourRefId)){
							loadTour();
						} else {
							updateTourState(TourState.FAILURE);
						}
					}
				});
			} else {
				updateTourState(TourState.FAILURE);	
			}
		} else {
			
			if(dataPersistence.isTourSaved(tourRefId)){
				loadTour();
			} else {
				updateTourState(TourState.FAILURE);
			}

		}
	}

	
	/**
	 * Reads the saved TourML by id and passes it to processTour, so cached and downloaded tours
	 * take the same path from here on.
	 */
	private void loadTour() {
		
		Log.e("DEBUG", "loadTour " + tourRefId);

		dataPersistence.getTourById(tourRefId, new PersistenceHandler() {

			@Override
			public void onSuccessLoadTour(Tour tour) {
				processTour(tour);
			}
			
			@Override
			public void onFailure(Throwable throwable) {
				updateTourState(TourState.FAILURE);
			}
		});
	}
	
	/**
	 * Turns a loaded tour into a display state. If DownloadManager is already downloading assets
	 * for this very tour id, the fragment reattaches to that download through downloadAssetsTour
	 * instead of recomputing the state from storage. A null tour shows FAILURE.
	 */
	private void processTour(Tour tour) {
		if(tour != null) {
			this.tour = tour;
			DownloadAsset currentDownloadAsset = DownloadManager.getInstance().getCurrentAssetDownloading();
			if(currentDownloadAsset == null || !currentDownloadAsset.getDownloadTaskId().equals(tour.getId())) {
                // TourPresenter compares the tour's assets with what persistence holds to pick
                // DOWNLOADED, UPDATE_NEEDED, PARTIAL_UPDATE_NEEDED and similar states.
                TourState updateState = new TourPresenter().getTourDownloadState(dataPersistence, tour);
                updateTourState(updateState);
			} else  {
				downloadAssetsTour();
			}
		} else {
			updateTourState(TourState.FAILURE);
		}
		
	}

	
	/**
	 * Applies a state to the views and installs the state button's click action. The views are
	 * touched only while the fragment is added to an activity, but the state is recorded
	 * regardless. That way updateCurrentTourState can reapply it later, for example after a state
	 * was set while detached.
	 */
	public void updateTourState(TourState state) {

		final FragmentActivity where = getActivity();
		if(isAdded() && where != null) {
		
		switch (state) {
		case LOADING:
			progressLayout.setVisibility(View.GONE);
			this.state.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(mParentActivity, "tour_state_loading"));
			stateImage.setImageResource(R.drawable.mediacontroller_download_selector);
			stateImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					downloadOrLoadTour();
				}
			});
			break;

		// These three states share one button that starts an asset download. Only
		// PARTIAL_UPDATE_NEEDED changes the label, to the update text.
		case FAILURE:
		case UPDATE_NEEDED:
		case PARTIAL_UPDATE_NEEDED:
			progressLayout.setVisibility(View.GONE);

			this.state.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(mParentActivity, "tour_state_initial"));

			if (state.equals(TourState.PARTIAL_UPDATE_NEEDED)) {
				this.state.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(mParentActivity, "tour_state_update"));
			}

			stateImage.setImageResource(R.drawable.mediacontroller_download_selector);
			stateImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					// Without a connection, the user gets an error and the card is set to
					// PARTIAL_UPDATE_NEEDED, which keeps the same download button.
					if(Connection.isInternetConnected(mContext)){
						downloadAssetsTour();
					} else {

						String errorTitle = TranslationManager.getInstance().getTranslationForDefaultLocale(mContext, "ui_error");
						String errorText = TranslationManager.getInstance().getTranslationForDefaultLocale(mContext, "loading_internet_problem");

						displayError(errorTitle, errorText);
						updateTourState(TourState.PARTIAL_UPDATE_NEEDED);
					}

				}
			});
			break;

		case DOWNLOADED:
			progressLayout.setVisibility(View.GONE);
			this.state.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(mParentActivity, "tour_state_downloaded"));
			stateImage.setImageResource(R.drawable.mediacontroller_play_selector);

			stateImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

                    // The on-site check applies only when the theme enables site_attendance_check
                    // and the ble_site_attendance_disable_check resource is false. The tour then
                    // starts only while a BLE scan exists and reports being in the site.
                    if(ThemeManager.getInstance().isProperty("site_attendance_check") && !getResources().getBoolean(R.bool.ble_site_attendance_disable_check)){
                        if(BleTriggeringManager.getInstance().getBleScan() != null && BleTriggeringManager.getInstance().getBleScan().isInSite()) {
                            startNextActivity();
                        }else{

                            String errorTitle = TranslationManager.getInstance().getTranslationForDefaultLocale(mParentActivity, "ui_error");
                            String errorMessage = TranslationManager.getInstance().getTranslationForDefaultLocale(mParentActivity, "access_denied_because_attendance_is_required");

                            displayError(errorTitle, errorMessage);
                        }


                    }else{
                        startNextActivity();
                    }
				}


			});

            // With auto-skip enabled, a downloaded tour opens as soon as this state is applied,
            // and it still goes through the attendance check above.
            if(getResources().getBoolean(R.bool.tours_auto_skip_if_already_downloaded)){
                stateImage.performClick();
            }


			break;

			// Only this state makes the progress row visible. PAUSED leaves the row as it was, so
			// paused progress stays on screen.
			case DOWNLOADING:
			progressLayout.setVisibility(View.VISIBLE);

			this.state.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(mParentActivity, "tour_state_downloading"));
			stateImage.setImageResource(R.drawable.mediacontroller_pause_selector);
			stateImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					pauseDownloadAssetsTour();
				}
			});
			break;

		case PAUSED:
			this.state.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(mParentActivity, "tour_state_paused"));
			stateImage.setImageResource(R.drawable.mediacontroller_download_selector);
			stateImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Resuming needs a checked server; without one the card drops to FAILURE and
					// the user must start the download again.
					if(ServerManager.getInstance().getCheckedServer() != null){
						resumeDownloadAssetsTour();
					} else {
						updateTourState(TourState.FAILURE);
					}
				}
			});
			break;

		default:
			break;
		}
		}
		
		this.currentTourState = state;
	}
	
	
	
	/**
	 * Makes sure mServer is set before launching the asset download. With no checked server and a
	 * connection, it runs a server check and launches from its callback. With no server and no
	 * connection, it returns without changing the state.
	 */
	private void downloadAssetsTour() {

		mServer = ServerManager.getInstance().getCheckedServer();

		if(mServer == null){

			if(Connection.isInternetConnected(mContext)){

				ServerManager.getInstance().checkServers(mContext, new ServerHandler() {

					@Override
					public void onCheckedServers(Server server) {

						mServer = server;

						launchDownloadAssetsTour();
					}
				});
			}

		} else {
			launchDownloadAssetsTour();
		}
	}

	/**
	 * Written by downloadAssetsTour, either directly or from the server-check callback, and read
	 * only by launchDownloadAssetsTour.
	 */
	private Server mServer;



	/**
	 * Starts the asset download for tour and maps each DownloadManager callback to a state or
	 * progress update on the UI thread. With no server, it shows a connection error only when
	 * offline, and in both cases it leaves the card at PARTIAL_UPDATE_NEEDED.
	 */
	private void launchDownloadAssetsTour(){

		if(mServer != null) {

            Log.d("DEBUG", "Server not null");

			// Precedence for the download process is: the tour's tour_download_process property,
			// then the theme's theme_download_process, then "Complete".
			String downloadProcess = "Complete";
			if (ThemeManager.getInstance().getPropertyString("theme_download_process") != null)
				downloadProcess = ThemeManager.getInstance().getPropertyString("theme_download_process");

			if(TourMLManager.getInstance().getProperty(tour, "tour_download_process") != null)
				downloadProcess = TourMLManager.getInstance().getProperty(tour, "tour_download_process");

			DownloadManager.getInstance().setDownloadProcess(downloadProcess);

			DownloadManager.getInstance().downloadTourAssets(mParentActivity, tour, dataPersistence, new DownloadAssetHandler() {

				@Override
				public void onStartDownload() {
					Log.d("DEBUG", "DOWNLOAD STARTED");
					mParentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateTourState(TourState.DOWNLOADING);
						}
					});
				}


				@Override
				public void onDownloadedAllAssets() {
					mParentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateTourState(TourState.DOWNLOADED);
						}
					});
				}
				@Override
				public void onDownloadingAllAssets(final int totalProgressInt, final double nbDownloadedBytes, final double totalNbBytesToDownload) {
					mParentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The unit is chosen from the bytes downloaded so far, and the total
							// uses the same divisor. For example, 3145728 of 10485760 bytes is not
							// under 1048576 but is under 1073741824, so it gives "Mo" and the text
							// "3 / 10 Mo". For 512000 of 5242880 bytes it gives "500 / 5120 Ko".
							progressbar.setProgress(totalProgressInt);
							String unit = "octets";
							float totalDivider = 1;
							float currentDouble = 0;

							// Anything under one megabyte is shown in Ko, so the "octets" default
							// is always replaced.
							if (nbDownloadedBytes < 1024 * 1024) {
								unit = "Ko";
								totalDivider = 1024;
								currentDouble = (float) nbDownloadedBytes / 1024;
							} else if (nbDownloadedBytes < 1024 * 1024 * 1024) {
								unit = "Mo";
								totalDivider = 1024 * 1024;
								currentDouble = (float) nbDownloadedBytes / (1024 * 1024);
							} else {
								unit = "Go";
								totalDivider = 1024 * 1024 * 1024;
								currentDouble = (float) nbDownloadedBytes / (1024 * 1024 * 1024);
							}

							float totalDouble = (float) totalNbBytesToDownload / totalDivider;

							String progressPercentInt = totalProgressInt + "% ";
							String progressText = displayFormat.format(currentDouble) + " / " + displayFormat.format(totalDouble) + " " + unit;

							progresspercentage.setText(progressPercentInt);
							progresstext.setText(progressText);
						}
					});
				}

				@Override
				public void onCancelDownloadTask(String tourId) {
					Log.d("DEBUG", "Download Canceled ");
					updateTourState(TourState.PARTIAL_UPDATE_NEEDED);
				}

				@Override
				public void onFailureDownloadTask(String tourId, final Throwable throwable) {
					mParentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							String errorTitle = TranslationManager.getInstance().getTranslationForDefaultLocale(mParentActivity, "ui_error");
							// The exception message is shown as the popup text as-is, and the card
							// then returns to PARTIAL_UPDATE_NEEDED so the user can retry.
							String errorMessage = throwable.getMessage();

							displayError(errorTitle, errorMessage);

							updateTourState(TourState.PARTIAL_UPDATE_NEEDED);
						}
					});
				}
			});
		} else {

            Log.d("DEBUG", "Server is null");

			if(!Connection.isInternetConnected(mContext)){

                Log.d("DEBUG", "No Internet Connection");


                String errorTitle = TranslationManager.getInstance().getTranslationForDefaultLocale(mContext, "ui_error");
				String errorMessage = TranslationManager.getInstance().getTranslationForDefaultLocale(mContext, "loading_internet_problem");

				displayError(errorTitle, errorMessage);

			}

			updateTourState(TourState.PARTIAL_UPDATE_NEEDED);

		}


		}



	/**
	 * The PAUSED state is shown before the task is paused. With no running task, only the label
	 * and button change.
	 */
	private void pauseDownloadAssetsTour() {
		updateTourState(TourState.PAUSED);
		DownloadAssetsTask task = DownloadManager.getInstance().getDownloadAssetsTask();
		if(task != null) task.pause();
	}
	
	/**
	 * With no task to resume, for example after the manager has dropped it, a full asset download
	 * starts again through downloadAssetsTour.
	 */
	private void resumeDownloadAssetsTour() {
		updateTourState(TourState.DOWNLOADING);

		DownloadAssetsTask task = DownloadManager.getInstance().getDownloadAssetsTask();
		if(task != null) task.resume();
		else downloadAssetsTour();
	}
	
	
	/**
	 * Shows a popup with only the OK button. Both button callbacks do nothing, so dismissing it
	 * has no further effect.
	 */
	private void displayError(String errorTitle, String errorMessage) {
		
		Popup popup = new Popup(mParentActivity);
		popup.hideCancelButton();
		popup.show(errorTitle, errorMessage, new Popup.IPopupButtonListener() {
			@Override
			public void onOk() {}
			@Override
			public void onCancel() {}
		});
	}
	
	
	/**
	 * Recycles the bitmap and clears the reference, so repeated calls, or a later onDestroy, do
	 * nothing further.
	 */
	public void clear() {
		if(this.bmpImage != null) {
			this.bmpImage.recycle();
			this.bmpImage = null;
		}
	}
	
	@Override
	public void onDestroy() {
		// Releases the bitmap's pixel memory before the fragment is destroyed, following the same
		// rule as clear.
		if(this.bmpImage != null) {
			this.bmpImage.recycle();
			this.bmpImage = null;
		} 
		super.onDestroy();
	}


	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Use this method to trigger an update on the current tour state
	 */
	public void updateCurrentTourState() {
		// A tour with a store link never gets a state
		if (currentTourState != null)
			updateTourState(currentTourState);
	}

	/**
	 * Requires tour to have been set by processTour. The tour_display_tour_details property
	 * decides between opening the details screen by id and starting the tour itself.
	 */
	private void startNextActivity() {
		TourPresenter presenter = new TourPresenter();
		if(TourMLManager.getInstance().isProperty(tour, "tour_display_tour_details"))
			presenter.startTourActivity(mContext, tour.getId());
		else
			presenter.startTourDirectly(mContext, tour);
	}
}
