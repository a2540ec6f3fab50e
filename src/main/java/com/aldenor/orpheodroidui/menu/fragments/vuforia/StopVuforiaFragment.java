package com.aldenor.orpheodroidui.menu.fragments.vuforia;

/*
 * STAND-IN. The original tab of type "vuforia" ran the Vuforia image-recognition camera, whose SDK
 * is not available to this build. This fragment only tells the user so, and otherwise behaves like
 * the other tab fragments (title and back button in the action bar).
 */

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidui.menu.IMenuActionBar;
import com.aldenor.orpheodroidui.menu.MenuFragment;
import com.aldenor.orpheodroidui.navigation.OrpheoActionBar;

/**
 * Stand-in for the image-recognition tab: shows the translation "stop_vuforia_unavailable".
 */
public class StopVuforiaFragment extends MenuFragment implements IMenuActionBar {

    public StopVuforiaFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        TextView messageView = new TextView(getActivity());
        messageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        messageView.setGravity(Gravity.CENTER);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        messageView.setPadding(padding, padding, padding, padding);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        messageView.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(getActivity(), "stop_vuforia_unavailable"));

        updateActionBar();

        return messageView;
    }

    @Override
    public void updateActionBar() {
        if (menuActivityCallback != null && menuActivityCallback.isCurrentFragment(this)) {
            OrpheoActionBar actionBar = menuActivityCallback.getOrpheoActionBar();
            TextView title = actionBar.getTitleTextView();
            if (mStop != null && mStop.getTitle() != null) {
                if (displayKeycodeBeforeTitle && keycode != null)
                    title.setText(keycode + " - " + mStop.getTitle());
                else
                    title.setText(mStop.getTitle());
            }

            // Back finishes the activity when another one sits below it
            if (!getActivity().isTaskRoot()) {
                actionBar.displayBack(true);
                actionBar.setOnClickBackListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().finish();
                    }
                });
            } else {
                actionBar.displayBack(false);
            }
        }
    }

    /**
     * Nothing to restart: only the action bar is redrawn.
     */
    @Override
    public void refresh() {
        updateActionBar();
    }

    /**
     * Nothing to release: there is no camera.
     */
    @Override
    public void clear() {

    }
}
