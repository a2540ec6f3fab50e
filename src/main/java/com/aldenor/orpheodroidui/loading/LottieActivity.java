package com.aldenor.orpheodroidui.loading;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.airbnb.lottie.LottieAnimationView;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.IO;

import java.io.File;

/**
 * Plays the theme's loading animation (theme property "theme_loading_animation", given by the
 * loading screens as the "LOTTIE_JSON" extra) once, then starts the activity that follows the
 * loading screens.
 *
 * The value is either the name of a JSON file in the app assets, the JSON of the animation
 * itself, the path of a JSON file, or the uri of a downloaded source.
 */
public class LottieActivity extends Activity {

    private LottieAnimationView lottieView;

    /**
     * Set once the next activity is started, so it starts only once.
     */
    private boolean nextActivityStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lottie);

        lottieView = (LottieAnimationView) findViewById(R.id.lottie_view);

        String lottieJson = null;
        if (getIntent() != null) {
            lottieJson = getIntent().getStringExtra("LOTTIE_JSON");
        }

        // Nothing to play: go on at once
        if (!setAnimation(lottieJson)) {
            Log.e("DEBUG", "LottieActivity: no animation found for " + lottieJson);
            startNextActivity();
            return;
        }

        lottieView.loop(false);
        lottieView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                startNextActivity();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        lottieView.playAnimation();
    }

    /**
     * Gives the animation to the view, looked up in this order: asset file, JSON text, file path,
     * downloaded source.
     *
     * @return false when the value names no animation
     */
    private boolean setAnimation(String lottieJson) {
        if (lottieJson == null || lottieJson.trim().length() == 0) {
            return false;
        }

        // Asset file, as the built-in loading animations
        if (IO.isAssetExists(this, lottieJson)) {
            lottieView.setAnimation(lottieJson);
            return true;
        }

        // The JSON itself
        String trimmed = lottieJson.trim();
        if (trimmed.startsWith("{")) {
            lottieView.setAnimationFromJson(trimmed);
            return true;
        }

        // A file on the device
        String json = readJsonFile(lottieJson);

        // A source downloaded with the application assets, named by its uri
        if (json == null) {
            final String[] filePath = new String[1];
            IDataPersistence dataPersistence = new DataFilesPersistence(this);
            dataPersistence.getSourceByUri(lottieJson, new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB sourceDB) {
                    if (sourceDB != null) {
                        filePath[0] = sourceDB.getFilePath();
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Log.e("DEBUG", "LottieActivity: " + throwable.getMessage());
                }
            });
            json = readJsonFile(filePath[0]);
        }

        if (json != null) {
            lottieView.setAnimationFromJson(json);
            return true;
        }
        return false;
    }

    /**
     * Content of the file, or null when there is no such file or it is empty.
     */
    private String readJsonFile(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        String json = IO.readFromFile(path);
        if (json == null || json.trim().length() == 0) {
            return null;
        }
        return json;
    }

    /**
     * Starts the activity named by R.string.intent_loading_next_activity, as the loading screens
     * do without a theme animation.
     */
    private void startNextActivity() {
        if (nextActivityStarted) {
            return;
        }
        nextActivityStarted = true;

        try {
            Class<?> classActivity = Class.forName(getResources().getString(R.string.intent_loading_next_activity));

            Intent intent = new Intent(LottieActivity.this, classActivity);
            startActivity(intent);
            finish();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
}
