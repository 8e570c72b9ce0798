package com.evvitro.francesco.promemoria;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

/**
 * Starts the notification service, then closes after a 3-second pause.
 */
public class StrategyActivityEmpty extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_strategy_empty);
        Intent backgroundIntent  = new Intent(StrategyActivityEmpty.this, ForegroundService.class);
        backgroundIntent.setAction("com.truiton.foregroundservice.action.startforeground");
        startService(backgroundIntent);
        // The sleep blocks the main thread for 3 seconds before the activity finishes.
        SystemClock.sleep(3000);
        finish();
    }
}
