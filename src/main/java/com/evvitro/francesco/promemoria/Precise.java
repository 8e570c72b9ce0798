package com.evvitro.francesco.promemoria;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

//Servizio che, trascorso il tempo ricevuto, avvia TextSpeech con il testo ricevuto e poi si ferma

public class Precise extends Service {
    /**
     * Created in onCreate, so delayed work runs on the main looper of this service.
     */
    public Handler mHandler;
    /**
     * Runs on the handler after the delay and only starts the worker thread, which does the actual
     * launch. A Thread can be started only once, so each run starts a new one.
     */
    public Runnable startThreadTask = new Runnable() {
        @Override
        public void run() {
            thread = new Thread(avvia);
            thread.start();
        }
    };

    /**
     * Starts TextSpeech with the received text, then stops this service.
     */
    private final Runnable avvia = new Runnable() {
        @Override
        public void run() {
            // From Android O, a service started from the background must be started as foreground.
            // TextSpeech is expected to call startForeground itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(getApplicationContext(), TextSpeech.class);
                intent.putExtra("testo", state);
                startForegroundService(intent);
            }else{
                Intent intent = new Intent(getApplicationContext(), TextSpeech.class);
                intent.putExtra("testo", state);
                startService(intent);
            }
            // The service's work ends once TextSpeech has been started.
            stopSelf();//esco dal ciclo del service
        }
    };
    public Thread thread;

    public String state;
    public long time;
    public SharedPreferences prefs;

    public Precise() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mHandler = new Handler();
        // From O this service is itself started with startForegroundService, so it must call
        // startForeground soon after creation or the system stops the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        showNotification();
        }
    }

    private void showNotification() {
        final String CHANNEL_ID = "alarm_channel_id";
        Intent deleteIntent = new Intent("NOTIFICATION_DELETED");
        PendingIntent deletePendingIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            deletePendingIntent = PendingIntent.getBroadcast(this, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }else{
            deletePendingIntent = PendingIntent.getBroadcast(this, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction("com.truiton.foregroundservice.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        BitmapFactory.decodeResource(getResources(),
                R.drawable.time_icon);

            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = "Default Channel";
            // The user-visible description of the channel.
            String description = "no sound";
            int importance = NotificationManager.IMPORTANCE_LOW; //Set the importance level
            // The channel is created only once. Its settings cannot be changed afterwards by
            // recreating it with the same id.
            if(notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                notificationChannel.enableLights(false);
                notificationChannel.setLightColor(Color.GREEN);
                notificationChannel.enableVibration(false);
                notificationChannel.setDescription(description);
                //silenzio su notifiche
                notificationChannel.setSound(null, null);
                notificationChannel.setShowBadge(false);
                //crea il canale
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setVibrate(new long[] { 0L })
                .setChannelId(CHANNEL_ID)
                .setDeleteIntent(deletePendingIntent);

        Notification notification = notificationBuilder.build();
        // Marks the notification as ongoing, so the user cannot swipe it away while the service
        // waits.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        // The id 103 identifies this foreground notification. It is removed by stopForeground in
        // onDestroy.
        startForeground(103, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null only on a restart by the system, which START_NOT_STICKY below avoids.
        if (intent != null) {
            time = intent.getLongExtra("time", 0);
            state = intent.getStringExtra("state");
            // The delay is in milliseconds. A missing "time" extra gives 0, so the task runs on
            // the next handler pass.
            mHandler.postDelayed(startThreadTask, time);//parte in un tempo definito
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        // Removing the callback keeps a pending launch from firing after the service is gone.
        mHandler.removeCallbacks(startThreadTask);
    }
}
