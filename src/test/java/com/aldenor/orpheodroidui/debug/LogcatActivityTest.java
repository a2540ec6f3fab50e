package com.aldenor.orpheodroidui.debug;

import android.content.Intent;
import android.widget.TextView;

import com.aldenor.orpheodroidui.BootActivity;
import com.aldenor.orpheodroidui.R;
import com.aldenor.testing.AppFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** A11: the log viewer shows the device log (`logcat -d`, the device stand-in's logcat) with what the app logged. */
@RunWith(RobolectricTestRunner.class)
public class LogcatActivityTest {

    @Test
    public void theLogShowsWhatTheAppLogged() {
        AppFixture.launch(BootActivity.class, new Intent(AppFixture.app(), BootActivity.class));

        LogcatActivity logcat = AppFixture.launch(LogcatActivity.class, new Intent(AppFixture.app(), LogcatActivity.class));

        String log = ((TextView) logcat.findViewById(R.id.logcat_textview)).getText().toString();
        assertTrue(log, log.contains("D/DEBUG: onResume BootActivity"));
    }
}
