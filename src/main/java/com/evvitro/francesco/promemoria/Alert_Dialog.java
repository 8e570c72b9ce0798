/*
 * Shows the reminder dialog that rings for a reminder and lets the user snooze it or end it.
 * onCreateDialog reads the reminder id and name from the fragment arguments, wakes and unlocks the
 * screen, and starts a timeout whose length comes from a preference. For a reminder without
 * weekdays it clears that reminder's stored state as soon as the dialog opens. Snooze, stop, the
 * volume keys and the timeout all end the same way: they update the reminder notification (through
 * ForegroundService above API 23, built directly otherwise), stop the TextSpeech service, cancel
 * the timeout and dismiss the fragment tagged "AlertDialog". A local "action.close" broadcast, and
 * destroying the fragment, both finish the host activity.
 */
package com.evvitro.francesco.promemoria;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Objects;

@SuppressLint({"UnspecifiedImmutableFlag", "AllowBackupRules"})
public class Alert_Dialog extends DialogFragment {
    private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;
    private Intent intento;
    private DatabaseHelper databaseHelper;
    public String nome;
    public int time;
    // Used when the arguments carry no "id". The value is passed to Integer.parseInt for request
    // codes and extras, so it must always hold a decimal integer.
    public String id = "0";
    public SharedPreferences prefs;
    // Ids of the armed reminders, rebuilt from the stored comma-separated list each time a dialog
    // is created. Being static, it is shared by every instance.
    public static ArrayList<String> addId = new ArrayList<>();
    public static String[] id_;
    // Posts eventExpiredTask. Every way out of the dialog removes that callback, so the timeout
    // cannot fire after a snooze or a stop.
    private Handler stop;
    LocalBroadcastManager mLocalBroadcastManager;
    private TextView realTime;
    // Alarm number of the snooze of a repeating reminder in Ced.requestCode, apart from its
    // one-shot and weekday codes, e.g. id 3 snoozes under code 803.
    private int id_ripetizione = 8;
    // Written as the next-alarm value of a reminder without weekdays once it has rung, and put in
    // front of its database entry.
    private long lun = 9000000000000000001L;
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotifyManager;
    // Runs when the reminder has rung for getTime() milliseconds without an answer. It repeats
    // dismissDialog's steps, except that it may also record a lost event when "lost_key" is true,
    // which is the default.
    public Runnable eventExpiredTask = new Runnable() {
        @Override
        public void run() {

            toast(getString(R.string.eventoconcluso));
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                Intent myServiceIntent = new Intent(getActivity(), ForegroundService.class);
                myServiceIntent.setAction("com.truiton.foregroundservice.action.prev");
                myServiceIntent.putExtra("id", Integer.parseInt(id));
                myServiceIntent.putExtra("time", "1");
                myServiceIntent.putExtra("nome", nome);
                myServiceIntent.putExtra("a", false);
                myServiceIntent.putExtra("b", true);
                requireActivity().startService(myServiceIntent);
            } else {
                notificationMax22("stop");
            }
            // Sends the stop request again until isServiceRunning no longer finds TextSpeech, so
            // the dialog only closes after speech has ended.
            do {
                requireActivity().stopService(new Intent(getActivity(), TextSpeech.class));
            } while (isServiceRunning());

            // lostEvent reads the time shown in realTime, so it needs onCreateDialog to have run
            // first.
            if (prefs.getBoolean("lost_key", true))
                lostEvent();

            // requireActivity throws IllegalStateException once the fragment is detached. The
            // catch then dismisses this fragment's own Dialog directly.
            try {
                Fragment prev = requireActivity().getSupportFragmentManager().findFragmentByTag("AlertDialog");
                if (prev != null)
                    ((DialogFragment) prev).dismiss();

            } catch (IllegalStateException ignored) {
                Objects.requireNonNull(getDialog()).dismiss();
            }

        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        intento = new Intent(getActivity(), AlarmReceiver.class);
        String chiave = "";
        // The armed ids are stored as one string joined with ", ", and split here into separate
        // ids.
        String concatenate = prefs.getString("", "");
        //noinspection ConstantConditions
        id_ = concatenate.split(", ");
        addId = new ArrayList<>(Arrays.asList(id_));
        alarmMgr = (AlarmManager) requireActivity().getSystemService(Context.ALARM_SERVICE);
        databaseHelper = new DatabaseHelper(getActivity());

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(requireActivity());
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.close");
        // Registered here and unregistered in onDestroyView and in onDestroy.
        mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
        MediaButtonIntent buttonStateReceiver = new MediaButtonIntent();
        IntentFilter filt = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        filt.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        // These window flags let the dialog turn the screen on, appear over the lock screen and
        // keep the display lit while the reminder rings.
        requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);


        // Snooze length in minutes, 10 unless the user changed it.
        time = prefs.getInt("durataripetizione", 10);
        Bundle bundle = getArguments();
        // The dialog cannot be built without arguments; a missing bundle throws
        // NullPointerException here.
        Objects.requireNonNull(bundle);
        if (bundle.getString("id") != null)
            id = bundle.getString("id");

        nome = bundle.getString("nome");

        stop = new Handler();
        // The timeout is armed before the view exists. It fires getTime() milliseconds after the
        // dialog opens.
        stop.postDelayed(eventExpiredTask, getTime());

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        @SuppressLint("InflateParams") final View view = inflater.inflate(R.layout.alert_dialog, null);
        builder.setView(view);
        // Back presses and touches outside the dialog do not close it. Only the buttons, the
        // volume keys and the timeout do.
        setCancelable(false);

        final Button ripeti = view.findViewById(R.id.ripeti);
        final Button stopp = view.findViewById(R.id.stop);
        TextView testoMessaggio = view.findViewById(R.id.nome);
        realTime = view.findViewById(R.id.time);


        // "format_key" set to true gives 24-hour time, otherwise 12-hour time with AM/PM.
        String format = prefs.getBoolean("format_key", true) ? "HH:mm" : "hh:mm a";

        // Records the time the dialog opened. lostEvent and notificationMax22 later reuse this
        // text as the time the event was missed.
        realTime.setText(getDate(System.currentTimeMillis(), format));

        testoMessaggio.setText(nome);
        ripeti.setText(getString(R.string.posponiper) + "\n" + time + " " + getString(R.string.minuti));

        // A reminder without the "setday" flag is disarmed as soon as it rings. Its check is
        // cleared, its id is removed from the stored list and its next alarm is rewritten. For
        // example, with the list "3, 5, 8" and id "5", addId becomes [3, 8]; String.valueOf gives
        // "[3, 8]" and the substring strips the brackets to "3, 8".
        if (!prefs.getBoolean("setday" + id, false)) {
            prefs.edit().putBoolean("check" + id, false).apply();

            addId.remove(id);
            chiave = String.valueOf(addId).substring(1, String.valueOf(addId).length() - 1);
            prefs.edit().putString("", chiave).apply();

            prefs.edit().putLong("nextalarm" + id, lun).apply();
            databaseHelper.ordina(Long.parseLong(id), lun + "@#" + nome);

        }

        new Ced(getActivity());

        ripeti.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Converts the snooze from minutes to milliseconds, for example 10 becomes 600000.
                long tempo = time * 60 * 1000;
                // A weekday reminder snoozes under its separate snooze code, so its weekday alarms
                // stay in place. Any other reminder uses code slot 0, and FLAG_UPDATE_CURRENT
                // replaces the matching PendingIntent.
                if (prefs.getBoolean("setday" + id, false)) {
                    Log.e("qwe", String.valueOf(Ced.requestCode(Integer.parseInt(id), id_ripetizione)));
                    // The "testo" extra joins the message, the id and the name with "#" into one
                    // string for AlarmReceiver.
                    intento.putExtra("testo", (prefs.getString("Il mio messaggio" + id, "testo") + "#" + id + "#" + nome));
                    // From API 31 a PendingIntent must state its mutability, so FLAG_MUTABLE is
                    // added there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        alarmIntent = PendingIntent.getBroadcast(getActivity(),
                                Ced.requestCode(Integer.parseInt(id), id_ripetizione), intento, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                    } else {
                        alarmIntent = PendingIntent.getBroadcast(getActivity(),
                                Ced.requestCode(Integer.parseInt(id), id_ripetizione), intento, PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                } else {
                    intento.putExtra("testo", (prefs.getString("Il mio messaggio" + id, "testo") + "#" + id + "#" + nome));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        alarmIntent = PendingIntent.getBroadcast(getActivity(),
                                Ced.requestCode(Integer.parseInt(id), 0), intento, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                    } else {
                        alarmIntent = PendingIntent.getBroadcast(getActivity(),
                                Ced.requestCode(Integer.parseInt(id), 0), intento, PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                }
                // From API 23 setAlarmClock fires at the exact time and is shown as an upcoming
                // alarm. Older versions use setExact with RTC_WAKEUP.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M)
                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + tempo, alarmIntent), alarmIntent);
                    else
                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + tempo, alarmIntent), alarmIntent);
                } else
                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + tempo, alarmIntent);

                // Reports the snooze through the notification and a toast before speech is stopped
                // and the dialog closes.
                difference(tempo);
                do {
                    requireActivity().stopService(new Intent(getActivity(), TextSpeech.class));
                } while (isServiceRunning());

                stop.removeCallbacks(eventExpiredTask);
                try {
                    Fragment prev = requireActivity().getSupportFragmentManager().findFragmentByTag("AlertDialog");
                    if (prev != null)
                        ((DialogFragment) prev).dismiss();

                } catch (IllegalStateException ignored) {
                    Objects.requireNonNull(getDialog()).dismiss();
                }
            }
        });
        // Stop ends the reminder with no new alarm.
        stopp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismissDialog();
            }
        });

        // With "volume_key" on, which is the default, either volume key ends the reminder. The
        // listener returns true for every key, so no key event reaches the dialog's default
        // handling.
        if (prefs.getBoolean("volume_key", true)) {
            builder.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                        Log.e("qwe", "BUTTON UP PRESSED! 1");
                        dismissDialog();
                    } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                        Log.e("qwe", "BUTTON DOWN PRESSED! 1");
                        dismissDialog();
                    }
                    return true;
                }
            });
        }

        return builder.create();
    }

    // Ends the reminder. Above API 23 it sends ForegroundService the "prev" action with time "1",
    // "a" false and "b" true; otherwise it builds the "stop" notification. It then stops speech,
    // cancels the timeout and dismisses the dialog.
    public void dismissDialog() {
        toast(getString(R.string.eventoconcluso));
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            Intent myServiceIntent = new Intent(getActivity(), ForegroundService.class);
            myServiceIntent.setAction("com.truiton.foregroundservice.action.prev");
            myServiceIntent.putExtra("id", Integer.parseInt(id));
            myServiceIntent.putExtra("time", "1");
            myServiceIntent.putExtra("nome", nome);
            myServiceIntent.putExtra("a", false);
            myServiceIntent.putExtra("b", true);
            requireActivity().startService(myServiceIntent);
        } else {
            notificationMax22("stop");
        }
        do {
            requireActivity().stopService(new Intent(getActivity(), TextSpeech.class));
        } while (isServiceRunning());

        stop.removeCallbacks(eventExpiredTask);
        try {
            Fragment prev = requireActivity().getSupportFragmentManager().findFragmentByTag("AlertDialog");
            if (prev != null)
                ((DialogFragment) prev).dismiss();

        } catch (IllegalStateException ignored) {
            Objects.requireNonNull(getDialog()).dismiss();
        }
    }


    // Shows a centred text toast and then a second centred toast whose view is inflated from
    // rate_five_stars_content.
    public void toast(String text) {
        Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        Toast myToast = new Toast(getContext());
        View rate_five_stars_content = LayoutInflater.from(getContext()).inflate(R.layout.rate_five_stars_content, null);
        myToast.setView(rate_five_stars_content);
        myToast.setDuration(Toast.LENGTH_SHORT);
        myToast.setGravity(Gravity.CENTER, 0, 0);
        myToast.show();
    }

    // Builds the reminder notification directly, for API 23 and below. testo is "stop", "lost" or
    // a snooze length in minutes. The snooze case sends AlarmReceiver a "cancella" broadcast when
    // the notification is tapped or dismissed; the "lost" case sends a "lost" broadcast. Otherwise
    // the notification opens MainActivity.
    @SuppressLint({"NewApi", "UnspecifiedImmutableFlag"})
    public void notificationMax22(String testo) {

        mNotifyManager = (NotificationManager) requireActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        String messaggio = prefs.getString("Il mio messaggio" + id, "testo");
        String nomeevento = this.nome;
        String sottotitolo = getString(R.string.eventoconcluso);
        Intent intent;
        PendingIntent intents;

        intent = new Intent(requireActivity().getApplicationContext(), MainActivity.class);
        // The reminder id is the request code, so each reminder gets its own PendingIntent.
        intents = PendingIntent.getActivity(getActivity(), Integer.parseInt(id), intent, 0);

        if (!(testo.equals("stop")||testo.equals("lost"))) {
            sottotitolo = getString(R.string.post);
            messaggio = (getString(R.string.posticipato) + " " + testo + " " + getString(R.string.minuti)) + "\n" + getString(R.string.clickannulla);
            intent = new Intent(requireActivity().getApplicationContext(), AlarmReceiver.class);
            intent.putExtra("id", id);
            intent.setAction("cancella");
            intents = PendingIntent.getBroadcast(getActivity(), Integer.parseInt(id), intent, 0);
            nomeevento = this.nome + " (" + getString(R.string.sospeso) + ")";
        } else if(testo.equals("lost")) {
            sottotitolo = getString(R.string.event_expired);
            messaggio = getString(R.string.clicktoclose) + " " + this.nome;
            intent = new Intent(requireActivity().getApplicationContext(), AlarmReceiver.class);
            intent.putExtra("id", id);
            intent.setAction("lost");
            intents = PendingIntent.getBroadcast(getActivity(), Integer.parseInt(id), intent, 0);

            // The title shows the time the dialog opened, taken from realTime.
            nomeevento = getString(R.string.event_expired)+" "+realTime.getText().toString();
        }


        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(messaggio);
        bigText.setBigContentTitle(nomeevento);
        bigText.setSummaryText(sottotitolo);
        Bitmap img = BitmapFactory.decodeResource(getResources(), R.drawable.time_icon);

        mBuilder = new NotificationCompat.Builder(requireActivity())
                .setContentTitle(nomeevento)
                .setContentText(messaggio)
                .setSmallIcon(R.drawable.time_icon)
                .setLargeIcon(Bitmap.createScaledBitmap(img, 128, 128, false))
                .setWhen(System.currentTimeMillis())
                .setUsesChronometer(true)
                .setContentIntent(intents)
                .setDeleteIntent(intents)
                .setOngoing(true)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setProgress(0, 0, true)
                .setStyle(bigText);


        // Every call posts under id 100, so it replaces the previous notification. For "stop" it
        // is posted and cancelled at once, which clears any earlier one.
        mNotifyManager.notify(100, mBuilder.build());
        if(testo.equals("stop")) {
            mNotifyManager.cancel(100);
        }
    }

    // Reports whether TextSpeech appears among the running services, compared by class name.
    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) requireActivity().getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (TextSpeech.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    // Above API 23 it sends ForegroundService the "lost.event" action with the id, the name and
    // the time the dialog opened. Below that it builds the "lost" notification directly.
    private void lostEvent() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            if (prefs.getBoolean("notifica", true)) {
                Intent mIntent = new Intent(getActivity(), ForegroundService.class);
                mIntent.setAction("com.truiton.foregroundservice.action.stopforeground");
                mIntent.setAction("com.truiton.foregroundservice.action.startforeground");
            }
            Intent myServiceIntent = new Intent(getActivity(), ForegroundService.class);
            myServiceIntent.setAction("com.truiton.foregroundservice.action.lost.event");
            myServiceIntent.putExtra("id", Integer.parseInt(id));
            myServiceIntent.putExtra("nome", nome);
            myServiceIntent.putExtra("time", realTime.getText().toString());
            requireActivity().startService(myServiceIntent);
        } else {
            notificationMax22("lost");
        }
    }

    // The preference holds text whose first space-separated word is a minute count. For example,
    // "2 …" gives 2 * 60 * 1000 = 120000 ms. A non-numeric first word throws
    // NumberFormatException.
    private int getTime() {
        String remind = prefs.getString("1 minuto", getString(R.string.button6_summary));
        //noinspection ConstantConditions
        String[] parti = remind.split(" ");
        String rem = parti[0];
        return Integer.parseInt(rem) * 60 * 1000;
    }


    // Cancels the timeout together with the view, so eventExpiredTask cannot run against a
    // destroyed dialog.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        stop.removeCallbacks(eventExpiredTask);
    }

    // Formats a time in milliseconds with the given SimpleDateFormat pattern in the default locale
    // and time zone.
    private static String getDate(long milliSeconds, String dateFormat) {
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    // Keeps only the whole minutes left after removing full days and then full hours. 600000 ms
    // gives 10, while 90 minutes (5400000 ms) gives 5400000 % 3600000 = 1800000, which is 30. The
    // result goes into the snooze notification and a toast.
    private void difference(long tempo) {
        long different = tempo;
        final long daysInMilli = (1000 * 60 * 60 * 24);
        final long hoursInMilli = (1000 * 60 * 60);
        final long minutesInMilli = (1000 * 60);
        different = different % daysInMilli;
        different = different % hoursInMilli;
        long elapsedMinutes = different / minutesInMilli;
        String tempoRipetizione = String.valueOf(elapsedMinutes);
        // Sends "a" true and "b" false, the reverse of the flags sent when the reminder is
        // stopped.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            Intent mIntent = new Intent(getActivity(), ForegroundService.class);
            mIntent.putExtra("id", Integer.parseInt(id));
            mIntent.putExtra("time", tempoRipetizione);
            mIntent.putExtra("nome", nome);
            mIntent.putExtra("a", true);
            mIntent.putExtra("b", false);
            mIntent.setAction("com.truiton.foregroundservice.action.prev");
            requireActivity().startService(mIntent);
        } else {
            notificationMax22(tempoRipetizione);
        }
        toast(getString(R.string.posticipato) + " " + tempoRipetizione + " " + getString(R.string.minuti));
    }

    // Finishes the host activity, so closing the dialog also closes the screen that hosts it.
    @Override
    public void onDestroy() {
        super.onDestroy();
        mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        requireActivity().finish();

    }

    // On "action.close" it stops speech until TextSpeech is gone and finishes the host activity
    // without dismissing the dialog first.
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Objects.equals(action, "action.close")) {
                do {
                    requireActivity().stopService(new Intent(getActivity(), TextSpeech.class));
                } while (isServiceRunning());
                requireActivity().finish();
            }
        }
    };
}
