/*
 * Shows the device log in a scrollable text view. At creation it runs logcat once, reads all of
 * its output line by line into one string, and sets it on the view. It then scrolls to the bottom
 * so the newest entries are visible. The action bar gets the translated app title and no home
 * button.
 */
package com.aldenor.orpheodroidui.debug;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Layout;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.navigation.OrpheoActionBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogcatActivity extends AppCompatActivity {
    TextView mTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.logcat);

        mTextView = (TextView) findViewById(R.id.logcat_textview);
        OrpheoActionBar actionBar = new OrpheoActionBar(this, this, getSupportActionBar());
        actionBar.setTitle(TranslationManager.getInstance().getTranslationForDefaultLocale(getApplicationContext(), "app_name_title_bar"));
        actionBar.displayHome(false);

        mTextView.setMovementMethod(new ScrollingMovementMethod());

        try {
            // The -d flag makes logcat dump the current buffer and exit, so the read loop below
            // ends at end of stream.
            Process process = Runtime.getRuntime().exec("logcat -d time");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            StringBuilder log = new StringBuilder();
            String line;
            // readLine strips line endings, so a newline is added back to keep one entry per line.
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line + "\n");
            }

            mTextView.setText(log.toString());

            // Posted to the view, so it runs once the view has been laid out.
            mTextView.post(new Runnable() {
                public void run() {
                    Layout layout = mTextView.getLayout();
                    if (layout != null) {
                        // getLineTop at the line count is the bottom of the last line, which is
                        // the full text height. Example: 1500 px of text in a 600 px view gives
                        // 900, which scrolls to the last lines. Text shorter than the view gives a
                        // negative delta, so the view stays at the top.
                        int scrollDelta = layout.getLineTop(mTextView.getLineCount())
                                - mTextView.getHeight();
                        if (scrollDelta > 0)
                            mTextView.scrollTo(0, scrollDelta);
                        else
                            mTextView.scrollTo(0, 0);
                    }
                }
            });
        } catch (IOException e) {
            // If the command cannot be run or read, the view keeps whatever text it had from the
            // layout.
            e.printStackTrace();
        }


    }

}
