/*
 * Scans QR codes with the back camera and opens the tour stop that a code points to. The reader is
 * built inside the inflated layout when the view is created or when camera permission is granted.
 * On resume, refresh asks for permission or restarts the camera, and onPause and onStop stop it.
 * Each decoded text goes to onQRCodeRead, which either reads tour and stop identifiers from JSON
 * or matches a keycode URL parameter against the current tour's stops. The openingPoi and
 * showInvalidQrCodeDialog flags stop repeated scans from opening a stop twice or stacking error
 * popups until the next refresh.
 */
package com.aldenor.orpheodroidui.menu.fragments.qrcode;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.client.android.camera.CameraManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.Popup;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.IMenuActionBar;
import com.aldenor.orpheodroidui.menu.MenuFragment;
import com.aldenor.orpheodroidui.navigation.OrpheoActionBar;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class StopQRCodeFragment extends MenuFragment implements IMenuActionBar, QRCodeReaderView.OnQRCodeReadListener {

    private QRCodeReaderView qrCodeReaderView;
    private LinearLayout qrcodeLayout;
    /**
     * Request code sent with the camera permission request in refresh and matched again in
     * onRequestPermissionsResult.
     */
    private final int MY_PERMISSIONS_REQUEST_CAMERA = 1245;
    /**
     * Set once an invalid-code popup is shown; the popup's callbacks leave it set, so later
     * invalid scans stay silent until refresh clears it.
     */
    protected boolean showInvalidQrCodeDialog = false;

    public StopQRCodeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false: the fragment returns this layout and the container attaches it.
        qrcodeLayout = (LinearLayout) inflater.inflate(R.layout.qrcode_layout, container, false);
        updateActionBar();
        // Without camera permission this returns at once; the reader is then built after the
        // permission result or in refresh.
        initQrCodeReaderView();
        return qrcodeLayout;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // An empty result array means the request was interrupted, and nothing is built
                // then.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initQrCodeReaderView();
                    if (qrCodeReaderView != null) {
                        // The camera is started here because refresh has already run without
                        // permission and started nothing.
                        qrCodeReaderView.startCamera();
                    }
                }
            }
        }
    }

    @Override
    public void updateActionBar() {
        // Only the fragment currently shown writes to the shared action bar.
        if (menuActivityCallback != null && menuActivityCallback.isCurrentFragment(this)) {
            OrpheoActionBar orpheoActionBar = menuActivityCallback.getOrpheoActionBar();
            TextView title = orpheoActionBar.getTitleTextView();
            if(mStop!=null && mStop.getTitle()!=null) {
                // With keycode "12" and title "Hall" the title reads "12 - Hall".
                if(displayKeycodeBeforeTitle && keycode!=null)
                    title.setText(keycode + " - " + mStop.getTitle());
                else
                    title.setText(mStop.getTitle());
            }

            //Set back button
            if(!getActivity().isTaskRoot()) {
                // The back button is shown only when this activity is not the root of its task, so
                // finishing it returns to an earlier activity.
                orpheoActionBar.displayBack(true);
                orpheoActionBar.setOnClickBackListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().finish();
                    }
                });
            }
            else {
                orpheoActionBar.displayBack(false);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e("DEBUG", "QR onStop");
        clear();
    }

    @Override
    public void onResume(){
        super.onResume();
        Log.e("DEBUG", "QR onResume");
        // The camera is restarted only when this is the current fragment.
        if(menuActivityCallback!=null && menuActivityCallback.isCurrentFragment(this))
            refresh();

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        mFirebaseAnalytics.setCurrentScreen(getActivity(), getResources().getString(R.string.analytics_screen_qrcode), getResources().getString(R.string.analytics_screen_qrcode));
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("DEBUG", "QR onPause");
        if (qrCodeReaderView != null) {
            Log.e("DEBUG", "stopCamera");
            qrCodeReaderView.stopCamera();
        }
    }

    private void initQrCodeReaderView() {
        if (!hasCameraPermission())
            return;

        // firstLaunch is true only the first time a reader is built for this fragment instance, so
        // the intro animation plays once.
        boolean firstLaunch = false;
        if (qrCodeReaderView == null)
            firstLaunch = true;

        // With attachToRoot true, inflate returns qrcodeLayout itself, so the lookups below search
        // the whole layout.
        View headerView = getLayoutInflater().inflate(R.layout.qrcode_view, qrcodeLayout, true);
        qrCodeReaderView = (QRCodeReaderView) headerView.findViewById(R.id.qrcode_qrdecoderview);
        ImageView qrcodeAnimation = (ImageView) headerView.findViewById(R.id.qrcode_qrcode_animation);

        // Scales from 3x down to 0 about the image centre. The first run plus 7 reversed repeats
        // gives 8 passes of 333 ms, about 2.7 s, alternating shrink and grow.
        ScaleAnimation animation = new ScaleAnimation(3.0f, 0.0f, 3.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(333);
        animation.setRepeatCount(7);
        animation.setRepeatMode(Animation.REVERSE);
        if (firstLaunch)
            qrcodeAnimation.startAnimation(animation);

        qrCodeReaderView.setOnQRCodeReadListener(this);
        qrCodeReaderView.setQRDecodingEnabled(true);
        // Autofocus is retriggered every 2000 ms.
        qrCodeReaderView.setAutofocusInterval(2000L);
        qrCodeReaderView.setBackCamera();
    }

    private void showInvalidQrCodeDialog() {
        if (showInvalidQrCodeDialog) // don't show dialog if it is already shown
            return;
        // The flag is set before the popup is built, so a scan arriving meanwhile is ignored.
        showInvalidQrCodeDialog = true;

        String title = TranslationManager.getInstance().getTranslationForDefaultLocale(getActivity(), "stop_qrcode_invalid_title");
        String message = TranslationManager.getInstance().getTranslationForDefaultLocale(getActivity(), "stop_qrcode_invalid_message");

        Popup popup = new Popup(getActivity());
        // Only an OK button is shown; both callbacks are empty, so closing the popup does not
        // reset the flag.
        popup.hideCancelButton();
        popup.show(title, message, new Popup.IPopupButtonListener() {
            @Override
            public void onOk() {

            }

            @Override
            public void onCancel() {

            }
        });
    }

    @Override
    public void refresh() {
        // Clearing both flags lets the next scan open a stop or raise a new error popup.
        openingPoi = false;
        showInvalidQrCodeDialog = false;
        Log.d("DEBUG", "refresh QRCODE fragment");
        updateActionBar();
        if (hasCameraPermission()) {
            // Permission granted outside the app (system settings): the reader is built now.
            if (qrCodeReaderView == null)
                initQrCodeReaderView();
            if (qrCodeReaderView != null) {
                // The preview callback is registered again before the camera restarts; see
                // resetPreViewCallback.
                resetPreViewCallback(qrCodeReaderView);
                Log.d("DEBUG", "startCamera");
                qrCodeReaderView.startCamera();
            }
        } else {
            // The answer arrives in onRequestPermissionsResult with this request code.
            requestPermissions(new String[]{Manifest.permission.CAMERA},
                    MY_PERMISSIONS_REQUEST_CAMERA);
        }
    }

    @Override
    public void clear() {
        // Nothing to stop before a reader has been built.
        if(qrCodeReaderView==null)
            return;
        qrCodeReaderView.stopCamera();
    }

    /**
     * Becomes true only when openStop reports success, and is reset only by refresh.
     */
    boolean openingPoi=false;
    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        Log.d("DEBUG", "onQRCodeRead content " + text);
        // A cheap substring test picks the JSON branch. For example,
        // {"tourUUID":"a","stopUUID":"b"} opens stop b of tour a. Text that contains both words
        // but is not JSON falls into the catch and shows the error popup. Text that fits neither
        // branch also shows the popup.
        if (text.contains("tourUUID") && text.contains("stopUUID")) {
            try {
                JSONObject qrCodeJson = new JSONObject(text);
                if (qrCodeJson.has("tourUUID") && qrCodeJson.has("stopUUID")) {
                    String tourUuid = qrCodeJson.getString("tourUUID");
                    String stopUuid = qrCodeJson.getString("stopUUID");
                    // Later scans are ignored once a stop is being opened.
                    if (!openingPoi) {
                        if(menuActivityCallback.openStop(tourUuid, stopUuid))
                            openingPoi =true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                showInvalidQrCodeDialog();
            }
        }
        else if(text.contains("http") && text.contains("keycode")){ //QR code contain url
            //Try to open the poi with a keycode

            if(mTour==null || mTour.getStopList()==null)
                return;
            // Without a current tour or stop list, the scan is dropped with no popup.
            try {
                //<domain>/stop?keycode=32324
                Uri uri = Uri.parse(text);
                // A missing parameter shows the popup. A non-numeric value makes parseInt throw,
                // and the outer catch shows the popup too.
                String keycodeQRCodeStr = uri.getQueryParameter("keycode");
                if(keycodeQRCodeStr==null) {
                    showInvalidQrCodeDialog();
                    return;
                }
                int keycodeQRCode = Integer.parseInt(uri.getQueryParameter("keycode"));

                //Find the stop with the keycode scanned
                for(Stop stop : mTour.getStopList()) {
                    // keycode_qrcode takes precedence over keycode when a stop has both.
                    String keycodeStr = TourMLManager.getInstance().getProperty(stop, "keycode_qrcode");
                    if(keycodeStr==null)
                        keycodeStr = TourMLManager.getInstance().getProperty(stop, "keycode");

                    //Start the poi
                    try {
                        // Stops with neither property are skipped. A stop keycode that does not
                        // parse is logged by the inner catch and skipped, with no popup.
                        int keycodeInt = -1;
                        if(keycodeStr!=null)
                            keycodeInt = Integer.parseInt(keycodeStr);
                        else
                            continue;

                        //If the stop found open the poi
                        if(keycodeQRCode==keycodeInt && !openingPoi) {
                            // The loop keeps running after a match, but openingPoi blocks further
                            // opens. If no stop matches, nothing happens and no popup is shown.
                            if(menuActivityCallback.openStop(mTour, stop)) {
                                openingPoi = true;
                                // A select-poi analytics event records the tour language, the
                                // stop's analytics title, and the QR screen as its source.
                                Bundle bundle = new Bundle();

                                bundle.putString(getResources().getString(R.string.analytics_parameter_tour_locale), mTour.getLang());
                                bundle.putString(getResources().getString(R.string.analytics_parameter_poi_title), stop.getGATitle());

                                bundle.putString(getResources().getString(R.string.analytics_parameter_poi_opened_from), getResources().getString(R.string.analytics_screen_qrcode));
                                FirebaseAnalytics.getInstance(getActivity()).logEvent(getResources().getString(R.string.analytics_event_select_poi), bundle);
                            }
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();;
                    }
                }
            }catch(Exception e) {
                e.printStackTrace();;
                showInvalidQrCodeDialog();
            }
        }
        else
            showInvalidQrCodeDialog();
    }

    /**
     * Uses reflection to read the reader's private mCameraManager field and register the reader
     * again as that manager's preview callback. If the field cannot be found or read, the error is
     * logged and the camera starts without the reset.
     */
    private void resetPreViewCallback(QRCodeReaderView qrCodeReaderView) {
        final String mCameraManagerStr = "mCameraManager";
        try {
            Field mCameraManagerF = QRCodeReaderView.class.getDeclaredField(mCameraManagerStr);
            mCameraManagerF.setAccessible(true);
            CameraManager mCameraManager = (CameraManager) mCameraManagerF.get(qrCodeReaderView);
            //set the preview callback again on the reader's private camera manager
            mCameraManager.setPreviewCallback(qrCodeReaderView);
        } catch (NoSuchFieldException | IllegalAccessException | SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Check if the app has permission to use the camera
     *
     * @return true if the camera permission is granted
     */
    private boolean hasCameraPermission() {
        // Uses getContext, so the fragment must be attached when this is called.
        int permission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
        return permission == PackageManager.PERMISSION_GRANTED;
    }
}
