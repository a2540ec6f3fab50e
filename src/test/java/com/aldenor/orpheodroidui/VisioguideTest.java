/*
 * Checks the visioguide device set-up: Touch1Device sets its resource overrides before the
 * application's own onCreate, so the app starts as a touch1 device. The first test reads the
 * status bar, audio and screen-timeout state left by the app's start, then launches BootActivity
 * for lock task, brightness and the move on to LoadingActivity. The admin and marker-file tests
 * set visio_admin and Robolectric's policy manager before BootActivity runs. The exit-password
 * tests share two helpers, called in order: lockedHomeAfterSevenTaps puts Home in lock task and
 * sends the taps, then enterExitPassword answers the dialog.
 */
package com.aldenor.orpheodroidui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.StatusBarManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.aldenor.orpheodroidui.admin.DeviceAdmin;
import com.aldenor.orpheodroidui.loading.LoadingActivity;
import com.aldenor.stubs.host.AppHost;
import com.aldenor.testing.AppFixture;
import com.aldenor.testing.ContentServerRule;
import com.aldenor.testing.Loopers;
import com.aldenor.testing.ResourceOverrides;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatusBarManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A10: the visioguide device mode (R.bool.touch1): status bar, audio, screen timeout, kiosk, brightness, device admin,
 * the exit password.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VisioguideTest.Touch1Device.class)
public class VisioguideTest {

    /**
     * One content server for the whole class; only the helper that starts the app with a tour set,
     * lockedHomeAfterSevenTaps, uses it.
     */
    @ClassRule
    public static final ContentServerRule SERVER = new ContentServerRule();

    /**
     * JUnit applies this rule around each test; the tests that set visio_admin or
     * visio_exit_password do so after the application was created.
     */
    @Rule
    public final ResourceOverrides.Rule resources = new ResourceOverrides.Rule();

    /** A visioguide device (touch1): sound on its speaker, screen locked after a minute, brightness at half. */
    public static class Touch1Device extends AppHost.Device {
        @Override
        public void onCreate() {
            // The overrides go in before super.onCreate so the application's start-up reads the
            // touch1 values and not the defaults.
            ResourceOverrides.set(R.bool.touch1, true);
            ResourceOverrides.set(R.bool.visio_force_use_speaker_at_start, true);
            ResourceOverrides.set(R.integer.visio_screen_lock_timeout, 60000);
            ResourceOverrides.set(R.integer.visio_brigthness, 50);
            super.onCreate();
        }
    }

    /**
     * Robolectric creates the application before this runs, so start-up has already run without
     * WRITE_SETTINGS; the brightness is written only once BootActivity is launched, after this
     * grant.
     */
    @Before
    public void setUp() {
        // the brightness is written with this right (the system settings screen grants it)
        shadowOf(AppFixture.app()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
    }

    @Test
    public void theDeviceIsSetUpAtStartAndTheBootScreenLocksTheTask() throws Exception {
        Context app = AppFixture.app();
        // OrpheoApplication
        StatusBarManager statusBar = (StatusBarManager) app.getSystemService(Context.STATUS_BAR_SERVICE);
        // The mask the app's start-up sets on the status bar; unlocking with the exit password
        // brings it back to 0.
        assertEquals(0x01E10000, ((ShadowStatusBarManager) Shadow.extract(statusBar)).getDisableFlags());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // visio_force_use_speaker_at_start turns the speaker on and puts audio in call mode.
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        // The 60000 ms of visio_screen_lock_timeout is written into the system setting.
        assertEquals(60000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));

        // BootActivity: kiosk, brightness, then loading
        BootActivity boot = AppFixture.launch(BootActivity.class, new Intent(app, BootActivity.class));
        // BootActivity enters lock task, so the kiosk holds from the first screen.
        assertTrue(shadowOf(boot).isLockTask());
        // visio_brigthness is a percentage: 50 of the 0–255 system scale gives 127 (127.5 rounded
        // down).
        assertEquals(127, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        // The same 50 percent on the window's 0–1 scale.
        assertEquals(0.5f, boot.getWindow().getAttributes().screenBrightness, 0.001f);
        // The loading screen is started only after kiosk and brightness.
        assertEquals(LoadingActivity.class.getName(), AppFixture.nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theAdminIsAskedForAndARefusalClosesTheApp() {
        // Set after the application was created, so only BootActivity's reading of it is affected.
        ResourceOverrides.set(R.bool.visio_admin, true);
        BootActivity boot = AppFixture.launch(BootActivity.class, new Intent(AppFixture.app(), BootActivity.class));

        // With admin on, the first start is the admin request, not the loading screen.
        Intent request = AppFixture.nextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        // The request names the app's own DeviceAdmin component.
        assertEquals(DeviceAdmin.getComponentName(boot), request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // Delivers a cancel as if the user refused the request.
        shadowOf(boot).receiveResult(request, BootActivity.RESULT_CANCELED, null);

        assertTrue(boot.isFinishing());
        // A refusal starts nothing else, not even the loading screen.
        assertNull(AppFixture.nextStartedActivity());
    }

    @Test
    public void aGrantedAdminGoesOnToTheLoading() {
        ResourceOverrides.set(R.bool.visio_admin, true);
        BootActivity boot = AppFixture.launch(BootActivity.class, new Intent(AppFixture.app(), BootActivity.class));
        Intent request = AppFixture.nextStartedActivity();

        // The shadow does not make the admin active by itself, so it is set active before the OK
        // result is handed back.
        shadowOf(policies()).setActiveAdmin(DeviceAdmin.getComponentName(boot));
        shadowOf(boot).receiveResult(request, BootActivity.RESULT_OK, null);

        assertEquals(LoadingActivity.class.getName(), AppFixture.nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theMarkerFilesRemoveKioskAndAdmin() throws IOException {
        // Admin on and active before launch, so the remove_admin marker has an admin to remove.
        ResourceOverrides.set(R.bool.visio_admin, true);
        ComponentName admin = DeviceAdmin.getComponentName(AppFixture.app());
        shadowOf(policies()).setActiveAdmin(admin);
        File dir = AppFixture.app().getExternalFilesDir(null);
        // (remove_owner's clearDeviceOwnerApp is not recorded by Robolectric's policy manager: it only runs)
        for (String marker : new String[]{"remove_kiosk", "remove_owner", "remove_admin"}) {
            // createNewFile returns true only when it made the file, so each marker is known to be
            // new in the external files dir.
            assertTrue(new File(dir, marker).createNewFile());
        }

        BootActivity boot = AppFixture.launch(BootActivity.class, new Intent(AppFixture.app(), BootActivity.class));

        // With remove_kiosk present, BootActivity does not enter lock task.
        assertFalse(shadowOf(boot).isLockTask());
        assertFalse(policies().isAdminActive(admin));
        // After removing kiosk and admin, start-up still goes on to loading.
        assertEquals(LoadingActivity.class.getName(), AppFixture.nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sevenTapsOnTheBarAskTheExitPasswordWhichUnlocksTheTask() {
        // A wrong password first: a toast, and the task stays locked.
        HomeActivity home = lockedHomeAfterSevenTaps();
        enterExitPassword(home, "1234");
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(home).isLockTask());

        // With no override, 3838 is the password that unlocks; unlocking also clears the status
        // bar mask to 0.
        enterExitPassword(home, "3838");
        assertFalse(shadowOf(home).isLockTask());
        assertEquals(0, ((ShadowStatusBarManager) Shadow.extract(AppFixture.app().getSystemService(Context.STATUS_BAR_SERVICE)))
                .getDisableFlags());
    }

    @Test
    public void theExitPasswordIsASetting() {
        // Set before the helper starts the app, so the dialog checks against 2468 and 3838 is no
        // longer the password.
        ResourceOverrides.set(R.string.visio_exit_password, "2468");
        HomeActivity home = lockedHomeAfterSevenTaps();
        enterExitPassword(home, "2468");
        assertFalse(shadowOf(home).isLockTask());
    }

    @Test
    public void theSpeakerToggleTurnsTheSpeakerOffAgain() {
        // The app starts with the speaker forced on, so the first toggle turns it off (normal
        // mode) and the second turns it back on (call mode).
        AudioManager audio = (AudioManager) AppFixture.app().getSystemService(Context.AUDIO_SERVICE);
        AppFixture.app().toggleForceSpeaker();
        assertFalse(AppFixture.app().isForceSpeakerEnabled());
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        AppFixture.app().toggleForceSpeaker();
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
    }

    /**
     * Starts the app with the English content, opens Home and locks its task directly, then taps
     * the action bar seven times.
     */
    private static HomeActivity lockedHomeAfterSevenTaps() {
        AppFixture.start(SERVER, "en");
        HomeActivity home = AppFixture.launch(HomeActivity.class, new Intent(AppFixture.app(), HomeActivity.class));
        home.startLockTask();
        View bar = home.getSupportActionBar().getCustomView();
        for (int i = 0; i < 7; i++) {
            // Each tap is a single ACTION_DOWN at (1, 1) with zero times; seven of them arm the
            // home icon for the password dialog.
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        }
        return home;
    }

    private static void enterExitPassword(HomeActivity home, String text) {
        // After the seven taps, a click on the home icon opens the password dialog.
        home.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_custom_view_home_icon).performClick();
        // The dialog's view is its EditText, which takes the typed password.
        AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(password).getView()).setText(text);
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets work posted by the OK button, such as the toast or the unlock, run before the
        // caller asserts.
        Loopers.runFor(50);
    }

    /**
     * Robolectric's policy manager, read through shadowOf to set or check the active admin.
     */
    private static DevicePolicyManager policies() {
        return (DevicePolicyManager) AppFixture.app().getSystemService(Context.DEVICE_POLICY_SERVICE);
    }
}
