/*
 * Shows the languages offered by the loaded application and, once one is chosen by a tap or by
 * automatic rules, stores it in the application object and opens the next screen. onCreate sets up
 * the action bar and a slide-in list animation, then asks the file-based persistence for the
 * application. Its callback loads the themed background, reads the language list into the shared
 * languages field, may pick a language on its own, and attaches the list adapter. Every selection
 * goes through startNextActivity, which saves the choice to shared preferences when enabled and
 * starts either the home activity or the configured next activity by class name. The inner adapter
 * draws each language as text with a flag taken from a URI, from a drawable named after the
 * language code, or from a default.
 */
package com.aldenor.orpheodroidui.languages;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Language;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity;
import com.aldenor.orpheodroidutils.Color;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class LanguagesActivity extends NavigationViewActivity {

    private String TAG = "LanguagesActivity";

    /**
     * Created in onCreate and used twice: once to load the application, then from its callback to
     * look up the themed background source.
     */
    private IDataPersistence dataPersistence;
    /**
     * Holds the saved language code under "languages_locale"; startNextActivity writes it and the
     * load callback reads it back.
     */
    private SharedPreferences mPrefs;

    private ImageView background;
    private ListView list;

    /**
     * Starts empty and is replaced by the metadata list once the application is loaded; the click
     * handler and the adapter both index into it by position, so the two always agree.
     */
    private List<Language> languages = new ArrayList<Language>();
    /**
     * Set when the launching intent carries the "languages_force_display" extra, whatever its
     * value; it turns off every automatic selection so the list is always shown.
     */
    private boolean forceDisplayLanguages = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.languages);

        initNavigationView(R.id.navigation_view, R.id.drawer_layout);
        mPrefs = getSharedPreferences(OrpheoApplication.SHARED_PREF_FILE, MODE_PRIVATE);

        if(getIntent() != null && getIntent().hasExtra("languages_force_display")){
            forceDisplayLanguages = true;
        }

        //ActionBar
        mActionBar .setTitle(TranslationManager
                .getInstance()
                .getTranslationForDefaultLocale(getApplicationContext(),
                        "title_languages"));
        mActionBar.displayHome(false);
        mActionBar.displayMenu(false);

        String appId = TranslationManager.getInstance()
                .getTranslationForDefaultLocale(
                        getApplicationContext(),
                        "application_id");
        String[] serverURIs = getResources().getStringArray(R.array.default_server_uris);

        // The scan button is shown when the application id is missing or empty, or when no default
        // server URI is configured; for example an empty id shows it whatever the URI array holds.
        if (appId == null || appId.length() == 0) {
            // display QR Code if application id null
            mActionBar.displayScan(true);
        }
        else if(serverURIs.length == 0) {
            // display QR Code if no server URI defined yet
            mActionBar.displayScan(true);
        }


        RelativeLayout layout = (RelativeLayout)findViewById(R.id.languages_layout);
        background = (ImageView)findViewById(R.id.languages_background);
        list = (ListView)findViewById(R.id.languages_list);

        // Background color from theme
        Integer languagesBgColor= ThemeManager.getInstance().getProperty("theme_language_bg_color");
        // A theme may lack this property, in which case the layout keeps the background from its
        // layout file.
        if (languagesBgColor != null) {
            layout.setBackgroundColor(languagesBgColor);
        }
        AnimationSet set = new AnimationSet(true);

        // Each row starts shifted one full parent width to the right (x from 1.0 to 0.0 of the
        // parent) and slides into place over 300 ms.
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                0.0f);
        animation.setDuration(300);
        set.addAnimation(animation);

        // The delay 0.5 is a fraction of the animation duration, so each row starts 150 ms after
        // the one before; the row at index 2 begins at 300 ms.
        LayoutAnimationController controller =
                new LayoutAnimationController(set, 0.5f);

        list.setLayoutAnimation(controller);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                startNextActivity(languages.get(position));
            }
        });

        // load application object
        dataPersistence = new DataFilesPersistence(this);
        // The language list, the automatic selection and the adapter all depend on the loaded
        // application, so they live inside this callback and the list stays empty until it runs.
        dataPersistence.getApplicationById(
                dataPersistence.getApplicationId(),
                new PersistenceHandler() {
                    @Override
                    public void onSuccessLoadApplication(Application application) {
                        if (application != null) {
                            // The background image is optional: only when the theme names an asset
                            // URI is its source looked up and a bitmap decoded from its local file
                            // path; a failed decode is logged and leaves the view unchanged.
                            String assetUri = ThemeManager.getInstance().getAssetUri("theme_language_bg_image");
                            if(assetUri != null){
                                dataPersistence.getSourceByUri(assetUri, new PersistenceHandler(){
                                    @Override
                                    public void onSuccessLoadSource(SourceDB bgSourceDB) {
                                        if (bgSourceDB != null) {
                                            Bitmap bmp = ImageFactory.createBitmapFromFilePath(LanguagesActivity.this, bgSourceDB.getFilePath());
                                            if (bmp != null) {
                                                background.setImageBitmap(bmp);
                                            }
                                            else {
                                                Log.e("DEBUG", "bmp is null");

                                            }
                                        }
                                    }
                                });
                            }

                            if(application.getApplicationMetadata() != null) {
                                // Without metadata the field keeps its initial empty list, so the
                                // adapter shows no rows.
                                languages = application.getApplicationMetadata().getLanguageList();
                            }

                            // Automatic selection is tried in this order, the first rule that
                            // applies wins: the single-language rule if enabled, then the saved
                            // locale when saving is enabled, otherwise the device-locale rule.
                            // startNextActivity finishes this activity only when its target class
                            // is found.
                            if (!forceDisplayLanguages && languages != null) {
                                // Saved selection
                                String savedLocale = mPrefs.getString("languages_locale", null);

                                // Only one language ?
                                if (languages.size() == 1 && getResources().getBoolean(R.bool.languages_auto_select_if_only_one_language)) {
                                    startNextActivity(languages.get(0));
                                }
                                else if (getResources().getBoolean(R.bool.languages_save_selection) && savedLocale != null) {
                                    // If no entry matches the saved code, nothing is started here
                                    // and the list is shown for a manual choice.
                                    for (Language language : languages) {
                                        if (language.getLang().equals(savedLocale)) {
                                            // Launch next activity with Language in parameter
                                            startNextActivity(language);
                                            break;
                                        }
                                    }
                                } else if (getResources().getBoolean(R.bool.languages_auto_select_depending_on_device_locale)) {
                                    // check whether a tour exists in the current language
                                    boolean exists = false;
                                    // Compares each tour's language with the language already held
                                    // by the application object; for example current "fr" with
                                    // tours "en" and "fr" sets exists and starts French, while
                                    // current "de" with the same tours falls back to English.
                                    for (TourRef tourRef : application.getTourRefList()) {

                                        if (tourRef.getLang().equals(((OrpheoApplication) getApplicationContext()).getLanguage().getLang())) {
                                            exists = true;
                                        }
                                    }

                                    if (exists) {
                                        startNextActivity(((OrpheoApplication) getApplication()).getLanguage());
                                    } else {
                                        // The fallback language is built here with code "en" and
                                        // label "English", so it need not be one of the entries
                                        // from the metadata.
                                        Language lang = new Language();
                                        lang.setLang("en");
                                        lang.setValue("English");
                                        // default language : English
                                        startNextActivity(lang);
                                    }

                                }
                            }

                            // display flag or not
                            MyListAdapter adapter = new MyListAdapter(LanguagesActivity.this);

                            // The adapter is attached even after an automatic selection, so if
                            // startNextActivity cannot resolve its target class the user can still
                            // pick from the list.
                            list.setAdapter(adapter);
                        } else {
                            Log.e(TAG, "ERROR, APPLICATION IS NULL");
                        }
                    }
                }
        );

    }

    @Override
    public void onResume() {
        super.onResume();

        FirebaseAnalytics mFirebaseAnalytics;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The same string resource is passed as both screen name and class override, and it is
        // reported again on every resume.
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.analytics_screen_languages), getResources().getString(R.string.analytics_screen_languages));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Applies only when VisioguideManager reports visioguide mode and the power-button setting
        // is on; when the window loses focus, the broadcast asks the system to close its open
        // dialogs.
        if (VisioguideManager.isVisioguide(this) && getResources().getBoolean(R.bool.visio_disable_power_button)) {
            if (!hasFocus) {
                Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                sendBroadcast(closeDialog);
            }
        }
    }

    /**
     * The language and locale are set on the application object before anything is started, so the
     * next activity already sees the new choice.
     */
    private void startNextActivity(Language selectedLanguage) {
        Log.d(TAG, "selected language = " + selectedLanguage.getLang());
        ((OrpheoApplication) getApplicationContext()).setLanguage(selectedLanguage);
        ((OrpheoApplication) getApplicationContext()).updateLocaleLanguage(selectedLanguage.getLang());


        // commit writes synchronously, so the code is stored before this activity finishes, and a
        // later launch finds it under the saved-selection rule.
        if (getResources().getBoolean(R.bool.languages_save_selection)) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString("languages_locale", selectedLanguage.getLang());
            editor.commit();
        }
        // check if application has a home
        Application application = TourMLManager.getInstance().getCurrentApplication();
        // The target comes from a class name in string resources: intent_home when the current
        // application has a home, otherwise intent_languages_next_activity. finish runs only after
        // startActivity, so a ClassNotFoundException leaves this screen open with just a stack
        // trace.
        if (TourMLManager.getInstance().hasHome(application)) {
            try {
                final Class<?> clazz = Class.forName(getString(R.string.intent_home));

                Intent intentApplication = new Intent(this, clazz);
                startActivity(intentApplication);
                finish();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            // get the class name of the next activity.
            try {
                final Class<?> nextClass = Class.forName(getString(R.string.intent_languages_next_activity));

                Intent i = new Intent(LanguagesActivity.this, nextClass);
                startActivity(i);

                finish();

            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Reads the enclosing languages field directly, so its rows follow whatever list the load
     * callback stored before the adapter was created.
     */
    public class MyListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        /**
         * True when at least one language has no drawable named "flag_" plus its code; then every
         * row hides its image and centres its text, even rows with a URI, so flags appear for all
         * languages or for none.
         */
        private boolean flagMissing;

        public MyListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            flagMissing = false;
            for (Language language : languages) {
                // getIdentifier returns 0 when no resource has that name, for example code "pt"
                // with no flag_pt drawable.
                int id = getResources().getIdentifier("flag_" + language.getLang(), "drawable", getPackageName());
                if (id == 0) {
                    flagMissing = true;
                }
            }

        }

        @Override
        public int getCount() {
            return languages.size();
        }

        @Override
        public Language getItem(int position) {
            return languages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler uses the position, not the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            ViewHolder holder;

            // A row is inflated only when no recycled view is passed in; the image and text views
            // are stored as tags keyed by their own ids, so a recycled row yields them without
            // another findViewById.
            if (convertView == null) {
                LinearLayout layout = (LinearLayout) mInflater.inflate(
                        R.layout.languages_item, arg2, false);

                ImageView icon = (ImageView) layout
                        .findViewById(R.id.languages_item_image);
                TextView title = (TextView) layout
                        .findViewById(R.id.languages_item_text);

                layout.setTag(R.id.languages_item_image, icon);
                layout.setTag(R.id.languages_item_text, title);

                convertView = layout;
            }

            // The holder is rebuilt on every call from those tags, for new and recycled rows
            // alike.
            holder = new ViewHolder();
            holder.title = (TextView) convertView
                    .getTag(R.id.languages_item_text);
            holder.image = (ImageView) convertView
                    .getTag(R.id.languages_item_image);

            holder.title.setText(languages.get(position).getValue());

            String urlImage = languages.get(position).getUri();

            if (flagMissing || getResources().getBoolean(R.bool.languages_hide_flags)) {
                holder.image.setVisibility(View.GONE);
                holder.title.setGravity(Gravity.CENTER);
            } else {
                // Flag source order: a URI loaded through Picasso, then the drawable "flag_" plus
                // the code, then flag_en; with neither a URI nor a code the image is left
                // untouched.
                if (urlImage != null) {
                    Picasso.with(LanguagesActivity.this)
                            .load(languages.get(position).getUri())
                            .into(holder.image);
                } else {
                    // Récupération de la langue et affichage du drapeau senon drapeau par défaut (EN).
                    String lang = languages.get(position).getLang();
                    if (lang != null) {
                        int id = getResources().getIdentifier("flag_" + lang, "drawable", getPackageName());
                        if (id != 0) {
                            holder.image.setImageResource(id);
                        } else {
                            holder.image.setImageResource(R.drawable.flag_en);
                        }
                    }
                }
            }


            // The pressed, focused and selected states use the colour from Color.alterColor with
            // factor 0.8, the rest the plain theme colour. The empty state set goes last because a
            // StateListDrawable uses the first entry that matches, and an empty set matches every
            // state.
            if (ThemeManager.getInstance().getProperty("theme_languageitem_bg_color") != null) {
                int color = ThemeManager.getInstance().getProperty("theme_languageitem_bg_color");
                int pressedColor = Color.alterColor(color, 0.8f);

                StateListDrawable states = new StateListDrawable();
                states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
                states.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(pressedColor));
                states.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(pressedColor));
                states.addState(new int[]{}, new ColorDrawable(color));

                convertView.setBackgroundDrawable(states);
            }


            // Hides the image whenever the setting is on, whichever branch ran above; text gravity
            // is not changed here.
            if (getResources().getBoolean(R.bool.languages_hide_flags)) {
                holder.image.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Groups the two views of one row as read from its tags.
         */
        class ViewHolder {
            TextView title;
            ImageView image;
        }
    }
}
