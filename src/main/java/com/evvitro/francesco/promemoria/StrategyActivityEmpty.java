/*
 * Shows the activity_strategy_empty layout, starts ForegroundService with the startforeground
 * action and closes itself after three seconds.
 */
package com.evvitro.francesco.promemoria;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class StrategyActivityEmpty extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_strategy_empty);
        Intent backgroundIntent  = new Intent(StrategyActivityEmpty.this, ForegroundService.class);
        backgroundIntent.setAction("com.truiton.foregroundservice.action.startforeground");
        // Plain startService is used at every API level, which the platform allows because this
        // activity is in the foreground when it calls.
        startService(backgroundIntent);
        // Finishes 3 seconds later without blocking the main thread, so the layout is drawn.
        new Handler(Looper.getMainLooper()).postDelayed(this::finish, 3000);
    }
}
