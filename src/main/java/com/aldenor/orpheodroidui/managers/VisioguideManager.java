/*
 * Tells whether the device runs as a visioguide, which is true when either the `neo` or the
 * `touch1` boolean resource is set.
 */
package com.aldenor.orpheodroidui.managers;

import android.content.Context;

import com.aldenor.orpheodroidui.R;

public class VisioguideManager {


    public static boolean isVisioguide(Context context) {
        boolean neo = context.getResources().getBoolean(R.bool.neo);
        boolean touch1 = context.getResources().getBoolean(R.bool.touch1);
        return neo || touch1;
    }



}
