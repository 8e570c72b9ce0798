package com.evvitro.francesco.promemoria;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opened by AlarmReceiver through the action com.evvitro.francesco.promemoria.alertactivity: shows
 * Alert_Dialog for the reminder in the extras "id" and "nome". The dialog finishes this activity
 * when it closes, or when TextSpeech sends action.close.
 */
public class AlertActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a first start: after recreation the fragment manager restores the shown dialog
        // itself, so showing it here too would stack a second one.
        if (savedInstanceState == null) {
            Alert_Dialog dialog = new Alert_Dialog();
            dialog.setArguments(getIntent().getExtras());
            dialog.show(getSupportFragmentManager(), "AlertDialog");
        }
    }
}
