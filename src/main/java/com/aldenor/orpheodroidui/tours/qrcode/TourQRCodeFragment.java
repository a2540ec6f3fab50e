/*
 * Turns the stop scanner into a tour unlocker. A scanned text is compared with the "tour_qrcode"
 * property of each tour reference in the current application, and only references in the app's
 * current language can match. A match stores tour id to code in TourQRCodeActivity's preferences
 * file. The fragment then opens TourActivity with the tour marked unlocked and finishes the host.
 * If the host passed an expected code, success instead depends on the scan equaling that code.
 * Every failure goes through one OK-only popup, gated by the inherited showInvalidQrCodeDialog
 * flag.
 */
package com.aldenor.orpheodroidui.tours.qrcode;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.Popup;
import com.aldenor.orpheodroidui.menu.fragments.qrcode.StopQRCodeFragment;
import com.aldenor.orpheodroidui.tours.TourActivity;

public class TourQRCodeFragment extends StopQRCodeFragment {

    /**
     * Id of the tour matched by the latest scan, or null when nothing matched.
     */
    String tourId;

    @Override
    public void updateActionBar() {
        menuActivityCallback.getOrpheoActionBar().displayBack(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        // Reset on every scan so that an earlier match cannot carry over into this one.
        tourId = null;
        if(text != null && text.length() > 0) {
            Application app = TourMLManager.getInstance().getCurrentApplication();
            if(app.getTourRefList() != null) {
                for(TourRef tourRef : app.getTourRefList()) {
                    // Tour references without the property yield null and are skipped by the check
                    // below.
                    String qrcode = TourMLManager.getInstance().getProperty(tourRef, "tour_qrcode");
                    // Code and language must both match, so one code shared by several language
                    // variants resolves to the variant for the app's current language; the first
                    // match wins because of the break.
                    if (qrcode != null &&
                            qrcode.equals(text) &&
                            tourRef.getLang().equals(((OrpheoApplication)getActivity().getApplicationContext()).getLanguage().getLang())) {

                        tourId = tourRef.getId();
                        // Stored before the expected-code check below, so a matching tour is
                        // recorded whichever branch follows.
                        getActivity().getSharedPreferences(TourQRCodeActivity.SHARED_PREF_FILE_TOUR_QRCODE, Context.MODE_PRIVATE)
                            .edit()
                            .putString(tourId, qrcode)
                            .apply();

                        break;
                    }
                }
            }

            // When an expected code was passed in, the scan must equal it. Without one, a scan
            // that matched a tour proceeds, and any other shows the invalid-code popup.
            if(getArguments() != null && getArguments().containsKey("tour_qrcode")) {
                String qrCodeUnlock = getArguments().getString("tour_qrcode");
                // Example: the argument is "ABC" and the scan is "ABC", so TourActivity opens. Its
                // tourRefId is the matched id, or null if no tour in the current language carries
                // "ABC".
                if(qrCodeUnlock != null && qrCodeUnlock.equals(text)) {
                    clear();
                    Intent intent = new Intent(getContext(), TourActivity.class);
                    intent.putExtra("tourRefId", tourId);
                    intent.putExtra("tourUnlocked", true);
                    startActivity(intent);
                    // Finishing the host removes the scanner from the back stack, so going back
                    // from the tour does not reopen it.
                    getActivity().finish();
                } else {
                    showInvalidQrCodeDialog(TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "stop_qrcode_invalid_title"),
                            TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "tour_state_qrcode_locked_not_corresponding"));
                }
            } else if (tourId != null) {
                clear();
                Intent intent = new Intent(getContext(), TourActivity.class);
                intent.putExtra("tourRefId", tourId);
                intent.putExtra("tourUnlocked", true);
                startActivity(intent);
                getActivity().finish();
            } else {
                showInvalidQrCodeDialog(TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "stop_qrcode_invalid_title"),
                        TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "stop_qrcode_invalid_message"));
            }
        } else {
            // Reached for a null or empty scan result.
            showInvalidQrCodeDialog(TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "stop_qrcode_invalid_title"),
                    TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "stop_qrcode_invalid_message"));
        }
    }

    private void showInvalidQrCodeDialog(String title, String message) {
        // This class only ever sets the flag to true, so after one popup further invalid scans
        // show nothing unless the parent class resets it.
        if(!showInvalidQrCodeDialog) {
            showInvalidQrCodeDialog = true;
            Popup popup = new Popup(getContext());
            // With the cancel button hidden and both listeners empty, dismissing the popup has no
            // other effect.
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
    }
}
