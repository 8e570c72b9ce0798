/*
 * Handles reminder alarm broadcasts. When the "testo" extra is present, it reads the reminder's
 * saved time of day from preferences. If that time has passed, it starts the alert activity and
 * the TextSpeech service on a worker thread; otherwise it passes the remaining delay to the
 * Precise service. A "cancella" action cancels the reminder's pending alarm, and for one-shot
 * reminders it also clears the saved state. A "lost" action dismisses a notification. onReceive
 * stores the context and reminder text in fields that the thread and isServiceRunning read later,
 * so it must run before either of them.
 */
package com.evvitro.francesco.promemoria;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Objects;

public class AlarmReceiver extends BroadcastReceiver {
    private String name;
    public String id;
    public DatabaseHelper databaseHelper;
    public AlarmManager alarmMgr;
    public SharedPreferences prefs;
    Context context;
    /**
     * Reminder text from the "testo" extra; parts 1 and 2 of its "#"-separated pieces are used as
     * id and name.
     */
    String _stato;
    public Calendar calendar;
    public PendingIntent alarmIntent;
    public Intent intento;
    public String[] id_;
    /**
     * List form of the saved id list, which is edited and written back when a one-shot reminder is
     * cancelled.
     */
    public ArrayList<String> addId = new ArrayList<>();
    public int _id;

    /**
     * Alarm number of the snooze of a repeating reminder in Ced.requestCode, so a weekday alarm
     * with id 3 snoozes under code 803.
     */
    public int id_ripetizione = 8;

    @Override
    public void onReceive(Context mcontext, Intent intent) {
        prefs = PreferenceManager.getDefaultSharedPreferences(mcontext);
        // Comma-separated list of the active alarm ids
        String iD = Objects.requireNonNull(prefs.getString("", ""));
        // Splitting on ", " matches the format that the cancel branch writes back.
        id_ = iD.split(", ");
        addId = new ArrayList<>(Arrays.asList(id_));
        alarmMgr = (AlarmManager) mcontext.getSystemService(Context.ALARM_SERVICE);
        calendar = Calendar.getInstance();
        databaseHelper = new DatabaseHelper(mcontext);
        context = mcontext;

        Calendar c = Calendar.getInstance();

        if (intent != null) {
            // A non-null intent that has no extras throws here instead of reaching the action
            // checks.
            Bundle mbundle = Objects.requireNonNull(intent.getExtras());
            _stato = mbundle.getString("testo");
            if (_stato != null) {
                try {

                    String[] sost = _stato.split("#");
                    id = sost[1];
                    name = sost[2];

                    // If no time is saved, the default "ora" makes parseInt throw
                    // NumberFormatException, so the alert fires at once through the catch below.
                    String tempoall = Objects.requireNonNull(prefs.getString("ora" + id, "ora"));


                    String[] split = tempoall.split(":");
                    // Sets today's date at the saved hour and minute; milliseconds keep their
                    // current value, so exact is only second-accurate.
                    c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(split[0]));
                    c.set(Calendar.MINUTE, Integer.parseInt(split[1]));
                    c.set(Calendar.SECOND, 0);


                    long exact = c.getTimeInMillis();

                    // A time equal to or earlier than now counts as due and alerts immediately.
                    if (exact <= System.currentTimeMillis()) {

                        if (!isServiceRunning(TextSpeech.class)) {

                            // Skipped while TextSpeech is already running, so a reminder that is
                            // still speaking is not restarted.
                            thread.start();
                        }
                    } else {
                        if (!isServiceRunning(TextSpeech.class)) {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                Intent serviceIntent = new Intent(mcontext, Precise.class);
                                serviceIntent.putExtra("state", _stato);
                                // For example, a saved time of 07:30 with the clock at 07:29:10
                                // gives about 50,000 ms, sent as about 51,000 ms.
                                serviceIntent.putExtra("time", (exact - System.currentTimeMillis()) + 1000);

                                // From Android O a background start must use
                                // startForegroundService, and the service then has to call
                                // startForeground.
                                mcontext.startForegroundService(serviceIntent);
                            } else {
                                Intent serviceIntent = new Intent(mcontext, Precise.class);
                                serviceIntent.putExtra("state", _stato);
                                serviceIntent.putExtra("time", (exact - System.currentTimeMillis()) + 1000);
                                mcontext.startService(serviceIntent);
                            }
                        }
                    }

                } catch (NumberFormatException e) {
                    if (!isServiceRunning(TextSpeech.class)) {

                        thread.start();
                    }
                }
            }
            // This check is independent of the "testo" branch, so one intent can trigger both.
            if (Objects.equals(intent.getAction(), "cancella")) {

                // A missing "id" extra gives 0.
                _id = intent.getIntExtra("id", 0);

                intento = new Intent(context, AlarmReceiver.class);

                // Repeating alarms snooze under alarm 8 of Ced.requestCode, one-shot alarms under
                // alarm 0; the PendingIntent must use the same request code to match and cancel.
                if (prefs.getBoolean("setday" + _id, false)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        alarmIntent = PendingIntent.getBroadcast(context, Ced.requestCode(_id, id_ripetizione), intento, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    } else {
                        alarmIntent = PendingIntent.getBroadcast(context, Ced.requestCode(_id, id_ripetizione), intento, PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                } else {
                    // Clears the one-shot reminder's check flag and its nextalarm entry.
                    prefs.edit().putBoolean("check" + _id, false).apply();
                    addId.remove(String.valueOf(_id));
                    // For example, removing "5" from [3, 5, 7] gives "[3, 7]", and stripping the
                    // brackets gives "3, 7", the format split at load.
                    String id_sv = String.valueOf(addId).substring(1, String.valueOf(addId).length() - 1);
                    prefs.edit().putString("", id_sv).apply();
                    prefs.edit().remove("nextalarm" + _id).apply();
                    // From Android S a PendingIntent must state its mutability.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        alarmIntent = PendingIntent.getBroadcast(context, Ced.requestCode(_id, 0), intento, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    } else {
                        alarmIntent = PendingIntent.getBroadcast(context, Ced.requestCode(_id, 0), intento, PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                }

                if (alarmMgr != null) {
                    // Cancels the alarm in AlarmManager and also the PendingIntent itself, so that
                    // request code no longer matches a live intent.
                    alarmMgr.cancel(alarmIntent);
                    alarmIntent.cancel();

                    CustomCursorAdapter customCursorAdapter = new CustomCursorAdapter(context, databaseHelper.caricatutto());
                    customCursorAdapter.changeCursor(databaseHelper.caricatutto());
                }
            }
            if (Objects.equals(intent.getAction(), "lost")) {

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Cancels the notification whose id matches the "id" extra, or 0 when the extra is
                // absent.
                notificationManager.cancel(intent.getIntExtra("id", 0));

            }

        }
    }

    /**
     * Reads the _stato and context fields, so it must be started only after onReceive has set
     * them.
     */
    public Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {

            String[] sost = _stato.split("#");

            id = sost[1];
            name = sost[2];
            Intent alertIntent = new Intent("com.evvitro.francesco.promemoria.alertactivity");
            alertIntent.putExtra("id", id);
            alertIntent.putExtra("nome", name);
            // NEW_TASK is needed because a receiver context is not an activity.
            alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(alertIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent serviceIntent = new Intent(context, TextSpeech.class);
                serviceIntent.putExtra("testo", _stato);
                context.startForegroundService(serviceIntent);
            } else {
                Intent serviceIntent = new Intent(context, TextSpeech.class);
                serviceIntent.putExtra("testo", _stato);
                context.startService(serviceIntent);

            }
        }
    });

    private boolean isServiceRunning(Class<?> serviceClass) {

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // From Android O this returns only the caller's own services, which is enough to check
            // TextSpeech.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                // Matches by fully qualified class name.
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }


    public void toast(final String toast) {

        // A Handler with no arguments uses the calling thread's Looper, so the toast shows on that
        // thread after 400 ms.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast popup = Toast.makeText(context, toast, Toast.LENGTH_SHORT);
                popup.setGravity(Gravity.CENTER, 0, 0);
                popup.show();
            }
        }, 400);
    }
}
