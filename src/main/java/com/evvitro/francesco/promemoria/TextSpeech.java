/*
 * Speaks a stored reminder aloud as a started service, then plays an alarm sound. onStartCommand
 * takes the reminder id and name from a '#'-separated extra and reads the stored message. It then
 * shows or hands off the reminder notification and speaks the message with the current time
 * through TextToSpeech on a worker thread. When speech ends, fails or is skipped, myDestroy starts
 * the looping ringtone, plus optional vibration and optional gradual alarm volume. These run until
 * an annulla action reaches onStartCommand, where stopAlarm updates the saved state and stops the
 * service. The static reminder fields, SharedPreferences and the volumes set in onCreate are
 * shared by all these steps, and onDestroy puts back only the music volume.
 */
package com.evvitro.francesco.promemoria;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

public class TextSpeech extends Service {

    /**
     * Static and set in onCreate, so every later step, including the TextToSpeech callbacks, reads
     * the same audio manager and preferences.
     */
    public static AudioManager mAudioManager;
    public static SharedPreferences prefs;

    /**
     * Maximum alarm and music volumes read in onCreate; stream_alarm caps the gradual ramp and
     * both serve as defaults when no volume preference is saved.
     */
    public static int stream_alarm;
    public static int stream_music;
    /**
     * Music volume found at creation, written back after speech ends, fails or is skipped, and
     * again in onDestroy.
     */
    public int vol_att;
    public int volumeMessage;


    public Vibrator vibrator;

    /**
     * Current alarm stream volume, raised one step at a time by the suoneria runnable when gradual
     * volume is on.
     */
    public int volume;


    /**
     * Set by onStartCommand from the incoming intent and read later by parla, notifica, stopAlarm
     * and startRingtone. A second start overwrites them, so the later steps follow the newest
     * reminder.
     */
    public static String id_;
    public static String testo;
    public static String nome;

    /**
     * Created with the service so that suoneria can release it and onDestroy can stop it even
     * before any sound has played.
     */
    public MediaPlayer mp = new MediaPlayer();

    public Handler vibro;
    public Handler graduale;


    /**
     * Speaks the reminder. A Thread can be started only once, so each start command with extras
     * runs this on a new thread_tts, also when a second reminder fires on the same instance.
     */
    private final Runnable parla = new Runnable() {
        @Override
        public void run() {
            // Falls back to the bare message when the stored choice matches none of the three
            // layouts below.
            String message = testo;

            // An unset preference yields "orario", which takes the message-then-time branch.
            String read_wich = prefs.getString("orario", "orario");
            // With format_key true, 14:05 is read as "14:05"; otherwise it is read as "02:05 PM"
            // (the AM/PM text depends on the locale).
            String format = prefs.getBoolean("format_key", true) ? "HH:mm" : "hh:mm a";
            if (Objects.equals(read_wich, getString(R.string.button5_summary))) {
                message = getString(R.string.sonoleore) + " " + getDate(format) + " " + getString(R.string.ore_de) + ", " + testo;
            } else if (Objects.equals(read_wich, getString(R.string.dopo_message)) || Objects.equals(read_wich, "orario")) {
                message = testo + "," + getString(R.string.sonoleore) + " " + getDate(format) + " " + getString(R.string.ore_de);
            } else if (Objects.equals(read_wich, getString(R.string.prima_dopo))) {
                message = getString(R.string.sonoleore) + " " + getDate(format) + " " + getString(R.string.ore_de) + ", " + testo + ", " + getString(R.string.sonoleore) + " " + getDate(format) + " " + getString(R.string.ore_de);
            }
            speech(message);
        }
    };
    public Thread thread_tts;
    private TextToSpeech tts;

    /**
     * Each run vibrates for 500 ms and reposts itself one second later, so the loop continues
     * until onDestroy removes it.
     */
    private Runnable vibrazione = new Runnable() {
        @Override
        public void run() {
            vibrator.vibrate(500);
            vibro.postDelayed(vibrazione, 1000);
        }
    };
    /**
     * Every 5 seconds it raises the alarm volume by one until stream_alarm is reached. Starting
     * from 1 with a maximum of 7, full volume comes after 6 steps, or 30 seconds. It keeps
     * reposting even at the maximum until onDestroy removes it.
     */
    private Runnable suoneria = new Runnable() {
        @Override
        public void run() {
            if (volume < stream_alarm) {
                volume += 1;
                mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, volume, 0);
            }
            graduale.postDelayed(suoneria, 5000);
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();
        // The two volume preferences are applied here, on each creation, before anything is spoken
        // or rung.
        vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O the service must call startForeground soon after it is started, so
            // the placeholder notification is posted at once.
            showNotification();
        }

        if (mAudioManager != null) {
            stream_alarm = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            stream_music = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            vol_att = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        // Without a saved value, both the music and alarm streams are set to their maximum.
        volumeMessage = prefs.getInt("volume frase", stream_music);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeMessage, 0);

        volume = prefs.getInt("volume suoneria", stream_alarm);
        mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, volume, 0);

        // Both handlers are built in onCreate, which runs on the main thread, so their runnables
        // run there too.
        vibro = new Handler();
        graduale = new Handler();
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void showNotification() {

        // Passed as the delete intent of the foreground notification, so a dismissal sends this
        // broadcast.
        Intent deleteNotificationIntent = new Intent("NOTIFICATION_DELETED");
        PendingIntent pendingIntent = null;
        // From Android S, a PendingIntent must state whether it is mutable or immutable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getBroadcast(TextSpeech.this, 0, deleteNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        } else {
            pendingIntent = PendingIntent.getBroadcast(TextSpeech.this, 0, deleteNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Intent  notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction("com.truiton.foregroundservice.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.drawable.time_icon);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "alarm_channel_id";
            Objects.requireNonNull(notificationManager);
            // The channel is created only once. Android keeps a channel's sound and vibration
            // settings after creation, so editing these lines does not change an existing channel.
            if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Default Channel", NotificationManager.IMPORTANCE_LOW);
                notificationChannel.enableLights(false);
                notificationChannel.setLightColor(Color.GREEN);
                notificationChannel.enableVibration(false);
                notificationChannel.setDescription("no sound");
                notificationChannel.setSound(null, null);
                notificationChannel.setShowBadge(false);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        Notification notification = new NotificationCompat.Builder(this, "alarm_channel_id")
                .setVibrate(new long[]{0L})
                .setChannelId("alarm_channel_id")
                .setDeleteIntent(pendingIntent)
                .build();

        // Marks the placeholder ongoing and not clearable, so the user cannot swipe it away.
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        // Notification id 101 is separate from the per-reminder ids that notifica uses.
        startForeground(101, notification);
    }
    /**
     * With annulla false, it posts the reminder notification under the numeric id_. With true, it
     * cancels that notification. A non-numeric id_ makes Integer.parseInt throw.
     */
    public void notifica(boolean annulla) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


        if (!annulla) {
            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
            bigText.bigText(nome);
            bigText.setBigContentTitle(prefs.getString("Il mio messaggio" + id_, "testo"));


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String NOTIFICATION_CHANNEL_ID = "default_channel_id";
                Objects.requireNonNull(notificationManager);
                if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Default Channel", NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.setLightColor(Color.GREEN);
                    notificationChannel.enableVibration(true);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }

            // The action carries "#" plus id_, so a tap, a dismissal or the cancel button all
            // return to onStartCommand, which splits off the id and calls stopAlarm. Because the
            // action differs for each id, request code 0 does not make reminders share one
            // PendingIntent.
            Intent notificationIntent = new Intent(this, TextSpeech.class);
            notificationIntent.setAction("com.truiton.foregroundservice.action.annulla" + "#" + id_);
            PendingIntent pendingIntent=null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            pendingIntent = PendingIntent.getService(this, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            else {
                pendingIntent = PendingIntent.getService(this, 0,
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            Bitmap icon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.time_icon);

            NotificationCompat.Builder builder;
            builder = new NotificationCompat.Builder(this, "default_channel_id")
                    .setContentTitle(nome)
                    .setContentText(prefs.getString("Il mio messaggio" + id_, "testo"))
                    .setSmallIcon(R.drawable.time_icon)   // required
                    .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                    .setContentIntent(pendingIntent)
                    .setDeleteIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis())
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(nome))
                    .setPriority(Notification.PRIORITY_MAX)
                    .setOngoing(true)
                    .setAutoCancel(true)
                    .setChannelId("default_channel_id")
                    .addAction(R.drawable.stop_dialog, getString(R.string.annulla),
                            pendingIntent);


            if (notificationManager != null) {
                // The reminder id doubles as the notification id, so notifica(true) can cancel it
                // later.
                notificationManager.notify(Integer.parseInt(id_), builder.build());
            }

        } else if (notificationManager != null) {
            notificationManager.cancel(Integer.parseInt(id_));
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Ends the current reminder: it updates the notification, clears one-time state, tells
     * listeners in the app and stops the service.
     */
    public void stopAlarm() {
        String elenco = prefs.getString("", "");
        Objects.requireNonNull(elenco);
        // Reads the comma-plus-space list of ids. The same separator is used when the list is
        // written back below.
        String[] parts = elenco.split(", ");
        ArrayList<String> recover_arr = new ArrayList<>(Arrays.asList(parts));
// SDK 24
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            // From Android N, the notification work goes to ForegroundService with action play and
            // b set to true. Below N, this service cancels its own notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent notificationIntent = new Intent(this, ForegroundService.class);
                notificationIntent.setAction("com.truiton.foregroundservice.action.play");
                notificationIntent.putExtra("id", Integer.parseInt(id_));
                notificationIntent.putExtra("nome", nome);
                notificationIntent.putExtra("testo", prefs.getString("Il mio messaggio" + id_, "testo"));
                notificationIntent.putExtra("b", true);
                startService(notificationIntent);
            } else {
                Intent svc = new Intent(TextSpeech.this, ForegroundService.class);
                svc.setAction("com.truiton.foregroundservice.action.play");
                svc.putExtra("id", Integer.parseInt(id_));
                svc.putExtra("nome", nome);
                svc.putExtra("testo", prefs.getString("Il mio messaggio" + id_, "testo"));
                svc.putExtra("b", true);
                startService(svc);
            }
        } else {
            notifica(true);
        }

        // Runs only when "setday" plus id_ is false. It clears the check flag, removes id_ from
        // the list and deletes the stored next alarm.
        if (!prefs.getBoolean("setday" + id_, false)) {
            prefs.edit().putBoolean("check" + id_, false).apply();
            recover_arr.remove(id_);


            String nuovo = String.valueOf(recover_arr);
            // String.valueOf on the list gives "[3, 9]", and the substring strips the brackets to
            // "3, 9". For example, the list "3, 7, 9" with id_ "7" is saved back as "3, 9". An
            // emptied list gives "[]", which becomes an empty string.
            String nuovo_str = nuovo.substring(1, nuovo.length() - 1);
            prefs.edit().putString("", nuovo_str).apply();
            prefs.edit().remove("nextalarm" + id_).apply();
        }
        // Sent through LocalBroadcastManager, so only receivers in this app process get
        // "action.close".
        Intent in = new Intent("action.close");
        LocalBroadcastManager.getInstance(TextSpeech.this).sendBroadcast(in);
        Intent stopIntent = new Intent(TextSpeech.this, TextSpeech.class);
        // Stopping the service runs onDestroy, which stops the player, the vibration loop and the
        // volume ramp.
        stopService(stopIntent);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent does nothing. An intent whose action lacks the annulla prefix is also
        // ignored.
        if (intent != null) {

            if (intent.getAction() != null) {
                if (intent.getAction().contains("com.truiton.foregroundservice.action.annulla")) {
                    String[] string = intent.getAction().split("#");
                    id_ = string[1];
                    testo = "";
                    stopAlarm();
                }
            } else {

                // Expects at least three '#'-separated parts: part 1 is the id and part 2 the
                // name. For "x#7#Pills", id_ is "7" and nome is "Pills". Fewer parts throw
                // ArrayIndexOutOfBoundsException.
                String[] splitter = intent.getStringExtra("testo").split("#");
                id_ = splitter[1];
                nome = splitter[2];
                testo = prefs.getString("Il mio messaggio" + id_, "testo");


// SDK 24
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    // The same hand-off as in stopAlarm, but with b false. Below N, this service
                    // posts the reminder notification itself.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Intent notificationIntent = new Intent(this, ForegroundService.class);
                        notificationIntent.setAction("com.truiton.foregroundservice.action.play");
                        notificationIntent.putExtra("id", Integer.parseInt(id_));
                        notificationIntent.putExtra("nome", nome);
                        notificationIntent.putExtra("testo", prefs.getString("Il mio messaggio" + id_, "testo"));
                        notificationIntent.putExtra("b", false);
                        startService(notificationIntent);
                    } else {
                        Intent svc = new Intent(TextSpeech.this, ForegroundService.class);
                        svc.setAction("com.truiton.foregroundservice.action.play");
                        svc.putExtra("id", Integer.parseInt(id_));
                        svc.putExtra("nome", nome);
                        svc.putExtra("testo", prefs.getString("Il mio messaggio" + id_, "testo"));
                        svc.putExtra("b", false);
                        startService(svc);
                    }
                } else {
                    notifica(false);
                }
                thread_tts = new Thread(parla);
                thread_tts.start();
            }
        }
        // Not restarted by the system after a kill: a restart brings no reminder to speak.
        return START_NOT_STICKY;

    }

    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
                if (TextSpeech.class.getName().equals(service.service.getClassName()))
                    return true;
        }


        return false;
    }

    private void myDestroy() {
        startRingtone();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Passing true also removes the placeholder notification posted by showNotification.
        stopForeground(true);

        if (mp != null) {
            mp.stop();
            mp.release();
        }
        // Puts back the music volume saved in onCreate.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol_att, 0);
        // Without these removals, the handler loops would keep vibrating and raising the alarm
        // volume after the service is gone.
        vibro.removeCallbacks(vibrazione);
        graduale.removeCallbacks(suoneria);

        if (tts != null) {
            // The listener is cleared first so that stopping the engine cannot trigger onDone or
            // onError, and so start the ringtone, during teardown.
            tts.setOnUtteranceProgressListener(null);
            tts.stop();
            tts.shutdown();
        }
    }


    /**
     * Formats the current time with the default locale, for example "HH:mm" at 9:05 gives "09:05".
     * A new SimpleDateFormat is built on each call.
     */
    public static String getDate(String format) {

        SimpleDateFormat sdf;
        sdf = new SimpleDateFormat(format);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        return sdf.format(calendar.getTime());
    }


    private void speech(String frase) {

        // Setup is asynchronous. Nothing is spoken until the init callback reports its status, and
        // every outcome ends by putting back the music volume and calling myDestroy.
        tts = new TextToSpeech(this, status -> {

            if (status == TextToSpeech.SUCCESS) {

                int result = tts.setLanguage(Locale.getDefault());

                // If the device language cannot be spoken, the ringtone starts without any speech.
                if (result == TextToSpeech.LANG_MISSING_DATA
                        || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    // Lingua non supportata o dati mancanti
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol_att, 0);
                    myDestroy();
                } else {
                    // onDone and onError both start the ringtone, so the alarm sounds only after
                    // the phrase has finished or failed.
                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onStart(String utteranceId) {
                            Log.e("qwe", "On Start");
                        }

                        @Override
                        public void onDone(String utteranceId) {
                            Log.e("qwe", "On Done");
                            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol_att, 0);
                            myDestroy();
                        }

                        @Override
                        public void onError(String utteranceId) {
                            Log.e("qwe", "On Error");
                            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol_att, 0);
                            myDestroy();
                        }
                    });

                    Bundle bundle = new Bundle();
                    // An utterance id is supplied so the progress listener gets onDone or onError
                    // for this phrase.
                    bundle.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "");
                    // With "mute" true (the default), it speaks whatever the ringer mode. With
                    // false, it speaks only in normal ringer mode and otherwise goes straight to
                    // the ringtone.
                    if (prefs.getBoolean("mute", true)) {
                        tts.speak(frase, TextToSpeech.QUEUE_FLUSH, bundle, TextToSpeech.ACTION_TTS_QUEUE_PROCESSING_COMPLETED);
                    } else {
                        if (!checkPhoneStatus()) {
                            tts.speak(frase, TextToSpeech.QUEUE_FLUSH, bundle, TextToSpeech.ACTION_TTS_QUEUE_PROCESSING_COMPLETED);
                        } else {
                            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol_att, 0);
                            myDestroy();
                        }
                    }
                }
            } else {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol_att, 0);
                myDestroy();
            }
        });
    }


    /**
     * Returns true for vibrate or silent ringer mode. Normal mode, any other mode, or a missing
     * AudioManager gives false.
     */
    public boolean checkPhoneStatus() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null) {
            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_VIBRATE:
                    return true;
                case AudioManager.RINGER_MODE_SILENT:
                    return true;
                case AudioManager.RINGER_MODE_NORMAL:
                    return false;
            }
        }
        return false;
    }

    /**
     * Vibration depends on a per-reminder key, while the gradual ramp and "mute" are global. With
     * "mute" false in silent mode, vibration and the ramp still start, but no sound plays.
     */
    private void startRingtone() {
        if (prefs.getBoolean("vibrazione" + id_, false)) {
            vibro.postDelayed(vibrazione, 1000);
        }

        // Sets the alarm volume to 1, replacing the volume chosen in onCreate, and then lets the
        // suoneria runnable raise it every 5 seconds.
        if (prefs.getBoolean("graduale", false)) {
            volume = 1;
            mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, volume, 0);
            graduale.postDelayed(suoneria, 5000);
        }
        if (prefs.getBoolean("mute", true)) {
            suoneria();
        } else {
            if (!checkPhoneStatus()) {
                suoneria();
            }
        }
    }


    /**
     * Plays the chosen alarm sound in a loop on the alarm stream until onDestroy stops the player.
     */
    public void suoneria() {

        // The previous player is released before it is replaced; onDestroy stops the latest.
        mp.release();
        mp = new MediaPlayer();
        String sound = prefs.getString("suoneria", "suoneria");
        Uri alert;

        // The default preference value selects the system default alarm sound; any other value is
        // parsed as a sound URI.
        if (sound.equals("suoneria")) {
            alert = Settings.System.DEFAULT_ALARM_ALERT_URI;
        } else {
            alert = Uri.parse(sound);
        }

        // "nessuno" plays nothing, but vibration and the volume ramp, if started, continue.
        if (!sound.equals("nessuno")) {
            try {
                mp.setAudioStreamType(AudioManager.STREAM_ALARM);
                mp.setDataSource(getApplicationContext(), alert);
                mp.setLooping(true);
                mp.prepare();
                mp.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
