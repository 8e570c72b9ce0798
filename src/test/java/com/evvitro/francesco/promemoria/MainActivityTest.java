package com.evvitro.francesco.promemoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private MainActivity launch() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void launcherShowsStoredReminderAndNextEvent() {
        Calendar domani = Calendar.getInstance();
        domani.add(Calendar.DATE, 1);
        String data = domani.get(Calendar.DATE) + "/" + (domani.get(Calendar.MONTH) + 1) + "/" + domani.get(Calendar.YEAR);
        long id = new DatabaseHelper(context).insertData("Medicina", "08:30", data, "");
        prefs.edit().putString("", String.valueOf(id)).putBoolean("check" + id, true)
                .putString("nome" + id, "Medicina").putString("ora" + id, "08:30").putString("data" + id, data)
                .putString("Il mio messaggio" + id, "Prendi la medicina").apply();

        MainActivity activity = launch();

        ListView lista = activity.findViewById(R.id.lista);
        assertEquals(1, lista.getAdapter().getCount());
        TextView riga = (TextView) lista.getAdapter().getView(0, null, lista).findViewById(R.id.nome);
        assertEquals("Medicina", riga.getText().toString());
        TextView prossimo = activity.findViewById(R.id.prossimo);
        assertEquals(activity.getString(R.string.nextevent) + " " + String.format("%02d/%02d/%d 08:30",
                domani.get(Calendar.DATE), domani.get(Calendar.MONTH) + 1, domani.get(Calendar.YEAR)), prossimo.getText().toString());
        Intent overlay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertTrue(shadowOf(activity).getNextStartedService() != null);
    }
}
