/*
 * Process-wide application object that prepares device and app state at startup and holds settings
 * shared by activities. onCreate stores the default application id and server URIs through file
 * persistence, and applies visioguide-only device settings: status bar, audio route and screen
 * timeout. It then configures logback to write to rolling files and Logcat, and may install a
 * fixed GPS location. Language, locale, location and the speaker flag are instance state, while
 * static fields hold playback tracking and the current toast. updateLocaleLanguage records the
 * locale that onConfigurationChanged reapplies after each system configuration change.
 */
package com.aldenor.orpheodroidui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.widget.Toast;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.extended.Language;
import com.aldenor.orpheodroidmodel.tourml.extended.Server;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidutils.AudioOutputUtils;
import com.aldenor.orpheodroidutils.Connection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.slf4j.LoggerFactory;

public class OrpheoApplication extends MultiDexApplication {
  private static final String PROPERTY_ID = "YOUR_ANALYTICS_PROPERTY_ID";

  /**
   * Shared preferences data file name
   */
  public static String SHARED_PREF_FILE = "sharedPref.db";

  /**
   * Static, so played stop ids and introduction records live for the whole process and are shared
   * by every component that reads them.
   */
  public static List<String> mStopIdsAlreadyPlayed = new ArrayList<String>();
  public static HashMap<String, Stop> mStopsIntroductionAlreadyPlayed = new HashMap<>();

  /**
   * Keycode chain counters, each initialised to -1 before any value is recorded.
   */
  public static int lastKeycodeChainedTriggered = -1;
  public static int lastKeycodeChainedPlayed = -1;
  public static int maxKeycodeChainedPlayed = -1;

  /**
   * Enum used to identify the tracker that needs to be used for tracking.
   */
  public enum TrackerName {
    APP_TRACKER,
    GLOBAL_TRACKER,
    ECOMMERCE_TRACKER,
  }

  // Declares a member variable to store the location
  // of the user (self)
  private Location userLocation = null;

  public void setLanguage(Language language) {
    this.language = language;
  }

  /**
   * Lazily builds a language from the device locale's language code, so callers such as
   * HomeActivity never get null. After setLanguage(null), the next read rebuilds this fallback.
   */
  public Language getLanguage() {
    if (this.language == null) {
      this.language = new Language();
      this.language.setLang(Locale.getDefault().getLanguage());
    }

    return this.language;
  }

  private Language language;
  private Server server;

  private boolean isPluggedToPower;
  /**
   * Null until updateLocaleLanguage picks a language; while it is null, onConfigurationChanged
   * leaves the new configuration as the system gave it.
   */
  private Locale locale = null;

  private boolean forceSpeakerEnabled = false;

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Works on a copy of the new configuration and forces the chosen locale back into it, so a
    // system configuration change does not replace the app's language in the base context
    // resources.
    Configuration config = new Configuration(newConfig);
    if (locale != null)  {
      config.locale = locale;
      Locale.setDefault(locale);
      getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();

    try {
      // Broadcasts a media-mounted intent for the external storage root; any failure is swallowed
      // so that startup continues.
      Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory()));
      sendBroadcast(intent);
    } catch (Exception e) {
    }

    // Force to block status bar when player starts
    if (VisioguideManager.isVisioguide(this)) {

      // Disable status bar for visio guide
      if (getResources().getBoolean(R.bool.visio_disable_status_bar)) {
          Log.e("DEBUG", "Disable Status Bar by reflection");
          try {
            // Reaches the status bar service and its disable method through reflection. Any
            // failure is only printed, so startup goes on with the status bar unchanged.
            Object statusBarService = getSystemService( "statusbar");
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            Method disable = statusbarManager.getMethod("disable", int.class);
            disable.setAccessible( true );
            disable.invoke(statusBarService, 0x01E10000);
            Log.e("DEBUG", "Status Bar Disabled");
          } catch (Exception e) {
            e.printStackTrace();
          }
      }
    }


    // Initialize the default application id
    String applicationId = TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "application_id");
    // Only a non-empty application id is saved, so a missing translation results in no save call.
    if (applicationId != null && applicationId.length() > 0) {
      DataFilesPersistence dataPersistence = new DataFilesPersistence(this);
      dataPersistence.saveApplicationID(applicationId);
    }

    // Initialize the default server URIS if defined in strings resources
    String[] hostTab = getResources().getStringArray(R.array.default_server_uris);
    DataFilesPersistence dataPersistence = new DataFilesPersistence(this);
    dataPersistence.saveServerURIs(hostTab);


    // Initial power state at startup; setPluggedPower updates it afterwards.
    isPluggedToPower = Connection.isPluggedPower(this);

    // The three audio flags are checked in priority order: speaker, then earpiece, then headset.
    // Only the first one that is true is applied.
    if (VisioguideManager.isVisioguide(this)) {
      // Set the audio to use requires (headset, speaker or earpiece)
      if (getResources().getBoolean(R.bool.visio_force_use_speaker_at_start)) {
        forceSpeaker(true);
      }
      else if (getResources().getBoolean(R.bool.visio_force_use_earpiece_at_start)) {
        AudioOutputUtils.forceUseEarpiece(this, true);
      }
      else if (getResources().getBoolean(R.bool.visio_force_use_headset)) {
        AudioOutputUtils.forceUseHeadset(this, true);
      }
    }

    if (VisioguideManager.isVisioguide(this)) {
      // if visio mode is enabled, will check the DEFAULT LOCK TIMEOUT
      if (getResources().getInteger(R.integer.visio_screen_lock_timeout) == 15000) {
        android.provider.Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 15 * 1000);
      }

      if (getResources().getInteger(R.integer.visio_screen_lock_timeout) == 30000) {
        android.provider.Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30 * 1000);
      }

      if (getResources().getInteger(R.integer.visio_screen_lock_timeout) == 60000) {
        android.provider.Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60 * 1000);
      }

      if (getResources().getInteger(R.integer.visio_screen_lock_timeout) == 120000) {
        android.provider.Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 120 * 1000);
      }

      if (getResources().getInteger(R.integer.visio_screen_lock_timeout) == 300000) {
        android.provider.Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 300 * 1000);
      }

      if (getResources().getInteger(R.integer.visio_screen_lock_timeout) == 600000) {
        android.provider.Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 600 * 1000);
      }

      if (getResources().getInteger(R.integer.visio_screen_lock_timeout) == 1800000) {
        android.provider.Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 1800 * 1000);
      }

      if (getResources().getInteger(R.integer.visio_screen_lock_timeout) == -1) {
        android.provider.Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
      }
    }


    // Configure the logback logger
    configureLogback();

    // CHECK IF A GPS LOCATION IS DEFINED FOR THIS APP
    if (getResources().getBoolean(R.bool.gps_force_location)) {
      // The forced coordinates are parsed from string resources. Once set, getLocation returns
      // this location as-is and never queries a location provider.
      Location location = new Location("gps_force_location");

      double latitude = Double.parseDouble(getResources().getString(R.string.gps_force_latitude));
      double longitude = Double.parseDouble(getResources().getString(R.string.gps_force_longitude));
      double altitude = Double.parseDouble(getResources().getString(R.string.gps_force_altitude));

      location.setLatitude(latitude);
      location.setLongitude(longitude);
      location.setAltitude(altitude);

      setLocation(location);
    }

  }

  public void setPluggedPower(boolean plugged) {
    isPluggedToPower = plugged;
  }

  public void updateLocaleLanguage(String language) {

    Log.e("DEBUG", "updateLocaleLanguage " + language);

    Configuration config = getBaseContext().getResources().getConfiguration();

    // Does nothing for an empty code or when the resources already use that language. Otherwise it
    // records the locale so onConfigurationChanged can reapply it later.
    if (!"".equals(language) && !config.locale.getLanguage().equals(language)) {

      // Locale.Builder, used from API 21, throws IllformedLocaleException for an ill-formed
      // language code; older versions use the Locale constructor, which does not validate.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        locale = new Locale.Builder().setLanguage(language).build();
      } else {
        locale = new Locale(language);
      }
      Locale.setDefault(locale);

      config.locale = locale;
      getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }
  }


  public void setLocation (Location inLocation) {
    userLocation = inLocation;
  }

  // Initializes the location property
  @SuppressLint("MissingPermission")
  public Location getLocation () {
    // Providers are queried only when nothing is cached and no forced location is configured. The
    // GPS last-known fix is preferred, with the passive provider as fallback. A non-null result is
    // cached and returned unchanged by later calls, while a null result makes the next call query
    // again.
    if (userLocation == null && !getApplicationContext().getResources().getBoolean(R.bool.gps_force_location)) {
      try {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager != null) {
          Location lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
          if (lastLocation != null) {
            userLocation = lastLocation;
          } else {
            userLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return userLocation;
  }

  public Locale getLocale() {
    return locale;
  }

  public static void displayMessage(Context context, String title, String message) {
    try {
      // The positive button has an empty handler, so tapping it only dismisses the dialog.
      // Exceptions from building or showing the dialog are printed and swallowed.
      new AlertDialog.Builder(context).setTitle(title)
          .setMessage(message)
          .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
          })
          .setIcon(android.R.drawable.ic_dialog_alert)
          .show();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Display a long toast on the screen, cancelling the previous one.
   * @param context
   * @param text
   */
  private static Toast toast;
  public static void showToast(final Context context, final String text) {
    // Posting to the context's main looper lets this be called from any thread. The shared static
    // toast is cancelled first, so only the latest message stays on screen.
    Handler handler = new Handler(context.getMainLooper());
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (toast != null)
          toast.cancel();
        toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.show();
      }
    });
  }

  /**
   * Replaces the logback configuration with two appenders on the root logger. One is a rolling
   * file that keeps at most 7 periods of history, and the other is Logcat.
   */
  private void configureLogback() {

    LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
    // Resetting drops any appenders attached earlier, so the root logger ends up with only the two
    // added below.
    lc.reset();

    PatternLayoutEncoder fileMessagePattern = new PatternLayoutEncoder();
    fileMessagePattern.setContext(lc);
    fileMessagePattern.setPattern("%d{HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
    fileMessagePattern.start();


    RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<>();
    rollingFileAppender.setAppend(true);
    rollingFileAppender.setContext(lc);

    TimeBasedRollingPolicy rollingPolicy = new TimeBasedRollingPolicy();

    // log_destination picks the directory: ROOT is the external storage root, and APP is the
    // app-specific external files directory. NONE leaves an empty prefix, so the pattern becomes
    // "/log.%d.txt". With a bare %d the date is yyyy-MM-dd, giving one file per day.
    String logDestination = getResources().getString(R.string.log_destination);
    String filePath = null;
    if (logDestination.equalsIgnoreCase("ROOT")) {
      filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
    } else if (logDestination.equalsIgnoreCase("APP")) {
      filePath = getExternalFilesDir(null).getAbsolutePath();
    } else if (logDestination.equalsIgnoreCase("NONE")) {
      filePath = "";
    }

    String logFileName = filePath + "/log.%d.txt";

    rollingPolicy.setFileNamePattern(logFileName);
    rollingPolicy.setMaxHistory(7);
    // The policy is linked to its appender and started before the appender is started, because the
    // appender takes its active file name from the started policy.
    rollingPolicy.setParent(rollingFileAppender);
    rollingPolicy.setContext(lc);
    rollingPolicy.start();

    rollingFileAppender.setRollingPolicy(rollingPolicy);
    rollingFileAppender.setEncoder(fileMessagePattern);
    rollingFileAppender.start();


    // Configure logback to send to Logcat
    PatternLayoutEncoder logcatMessagePattern = new PatternLayoutEncoder();
    logcatMessagePattern.setContext(lc);
    logcatMessagePattern.setPattern("[%thread] %msg%n");
    logcatMessagePattern.start();
    LogcatAppender logcatAppender = new LogcatAppender();
    logcatAppender.setContext(lc);
    logcatAppender.setEncoder(logcatMessagePattern);
    logcatAppender.start();

    // Attaching both appenders to the root logger means every slf4j logger in the process inherits
    // the file and Logcat output.
    ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
    rootLogger.addAppender(rollingFileAppender);
    rootLogger.addAppender(logcatAppender);

  }

  /**
   * When on, the audio manager switches to in-call mode with the speakerphone enabled; when off,
   * it returns to normal mode. It then calls the hidden AudioSystem.setForceUse through
   * reflection. Reflection failures are printed, and the AudioManager changes still stand.
   */
  private void forceSpeaker(boolean on) {

    forceSpeakerEnabled = on;

    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    audioManager.setMode(on ? AudioManager.MODE_IN_CALL : AudioManager.MODE_NORMAL);
    audioManager.setSpeakerphoneOn(on);

    try {
      Class audioSystemClass = Class.forName("android.media.AudioSystem");
      Method setForceUse = audioSystemClass.getMethod("setForceUse", int.class, int.class);
      if (on) {
        setForceUse.invoke(null, 1, 1);
      }
      else {
        setForceUse.invoke(null, 1, 0);
      }
    }
    catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
      e.printStackTrace();
    }

  }

  /**
   * Flips the stored flag and applies it, so isForceSpeakerEnabled reflects the last change made
   * through this class.
   */
  public void toggleForceSpeaker() {
    forceSpeakerEnabled = !forceSpeakerEnabled;
    forceSpeaker(forceSpeakerEnabled);
  }

  public boolean isForceSpeakerEnabled() {
    return forceSpeakerEnabled;
  }

}
