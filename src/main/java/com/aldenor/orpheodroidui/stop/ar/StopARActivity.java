package com.aldenor.orpheodroidui.stop.ar;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;

import java.util.Arrays;

/**
 * Stand-in for the augmented reality stop ("Poi AR"). No AR engine is available to this app, so
 * the screen shows the stop title and description and a line saying that augmented reality is
 * not available (translation key ui_ar_not_available).
 */
public class StopARActivity extends StopActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stop_ar);

        TextView title = (TextView) findViewById(R.id.stop_ar_title);
        title.setText(mStop.getTitle());

        String description = TourMLManager.getInstance().getProperty(mStop,
                Arrays.asList("description", "poi_description"));
        TextView descriptionView = (TextView) findViewById(R.id.stop_ar_description);
        if (description != null) {
            descriptionView.setText(Html.fromHtml(description));
        } else {
            descriptionView.setVisibility(View.GONE);
        }

        TextView message = (TextView) findViewById(R.id.stop_ar_message);
        message.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(this, "ui_ar_not_available"));
    }

    @Override
    public void finishActivity() {
        this.finish();
    }

    @Override
    public void pause() { }

    @Override
    public void resume() { }
}
