/*
 * Starts BootActivity in a new task when the device reports boot completed, but only if
 * VisioguideManager.isVisioguide is true; other actions are only logged.
 */
package com.aldenor.orpheodroidui.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.aldenor.orpheodroidui.BootActivity;
import com.aldenor.orpheodroidui.managers.VisioguideManager;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.e("DEBUG", "onReceive BootCompletedReceiver " + intent.getAction());

        if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

            if(VisioguideManager.isVisioguide(context)) {
                Intent bootIntent = new Intent(context, BootActivity.class);
                // NEW_TASK is needed because the receiver's context is not an activity.
                bootIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(bootIntent);
            }
        }

    }
}
