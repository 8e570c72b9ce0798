/*
 * Logs presses of the volume keys carried as a KeyEvent extra in the received broadcast and
 * ignores every other key.
 */
package com.evvitro.francesco.promemoria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import java.util.Objects;

public class MediaButtonIntent extends BroadcastReceiver {

    public MediaButtonIntent() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if(Objects.equals(intent.getAction(), "android.media.VOLUME_CHANGED_ACTION")) {

        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Broadcasts without a KeyEvent extra stop here.
        if (event == null) {
            return;
        }
        // The event's action is not checked, so a press delivering both a down and an up event is
        // logged twice.
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            Log.e("qwe","BUTTON DOWN PRESSED!");
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP ) {
            Log.e("qwe","BUTTON UP PRESSED!");
        }
    }
}
