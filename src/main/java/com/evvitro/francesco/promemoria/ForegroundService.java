/*
 * Runs a started service that keeps an ongoing notification, id 111, showing the stored
 * "nextevent" text, and posts per-reminder notifications, each path chosen by the intent action in
 * onStartCommand. Above Android M it handles start, postpone, reminder, expired and stop actions,
 * adding a group summary, id 1605, when the "notifica" preference is on; at M and below only start
 * and stop. Dismissing notification 111 reaches the inner receiver, which unregisters itself and
 * posts it again. The prefs and manager set in onCreate serve every path, and task removal,
 * destruction or low memory schedule a restart one second later.
 */
package com.evvitro.francesco.promemoria;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import java.util.Objects;

@SuppressWarnings({"ConstantConditions", "JavadocBlankLines", "JavadocBlankLines", "unused", "SpellCheckingInspection", "StringConcatenationInMessageFormatCall"})
public class ForegroundService extends Service {

    // One receiver instance serves the whole service: each posting of notification 111 registers
    // it and its own onReceive unregisters it, so registration and delivery alternate.
    NotificationDelete receiver;
    // Static and assigned in onCreate, so it is null until an instance has been created and then
    // shared by every instance in the process.
    public static SharedPreferences prefs;
    public int i;
    public static String ora;
    public static int data;
    public static String minuti;
    public NotificationManager notificationManager;

    public ForegroundService() {
        receiver = new NotificationDelete();
        i = 0;
    }

    class NotificationDelete extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering first means each registration serves one delete broadcast; the show
            // method called next registers the same instance again.
            unregisterReceiver(this);
            // Above M the repost depends on "notifica" (default true), so with it off a dismissed
            // notification stays gone; at M and below it always comes back.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    if(prefs.getBoolean("notifica",true)) {
                        showNotification1(notificationManager);
                    }
            }
            else {
             showNotification();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Android calls onCreate before the first onStartCommand, so both fields are ready for
        // every action and for the receiver.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void showNotifications(NotificationManager notificationManager, int id, String nome,  String messaggio, boolean x, boolean b) {

        Intent notificationIntent = new Intent(this, TextSpeech.class);
        // Appending the id gives each reminder its own action; pending intents are matched by
        // action among other fields, so with the shared request code 0, reminders 3 and 4 get
        // separate pending intents instead of overwriting each other.
        notificationIntent.setAction("com.truiton.foregroundservice.action.annulla#" + id);
        PendingIntent pendingIntent;
        // FLAG_UPDATE_CURRENT reuses a matching pending intent but replaces its extras;
        // FLAG_IMMUTABLE keeps whoever sends it from altering the intent.
        pendingIntent = PendingIntent.getService(this, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE |PendingIntent.FLAG_UPDATE_CURRENT);

        String jText = messaggio;

        // PendingIntent per DeleteIntent

        PendingIntent pendingDeleteIntent;

        // The same TextSpeech intent is both content and delete intent, so tapping or dismissing
        // the reminder both start TextSpeech with its annulla action.
        pendingDeleteIntent = pendingIntent;

        showSingleNotification(notificationManager,nome, jText, id, pendingIntent,pendingDeleteIntent,x, b,false);
    }

    public void showNotification1(NotificationManager notificationManager) {
        // Request code 0 and a fixed implicit action make every call refer to the same pending
        // broadcast, which only reaches the receiver registered on the next line.
        PendingIntent pendingDeleteIntent=PendingIntent.getBroadcast(this, 0, new Intent("NOTIFICATION_DELETED"),PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT); //Get notification dismiss intent
        registerReceiver(receiver, new IntentFilter("NOTIFICATION_DELETED")); //Register broadcast receiver
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction("com.truiton.foregroundservice.action.main");
        // NEW_TASK with CLEAR_TASK opens MainActivity in a fresh task, removing any activities
        // already in it.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE |PendingIntent.FLAG_UPDATE_CURRENT);

        // Before O the notification is simply posted under id 111; from O it goes through
        // startForeground. Both use app_name as title, which keeps the action button off it in the
        // show methods.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            showSingleNotification(notificationManager, getString(R.string.app_name), getString(R.string.nextevent)+" " + prefs.getString("nextevent", "nextevent"),111, pendingIntent, pendingDeleteIntent, false, false, false);
        } else {
            showSingleNotificationOreo(notificationManager, getString(R.string.app_name),
                    getString(R.string.nextevent)+" " + prefs.getString("nextevent", "nextevent"),111, pendingIntent, pendingDeleteIntent, false, false);
        }

    }

    private void showNotification2(NotificationManager notificationManager, int id, String ora2, String nome,boolean x,boolean b){
        // Example: ora2 "10" gives the postponed label, " 10 ", the minutes label, then a new line
        // with the cancel hint; a null ora2 prints as "null".
        String jText2 = getString( R.string.posticipato) + " " + ora2 + " " + getString(R.string.minuti)+"\n"+
                getString(R.string.clickannulla);

        PendingIntent pendingDeleteIntent;
        // The reminder id is the request code, so each postponed reminder has its own pending
        // broadcast to AlarmReceiver carrying action "cancella" and that id.
        Intent deleteIntent = new Intent(this, AlarmReceiver.class);
        deleteIntent.setAction("cancella");
        deleteIntent.putExtra("id",id);
        // For apps targeting S and later a pending intent must state its mutability or creation
        // throws, hence FLAG_IMMUTABLE there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingDeleteIntent = PendingIntent.getBroadcast(this, id, deleteIntent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        }else {
            pendingDeleteIntent = PendingIntent.getBroadcast(this, id, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // The same broadcast is content and delete intent, so tapping or dismissing the postponed
        // notice both send "cancella" for this id.
        showSingleNotification(notificationManager, nome + " ("+ getString(R.string.sospeso) + ")", jText2, id, pendingDeleteIntent,pendingDeleteIntent,x, b,false);
    }

    private void showNotification3(NotificationManager notificationManager, int id, String nome,  String ora2){

        String jText2 = getString(R.string.clicktoclose)+" "+nome;

        PendingIntent pendingDeleteIntent;
        Intent deleteIntent = new Intent(this, AlarmReceiver.class);
        deleteIntent.setAction("lost");
        deleteIntent.putExtra("id",id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingDeleteIntent = PendingIntent.getBroadcast(this, id, deleteIntent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        }else {
            pendingDeleteIntent = PendingIntent.getBroadcast(this, id, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // c set to true selects the expired icon, auto-cancel and a Close action in
        // showSingleNotification; tapping, Close or dismissal all send "lost" with this id.
        showSingleNotification(notificationManager, getString(R.string.event_expired)+" "+ora2, jText2, id, pendingDeleteIntent,pendingDeleteIntent,false, false,true);
    }

    protected void showSingleNotification(NotificationManager notificationManager, String title, String text, int id, PendingIntent pendingIntent,PendingIntent pendingDeleteIntent, boolean x, boolean b,boolean c) {

        Bitmap icon;

        // Decoded on every call and scaled to 128 by 128 below without filtering.
        icon = BitmapFactory.decodeResource(getResources(), R.drawable.time_icon_notify);

        // Controllo che il canale notifica esista

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel's importance and sound cannot be changed after it exists, so these
            // settings only take effect where "default_channel_id" has not been created yet.
            if (notificationManager.getNotificationChannel("default_channel_id") == null) { // verifica esistenza canale
                NotificationChannel contentChannel =
                        new NotificationChannel("default_channel_id", "Default Channel", NotificationManager.IMPORTANCE_LOW);
                contentChannel.enableLights(false);
                contentChannel.setLightColor(Color.GREEN);
                contentChannel.enableVibration(false);
                contentChannel.setDescription("no sound");
                contentChannel.setSound(null, null);
                contentChannel.setShowBadge(false);
                notificationManager.createNotificationChannel(contentChannel);
            }
        }

        // Crea la notifica

        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(this,"default_channel_id");
        // Base settings for every caller: ongoing, silent, not auto-cancelled, and in group
        // "group" so the summary from showGroupSummaryNotification gathers them.
        builder.setContentTitle(title)
                .setSmallIcon(R.drawable.time_icon_notify)
                .setContentText(text)
                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                .setGroupSummary(false)
                .setContentIntent(pendingIntent)
                .setDeleteIntent(pendingDeleteIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setVibrate(new long[]{0})
                .setSound(null)
                .setChannelId("default_channel_id")
                .setGroup("group") ;

        // x adds an indeterminate progress bar, a running chronometer and auto-cancel; from O the
        // channel, not the priority or defaults set here, decides sound and vibration.
        if (x) {

            builder.setProgress(0, 0, true).setPriority(Notification.PRIORITY_DEFAULT)
                    .setUsesChronometer(true).setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(text)
                            .setBigContentTitle(title)
                            .setSummaryText(getString(R.string.post))).setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE|Notification.DEFAULT_LIGHTS);

        } else {
            builder.setWhen(System.currentTimeMillis())
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text).setBigContentTitle(title));
            // The title separates the kinds: only the persistent next-event notification uses
            // app_name, so every other one gets an action button that fires the same pendingIntent
            // as the content.
            if (!title.equals(getString(R.string.app_name))) {
                if(c){
                    builder.setSmallIcon(R.drawable.alarm_clock_expired);
                    builder.setAutoCancel(true);
                    builder.addAction(R.drawable.alarm_clock_expired, getString(R.string.close), pendingIntent);
                }else {
                    builder.setSmallIcon(R.drawable.stop_dialog);
                    builder.addAction(R.drawable.stop_dialog, getString(R.string.annulla), pendingIntent);
                }
            }
        }
        // Posting under an id already shown replaces that notification in place.
        notificationManager.notify(id, builder.build());

        // With b the notification is posted and removed at once, so the call ends with nothing
        // under this id.
        if (b) {
            notificationManager.cancel(id);
        }
    }

    // Differs from showSingleNotification in two ways: the action button is always the cancel one,
    // and the result goes to startForeground under id 111 whatever id is passed; id only matters
    // for the cancel when b is set.
    protected void showSingleNotificationOreo(NotificationManager notificationManager, String title, String text, int id, PendingIntent pendingIntent,PendingIntent pendingDeleteIntent, boolean x, boolean b) {

        Bitmap icon;

        icon = BitmapFactory.decodeResource(getResources(), R.drawable.time_icon_notify);

        // Controllo che il canale notifica esista

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel("default_channel_id") == null) { // verifica esistenza canale
                NotificationChannel contentChannel =
                        new NotificationChannel("default_channel_id", "Default Channel", NotificationManager.IMPORTANCE_LOW);
                contentChannel.enableLights(false);
                contentChannel.setLightColor(Color.GREEN);
                contentChannel.enableVibration(false);
                contentChannel.setDescription("no sound");
                contentChannel.setSound(null, null);
                contentChannel.setShowBadge(false);
                notificationManager.createNotificationChannel(contentChannel);
            }
        }

        // Crea la notifica

        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(this,"default_channel_id");
        builder.setContentTitle(title)
                .setSmallIcon(R.drawable.time_icon_notify)
                .setContentText(text)
                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                .setGroupSummary(false)
                .setContentIntent(pendingIntent)
                .setDeleteIntent(pendingDeleteIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setVibrate(new long[]{0})
                .setSound(null)
                .setChannelId("default_channel_id")
                .setGroup("group");


        if (x) {

            builder.setProgress(0, 0, true).setPriority(Notification.PRIORITY_DEFAULT)
                    .setUsesChronometer(true).setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(text)
                            .setBigContentTitle(title)
                            .setSummaryText(getString(R.string.post))).setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE|Notification.DEFAULT_LIGHTS);

        } else {
            builder.setWhen(System.currentTimeMillis())
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text).setBigContentTitle(title));
            if (!title.equals(getString(R.string.app_name))) {builder.addAction(R.drawable.stop_dialog, getString(R.string.annulla), pendingIntent);
            }
        }
        // startForeground posts the notification and moves the service into the foreground; a
        // later call with id 111 replaces what is shown.
        startForeground(111, builder.build());
        if (b) {
            notificationManager.cancel(id);
        }
    }

    // Builds the summary for group "group" on its own "group_channel_id" channel, repeating the
    // next-event text.
    private void showGroupSummaryNotification(NotificationManager notificationManager, boolean expired) {

        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("com.truiton.foregroundservice.action.main");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        Bitmap icon=BitmapFactory.decodeResource(getResources(), R.drawable.time_icon_notify);

        // Controllo che il canale notifica esista

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel("group_channel_id") == null) { // verifica esistenza canale
                NotificationChannel groupchannel =
                        new NotificationChannel("group_channel_id", "Default Channel Group", NotificationManager.IMPORTANCE_LOW);
                groupchannel.enableLights(false);
                groupchannel.setLightColor(Color.GREEN);
                groupchannel.enableVibration(false);
                groupchannel.setShowBadge(false);
                notificationManager.createNotificationChannel(groupchannel);
            }
        }

        // Crea la notifica
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,"group_channel_id");
        notificationBuilder.setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.nextevent)+" " + prefs.getString("nextevent", "nextevent"))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(getString(R.string.nextevent)+" " + prefs.getString("nextevent", "nextevent"))
                        .setBigContentTitle(getString(R.string.app_name)))
                .setWhen(System.currentTimeMillis())
                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setGroupSummary(true)
                .setOngoing(true)
                .setAutoCancel(false)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setVibrate(new long[]{0})
                .setChannelId("group_channel_id")
                .setGroup("group");
        if(expired){
            notificationBuilder.setSmallIcon(R.drawable.emblem_important_icon);
        }else {
            notificationBuilder.setSmallIcon(R.drawable.emblem_important_icon);
        }
        Notification summaryNotification = notificationBuilder.build();

        // These flags keep "clear all" from removing the summary; it goes away through
        // cancel(1605) in the stop action or through cancelAll.
        summaryNotification.flags|=Notification.FLAG_NO_CLEAR|Notification.FLAG_ONGOING_EVENT;
        notificationManager.notify(1605, summaryNotification); // scrittura notifica
    }

    // Used at Android M and below: same next-event text as showNotification1, but the pending
    // intents use flag 0 and the notification goes straight to startForeground under id 111.
    private void showNotification() {
        PendingIntent pendingDeleteIntent=PendingIntent.getBroadcast(this, 0, new Intent("NOTIFICATION_DELETED"),0); //Get notification dismiss intent
        registerReceiver(receiver, new IntentFilter("NOTIFICATION_DELETED")); //Register broadcast receiver
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction("com.truiton.foregroundservice.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.drawable.time_icon_notify);

        // Controllo che il canale notifica esista

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel("default_channel_id") == null) { // verifica esistenza canale
                NotificationChannel contentChannel =
                        new NotificationChannel("default_channel_id", "Default Channel", NotificationManager.IMPORTANCE_LOW);
                contentChannel.enableLights(false);
                contentChannel.setLightColor(Color.GREEN);
                contentChannel.enableVibration(false);
                contentChannel.setDescription("no sound");
                contentChannel.setSound(null, null);
                contentChannel.setShowBadge(false);
                notificationManager.createNotificationChannel(contentChannel);
            }
        }
        Notification notification = new NotificationCompat.Builder(this,"default_channel_id")
                .setContentTitle(getString(R.string.app_name))
                .setTicker(getString(R.string.app_name))
                .setContentText(getString(R.string.nextevent)+" " + prefs.getString("nextevent", "nextevent"))
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.time_icon_notify)
                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setOngoing(true)
                .setAutoCancel(false)
                .setSound(null)
                .setVibrate(new long[]{0})
                .setChannelId("default_channel_id")
                .setDeleteIntent(pendingDeleteIntent)
                .build();
        notification.flags|=Notification.FLAG_NO_CLEAR|Notification.FLAG_ONGOING_EVENT;
        startForeground(111,
                notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Above M the full action set applies; at M and below only start and stop are handled, and
        // any other action does nothing.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            try {
                // Objects.equals accepts a null action, but a null intent, which the system passes
                // when it restarts a sticky service, throws NullPointerException here and is
                // handled by the catch below.
                if (Objects.equals(intent.getAction(), "com.truiton.foregroundservice.action.startforeground")) {
                    // With the "delete" extra, all of this app's notifications are cleared first,
                    // but only while TextSpeech is running; the persistent one is then posted
                    // again.
                    if(intent.getBooleanExtra("delete",false)){
                        if(isServiceRunning()){
                            notificationManager.cancelAll();
                        }
                    }
                    showNotification1(notificationManager);
                } else if (Objects.equals(intent.getAction(), "com.truiton.foregroundservice.action.prev")) {
                    // Missing extras fall back to id 0 and false flags, and missing strings stay
                    // null.
                    int i=intent.getIntExtra("id", 0);
                    String ora2=intent.getStringExtra("time");
                    String name=intent.getStringExtra("nome");
                    boolean x=intent.getBooleanExtra("a",false);
                    boolean b=intent.getBooleanExtra("b",false);
                    showNotification2(notificationManager,i,ora2,name,x,b); //azione di posticipazione
                    // The summary is added only while "notifica" is on, the same rule the receiver
                    // uses for reposting.
                    if(prefs.getBoolean("notifica",true)) {
                        showGroupSummaryNotification(notificationManager, false);
                    }
                } else if (Objects.equals(intent.getAction(), "com.truiton.foregroundservice.action.play")) {
                    int i = intent.getIntExtra("id", 0);
                    String nome = intent.getStringExtra("nome");
                    String testo=intent.getStringExtra("testo");
                    boolean b = intent.getBooleanExtra("b", false);
                    showNotifications(notificationManager, i, nome, testo, false, b); //azione annulla
                    if(prefs.getBoolean("notifica",true)) {
                        showGroupSummaryNotification(notificationManager,false);
                    }
                } else if (Objects.equals(intent.getAction(), "com.truiton.foregroundservice.action.stopforeground")) {
                    // stopSelf leads to onDestroy, which schedules a restart with the start action
                    // unless "notifica" is false.
                    notificationManager.cancel(111);
                    notificationManager.cancel(1605);
                    stopSelf();
                }
                else if (Objects.equals(intent.getAction(), "com.truiton.foregroundservice.action.lost.event")) {
                    int i = intent.getIntExtra("id", 0);
                    String nome = intent.getStringExtra("nome");
                    String time = intent.getStringExtra("time");
                    showNotification3(notificationManager, i, nome, time); //end event
                    if(prefs.getBoolean("notifica",true)) {
                        showGroupSummaryNotification(notificationManager, true);
                    }
                }
            } catch (NullPointerException e){
                // A null intent lands here, and posting the persistent notification puts it back
                // after a sticky restart.
                e.printStackTrace();
                showNotification1(notificationManager);
            }
        } else {
            try {
                if (Objects.equals(intent.getAction(), "com.truiton.foregroundservice.action.startforeground")) {
                    showNotification();
                } else if (Objects.equals(intent.getAction(), "com.truiton.foregroundservice.action.stopforeground")) {
                    stopForeground(true);
                    stopSelf();
                    }
            } catch (NullPointerException e){
                e.printStackTrace();
                showNotification();
            }
        }
        // START_STICKY asks the system to recreate the service after killing it, calling
        // onStartCommand with a null intent, which the catch blocks handle.
        return START_STICKY;
    }

    // Reports whether TextSpeech, not this service, is running; from O getRunningServices lists
    // only the caller's own services, which still covers TextSpeech in this package.
    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (TextSpeech.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and runs only when started.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // The restart uses a one-shot pending service intent with request code 1000;
        // ELAPSED_REALTIME does not wake the device, so the restart may wait until it is awake.
        if(prefs.getBoolean("notifica",true)) {
            Intent restartIntent = new Intent(getApplicationContext(), this.getClass());
            restartIntent.setAction("com.truiton.foregroundservice.action.startforeground");
            restartIntent.setPackage(getPackageName());
            PendingIntent restartServicePendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1000,
                        restartIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
            } else {
                restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1000,
                        restartIntent, PendingIntent.FLAG_ONE_SHOT);
            }
            AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            if (alarmService != null) {
                alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
            }
        }
        try{
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, as after its onReceive has run or before notification 111 was ever
            // posted.
            unregisterReceiver(receiver);
        }catch (IllegalArgumentException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Same restart and unregister steps as onTaskRemoved, run on destruction, including after
        // stopSelf from the stop action.
        if(prefs.getBoolean("notifica",true)) {
            Intent restartIntent = new Intent(getApplicationContext(), this.getClass());
            restartIntent.setAction("com.truiton.foregroundservice.action.startforeground");
            restartIntent.setPackage(getPackageName());
            PendingIntent restartServicePendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1000,
                        restartIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
            } else {
            restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1000,
                    restartIntent, PendingIntent.FLAG_ONE_SHOT);
            }
            AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            if (alarmService != null) {
                alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
            }
        }
        try{
            unregisterReceiver(receiver);
        }catch (IllegalArgumentException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Same steps again, though the service keeps running, so after this the receiver stays
        // unregistered until the next posting of notification 111.
        if(prefs.getBoolean("notifica",true)) {
            Intent restartIntent = new Intent(getApplicationContext(), this.getClass());
            restartIntent.setAction("com.truiton.foregroundservice.action.startforeground");
            restartIntent.setPackage(getPackageName());
            PendingIntent restartServicePendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1000,
                        restartIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
            } else {
                restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1000,
                        restartIntent, PendingIntent.FLAG_ONE_SHOT);
            }
            AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            if (alarmService != null) {
                alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
            }
        }
        try{
            unregisterReceiver(receiver);
        }catch (IllegalArgumentException e){
            e.printStackTrace();
        }
    }
}
