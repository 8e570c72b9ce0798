package com.evvitro.francesco.promemoria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * BroadcastReceiver that restarts the alarms after boot, after an app update
 * and when the exact alarm permission changes.
 */

public class BroadcastReceiverOnBootComplete extends BroadcastReceiver {

    public SharedPreferences prefs;

    /**
     * All three actions lead to the same rescheduling, since alarms are lost on reboot or update,
     * or may need resetting when the exact-alarm permission changes.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if ("android.intent.action.BOOT_COMPLETED".equalsIgnoreCase(intent.getAction())) {
            // Set the alarm here.
            new RestartAlarm(context);
        }
        if ("android.intent.action.MY_PACKAGE_REPLACED".equalsIgnoreCase(intent.getAction())) {
            // Set the alarm here.
            new RestartAlarm(context);
            // After an app update the launcher badge is set to 1.
            ShortcutBadger.applyCount(context, 1);
        }
        if ("android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED".equalsIgnoreCase(intent.getAction())) {
            // Set the alarm here.
            new RestartAlarm(context);
        }
    }

}
