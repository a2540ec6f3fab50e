package com.aldenor.orpheodroidui.stop.keyboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;

/**
 * Keypad stop (view "Poi KEYBOARD", through R.array.custom_stop_view_names): the keypad fragment
 * over the whole tour; a typed keycode opens its stop.
 */
public class StopKeyboardActivity extends StopActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stop_poi_keyboard);

        FrameLayout frame = (FrameLayout) findViewById(R.id.stop_poi_keyboard_frame_layout);

        // A recreated activity gets its retained fragment back from the saved state
        if (savedInstanceState != null) {
            return;
        }

        // Add the keyboard fragment
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The fragment class name comes from a string resource, so the keyboard implementation is
        // chosen through resources.
        Fragment fragment = Fragment.instantiate(this, getResources()
                .getString(R.string.fragment_keyboard));
        // The retained fragment keeps its instance across activity recreation.
        fragment.setRetainInstance(true);
        ft.add(frame.getId(), fragment, "StopKeyboardFragment_" + fragment.getTag());
        ft.commit();
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }
}
