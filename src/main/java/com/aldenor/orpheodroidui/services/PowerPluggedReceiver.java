/*
 * Tracks charger state on visioguide devices and relaunches BootActivity when power is connected.
 * On connect it records plugged power as true in OrpheoApplication, then 333 ms later starts
 * BootActivity with LOCK_SCREEN set, replacing the existing task. On disconnect it only records
 * false. Other devices and other actions only produce the log line.
 */
package com.aldenor.orpheodroidui.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.aldenor.orpheodroidui.BootActivity;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.managers.VisioguideManager;

public class PowerPluggedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {

        Log.e("DEBUG", "onReceive PowerPluggedReceiver " + intent.getAction());

        if("android.intent.action.ACTION_POWER_CONNECTED".equals(intent.getAction())) {
            if(VisioguideManager.isVisioguide(context)) {

                ((OrpheoApplication) context.getApplicationContext()).setPluggedPower(true);

                // Handler() binds to the current thread's looper, which for a receiver is the main
                // thread, so the delayed launch runs there after onReceive has returned.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        Log.e("DEBUG", "run postDelayed start SiteConfLoadingActivity");
                        Intent bootIntent = new Intent(context, BootActivity.class);
                        // CLEAR_TASK together with NEW_TASK discards the task BootActivity would
                        // join, so the launch starts from a fresh BootActivity.
                        bootIntent.setFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK
                        );
                        bootIntent.putExtra("LOCK_SCREEN", true);
                        context.startActivity(bootIntent);
                    }
                }, 333);
            }
        }

        if("android.intent.action.ACTION_POWER_DISCONNECTED".equals(intent.getAction())) {
            if(VisioguideManager.isVisioguide(context)) {
                ((OrpheoApplication) context.getApplicationContext()).setPluggedPower(false);
            }
        }

    }
}
