/*
 * Launch screen that sets up the device, then either moves on to content loading or scans a
 * configuration QR code. Each onResume applies kiosk mode, device-owner and device-admin state,
 * driven by resource flags and marker files in the app's external files directory, and then calls
 * loadData. If an application id and a server URI are already stored, it starts the loading
 * activity. Otherwise it asks for camera permission and scans a QR code whose JSON stores the ids
 * and a server URI before moving on. Brightness is optionally set from a resource value once the
 * settings permission is granted.
 */
package com.aldenor.orpheodroidui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidui.admin.DeviceAdmin;
import com.aldenor.orpheodroidui.loading.FullLoadingActivity;
import com.aldenor.orpheodroidui.loading.LoadingActivity;
import com.aldenor.orpheodroidui.managers.VisioguideManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class BootActivity extends Activity implements QRCodeReaderView.OnQRCodeReadListener {

    //QRCodeReaderView
    private QRCodeReaderView qrCodeReaderView;

    /**
     * Request codes that route onRequestPermissionsResult to the matching follow-up: camera leads
     * to startScan, and write settings leads to setBrightness.
     */
    private final int MY_PERMISSIONS_REQUEST_CAMERA = 684;
    private final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 685;

    private LinearLayout qrcodeLayout;

    private IDataPersistence dataPersistence;

    private DevicePolicyManager devicePolicyManager;

    /**
     * Set from the FORCE_SHOW_QRCODE intent extra; when true, loadData shows the scanner even if a
     * configuration is already stored.
     */
    private boolean displayQRCode;

    private ComponentName demoDeviceAdmin;

    /**
     * Request code that ties the device-admin activation result back to onActivityResult.
     */
    private static final int ACTIVATION_REQUEST_ADMIN = 47;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrcode_layout);
        qrcodeLayout = (LinearLayout) findViewById(R.id.qrcode_layout);
        // A value of -1 turns the brightness feature off, and permission is requested only when it
        // is set.
        int brightness = getResources().getInteger(R.integer.visio_brigthness);
        if( brightness != -1 ) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_SETTINGS},
                        MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
            } else
                setBrightness();
        }
        if (getIntent() != null) {
            // Defaults to false when the extra is absent, so the stored configuration is used.
            displayQRCode = getIntent().getBooleanExtra("FORCE_SHOW_QRCODE", false);
        }
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        demoDeviceAdmin = DeviceAdmin.getComponentName(this);
    }

    private void setBrightness() {
        int luminosity = getResources().getInteger(R.integer.visio_brigthness);
        // Applies only on visioguide devices and only for values from 1 to 100.
        if (VisioguideManager.isVisioguide(this) && luminosity > 0 && luminosity <= 100) {
            Log.v("BootActivity", "luminos " + luminosity);
            float luminosityF = ((float) luminosity / 100);
            // Converts the percentage to the 0–255 system scale with integer division. For
            // example, 50 becomes 12750/100 = 127, and the window value is 0.5f.
            int luminosity255 = (luminosity * 255) / 100;

            System.out.println("luminosity255 " + luminosity255);
            System.out.println("luminosity " + luminosityF);
            try {
                // Sets the system-wide brightness, then the window override below so the change
                // shows on this screen at once.
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, luminosity255);

                WindowManager.LayoutParams layoutpars = getWindow().getAttributes();

                // Set the brightness of this window
                layoutpars.screenBrightness = luminosityF;
                // Apply attribute changes to this window
                getWindow().setAttributes(layoutpars);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.e("DEBUG", "onRequestPermissionsResult requestCode : " + requestCode);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("DEBUG", "PERMISSION_GRANTED");
                    startScan();
                } else {
                    Log.e("DEBUG", "!PERMISSION_GRANTED");
                }

                return;
            }
            case MY_PERMISSIONS_REQUEST_WRITE_SETTINGS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("DEBUG", "PERMISSION_GRANTED");
                    setBrightness();
                } else {
                    Log.e("DEBUG", "!PERMISSION_GRANTED");
                }

                return;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera whenever the activity leaves the foreground; onResume runs the setup
        // chain again, which can start the scan again.
        stopScan();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("DEBUG", "onResume BootActivity");
        // Runs on every resume, so returning from the admin activation screen or a permission
        // dialog repeats the whole check.
        checkAdminOwnerAndLoadData();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On visioguide devices with the power-button flag set, losing focus broadcasts
        // ACTION_CLOSE_SYSTEM_DIALOGS, so dialogs that take focus, such as the power menu, are
        // closed.
        if (VisioguideManager.isVisioguide(this))
            if (this.getResources().getBoolean(R.bool.visio_disable_power_button))
                if (!hasFocus)
                    sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void checkAdminOwnerAndLoadData() {
        boolean admin = getResources().getBoolean(R.bool.visio_admin);
        // The three marker files are checked only for existence; their contents are never read.
        boolean removeAdmin = new File(this.getExternalFilesDir(null) + "/" + "remove_admin").exists();
        boolean removeOwner = new File(this.getExternalFilesDir(null) + "/" + "remove_owner").exists();
        boolean removeKiosk = new File(this.getExternalFilesDir(null) + "/" + "remove_kiosk").exists();

        if (VisioguideManager.isVisioguide(this) && !this.getResources().getBoolean(R.bool.visio_disable_kiosk)) {
            // Lock-task (kiosk) mode is entered unless the remove_kiosk file exists, in which case
            // it is left, with any exception from stopLockTask only logged.
            if (!removeKiosk)
                startLockTask();
            else {
                try {
                    stopLockTask();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            if (removeOwner) {
                // remove_owner drops device-owner status for this package and leaves lock-task
                // mode.
                devicePolicyManager.clearDeviceOwnerApp(getPackageName());
                try {
                    stopLockTask();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        // When admin is not wanted, or remove_admin exists, an active admin is first taken out of
        // lock-task and then removed, and data loads in every case.
        if (!admin || removeAdmin) {
            if (devicePolicyManager.isAdminActive(demoDeviceAdmin)) {
                try {
                    stopLockTask();
                } catch (Exception e){
                    e.printStackTrace();
                }
                devicePolicyManager.removeActiveAdmin(demoDeviceAdmin);
            }
            loadData();
        }
        else {
            // When admin is wanted but not yet active, loading waits for the activation screen,
            // and onActivityResult resumes the chain.
            if (!devicePolicyManager.isAdminActive(demoDeviceAdmin))
                activatePolicyAdministration();
            else
                loadData();
        }
    }

    private void loadData() {
        // Creates the persistence object here, so onQRCodeRead can only use it after loadData has
        // run; the scanner is started only from this path.
        dataPersistence = new DataFilesPersistence(this);
        String applicationID = dataPersistence.getApplicationId();
        String[] serverURIs = dataPersistence.getServerURIs();
        // Only the first stored server URI decides whether the device is already configured.
        String serverURI = serverURIs.length > 0 ? serverURIs[0] : null;

        Log.e("DEBUG", "applicationID " + applicationID);
        Log.e("DEBUG", "serverURI " + serverURI);

        if (applicationID != null && serverURI != null && !displayQRCode) {
            // A non-empty version_id resource overrides any stored version id before content
            // loading starts.
            if (getResources().getString(R.string.version_id) != null && getResources().getString(R.string.version_id).length() > 0) {
                dataPersistence.saveVersionID(getResources().getString(R.string.version_id));
            }
            Log.e("", "startNextActivity");
            startNextActivity();
        } else {
            Log.e("DEBUG", "ask camera permissions");
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_CAMERA);
            } else {
                startScan();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("DEBUG", "requestCode " + requestCode);
        Log.d("DEBUG", "resultCode " + resultCode);
        switch (requestCode) {
            case ACTIVATION_REQUEST_ADMIN:
                // On success the check runs again; the admin is now active, so it falls through to
                // loadData. A refusal closes the activity.
                if (resultCode == RESULT_OK) {
                    Log.d("DEBUG", "Administration enabled!");
                    checkAdminOwnerAndLoadData();
                } else {
                    Log.d("DEBUG", "Administration enable FAILED!");
                    finish();
                }
                return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void activatePolicyAdministration() {
        // Opens the system screen that asks the user to grant device-admin rights to this app's
        // receiver.
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, demoDeviceAdmin);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Admin right permission");
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME, getPackageName());
        startActivityForResult(intent, ACTIVATION_REQUEST_ADMIN);
    }

    private void startNextActivity() {
        Intent loadingIntent;
        Log.d("DEBUG", "startNextActivity");

        // The full_download_content flag chooses between FullLoadingActivity and LoadingActivity;
        // the flags and intent are otherwise the same.
        if (getResources().getBoolean(R.bool.full_download_content)) {
            loadingIntent = new Intent(BootActivity.this, FullLoadingActivity.class);
            loadingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loadingIntent);
            // Finishing keeps the boot screen out of the back stack.
            finish();
        } else {
            loadingIntent = new Intent(BootActivity.this, LoadingActivity.class);
            loadingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loadingIntent);
            finish();
        }
    }

    /**
     * ---------------------------
     * QRCodeReader Start
     * ----------------------------
     */

    private void startScan() {
        // first time, create and initialize
        if (qrCodeReaderView == null) {
            //Layout Inflation
            View view = getLayoutInflater().inflate(R.layout.qrcode_view, qrcodeLayout, true);
            //Bind QRCodeReaderView
            qrCodeReaderView = (QRCodeReaderView) view.findViewById(R.id.qrcode_qrdecoderview);
            //On QRCode Read Listener
            qrCodeReaderView.setOnQRCodeReadListener(this);
            //Enable QRCode Decoding
            qrCodeReaderView.setQRDecodingEnabled(true);

            // The view is inflated and configured only on the first call; later calls only restart
            // the camera.
            qrCodeReaderView.setAutofocusInterval(2000L);                    // Set auto focus every 2s
            qrCodeReaderView.setBackCamera();
        }
        // start CAMERA
        qrCodeReaderView.startCamera();
    }

    /**
     * A no-op when the scanner was never created, as happens when setup went straight to content
     * loading.
     */
    private void stopScan() {
        //releasing camera
        if (qrCodeReaderView != null)
            qrCodeReaderView.stopCamera();
    }

    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        // Any subset of the three keys may be present; only keys in the code are stored, and the
        // app then moves on even if none matched.
        if (text != null) {
            Log.e("DEBUG", "contents = " + text);
            try {
                JSONObject jsonObject = new JSONObject(text);
                if (jsonObject.has("publicationUUID")) {
                    String publicationUUID = jsonObject.getString("publicationUUID");
                    dataPersistence.saveVersionID(publicationUUID);
                }
                if (jsonObject.has("projectUUID")) {
                    String projectUUID = jsonObject.getString("projectUUID");
                    dataPersistence.saveApplicationID(projectUUID);
                }
                if (jsonObject.has("serverURI")) {
                    String newServerURI = jsonObject.getString("serverURI");
                    String[] serverURIs = dataPersistence.getServerURIs();
                    // Builds a copy that is one element longer, so the known URIs are kept. For
                    // example, ["a"] plus "b" is saved as ["a","b"].
                    String[] newServerURIs = new String[serverURIs.length + 1];
                    // keep the known server URIs and append the new one
                    System.arraycopy(serverURIs, 0, newServerURIs, 0, serverURIs.length);
                    newServerURIs[serverURIs.length] = newServerURI;
                    dataPersistence.saveServerURIs(newServerURIs);
                }
            } catch (JSONException e) {
                // not a configuration code: the scan goes on
                e.printStackTrace();
                // Text that is not JSON leaves the activity on the scanner with the camera still
                // running, so a later scan can succeed.
                return;
            }
            startNextActivity();
        }
    }
}
