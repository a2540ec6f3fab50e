package com.aldenor.orpheodroidui.debug;

import android.content.Intent;
import android.widget.TextView;

import com.aldenor.orpheodroidui.BootActivity;
import com.aldenor.orpheodroidui.R;
import com.aldenor.testing.AppFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A11: the log viewer shows the device log (`logcat -d`, the device stand-in's logcat) with what the app logged. */
@RunWith(RobolectricTestRunner.class)
public class LogcatActivityTest {

    @Test
    public void theLogShowsWhatTheAppLogged() {
        AppFixture.launch(BootActivity.class, new Intent(AppFixture.app(), BootActivity.class));

        LogcatActivity logcat = AppFixture.launch(LogcatActivity.class, new Intent(AppFixture.app(), LogcatActivity.class));

        TextView view = logcat.findViewById(R.id.logcat_textview);
        String log = view.getText().toString();
        assertTrue(log, log.contains("D/DEBUG: onResume BootActivity"));
        // scrolled to its last line
        assertTrue(view.getScrollY() > 0);
        assertEquals(view.getLayout().getLineTop(view.getLineCount()) - view.getHeight(), view.getScrollY());
    }
}
