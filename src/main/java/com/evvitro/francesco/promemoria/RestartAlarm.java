/*
 * Reschedules the reminders in the active id list with AlarmManager and records when each fires
 * next. The constructor sends each id with a set day flag to restart_multiple and the rest to
 * restart. NextAlarm then works out the earliest upcoming time for the summary preferences and
 * starts the notification service, and ordina copies each id's next time and name into the
 * database. The seven per-day fields and the shared intent are instance state that
 * restart_multiple fills and mintime resets, so ids must be handled one after another, never
 * interleaved.
 */
package com.evvitro.francesco.promemoria;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

//Classe per riavviare i vari alarm
//Per ogni id salvato nella shared_preference "" controlliamo se è una sveglia multipla usando setday{index}:
//se vera chiamiamo restart_multiple altrimenti restart. Poi chiameremo NextAlarm()
//e infine ordina() per scrivere nel database nextalarm{index} e il nome

public class RestartAlarm {

    /**
     * Static, so each new instance replaces them; alarmIntent only ever holds the PendingIntent
     * built most recently, and every scheduling step rebuilds it before use.
     */
    public static AlarmManager alarmMgr;
    public static PendingIntent alarmIntent;

    public String nome;
    /**
     * One AlarmReceiver intent serves every alarm. Its "testo" extra is overwritten before each
     * reminder's PendingIntents are built, and FLAG_UPDATE_CURRENT carries the new extra into the
     * matching pending intent.
     */
    public Intent intent;
    public String[] id_;
    /**
     * Mutable copy of the id list. restart removes expired one-time ids from it and writes it back
     * to the preference. It is reassigned in each constructor.
     */
    private static ArrayList<String> addId = new ArrayList<>();
    public SharedPreferences prefs;
    private Context context;
    private DatabaseHelper databaseHelper;

    /**
     * Per-day next fire times for the reminder being handled. The starting values are distinct and
     * above any real time, so a day that was not chosen never wins the minimum in mintime. If no
     * day matched, lun_'s starting value is the minimum.
     */
    private long  lun_= 9000000000000000001L;
    private long  mar_= 9000000000000000002L;
    private long  mer_= 9000000000000000003L;
    private long  gio_= 9000000000000000004L;
    private long  ven_= 9000000000000000005L;
    private long  sab_= 9000000000000000006L;
    private long  dom_= 9000000000000000007L;

    /**
     * All rescheduling happens inside the constructor, so creating an instance is enough to run
     * it. Preferences and AlarmManager are used on the calling thread.
     */
    public RestartAlarm(Context context){
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        intent = new Intent(context, AlarmReceiver.class);
        databaseHelper = new DatabaseHelper(context);
        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // Ids are kept as one string joined by ", ", for example "3, 7", which splits into "3" and
        // "7". The default splits into a single empty token, which the length checks below skip.
        String addId_ = prefs.getString("", "");//recuperiamo solo quelli attivi
        assert addId_ != null;
        id_ = addId_.split(", ");
        addId =  new ArrayList<>(Arrays.asList(id_));
        for (int index = 0; index < id_.length; index++){//verifichiamo
            // A setday flag marks a reminder that repeats on chosen weekdays. A missing flag reads
            // as false and is treated as a one-time reminder.
            if (prefs.getBoolean("setday"+ id_[index], false)) {
                if (id_[index].length() != 0) {
                    restart_multiple(id_[index]);
                }
            } else {
                if (id_[index].length() != 0) {
                    restart(id_[index]);
                }
            }
        }
        // NextAlarm must run after the loop so it sees the nextalarm values written by mintime and
        // the list that restart may have shortened. ordina then copies the results to the
        // database.
        NextAlarm();
        ordina();
    }

    /**
     * Writes one record per non-empty id from the constructor's split list. The record is the next
     * time and the name joined by "@#"; for example, next 5000 and name walk give "5000@#walk". An
     * id whose nextalarm was removed is written with 0.
     */
    private void ordina() {
        for (int i = 0; i < id_.length; i++) {
            if (id_[i].length() != 0) {
                int id = Integer.parseInt(id_[i]);
                long next = prefs.getLong("nextalarm" + id_[i], 0);
                String nomealarm = prefs.getString("nome" + id_[i], "nome");
                String campi = next + "@#" + nomealarm;
                databaseHelper.ordina(id, campi);
            }
        }
    }

    /**
     * Schedules one alarm for each weekday token in the day preference, each under its own request
     * code Ced.requestCode(id, n). The index n runs from 1 for the lunedi token to 7 for domenica.
     * mintime then stores the earliest of these as the reminder's next alarm.
     */
    private void restart_multiple(String id){
        // Now is read once, so every day of this reminder is compared against the same moment.
        long tempo_next = System.currentTimeMillis();
        long time;
        nome = prefs.getString("nome"+id, "nome");
        String periodo = prefs.getString("day"+id, "day");
        assert periodo != null;
        // The tokens are expected in the same ", " form. A token that matches none of the seven
        // abbreviations schedules nothing.
        String[] tokens = periodo.split(", ");
        // The extra joins message, id and name with "#", for example "Call#4#Home" for id 4. All
        // days of one reminder share it.
        intent.putExtra("testo",  prefs.getString("Il mio messaggio"+id, "testo")+"#"+id+"#"+nome);
        // Tokens are compared with the first three characters of the day names in the current
        // locale's resources.
        String lunedi = context.getString(R.string.lunedi).substring(0, 3);
        String martedi = context.getString(R.string.martedi).substring(0, 3);
        String mercoledi = context.getString(R.string.mercoledi).substring(0, 3);
        String giovedi = context.getString(R.string.giovedi).substring(0, 3);
        String venerdi = context.getString(R.string.venerdi).substring(0, 3);
        String sabato = context.getString(R.string.sabato).substring(0, 3);
        String domenica = context.getString(R.string.domenica).substring(0, 3);

        for (int i_ = 0; i_ < tokens.length; i_++){
            // Each timemillisecond key holds the time set for that reminder and day. A missing
            // value reads as 0.
            if (tokens[i_].equals(lunedi)) {
                //lunedi
                time = prefs.getLong("timemillisecond"+Ced.requestCode(Integer.parseInt(id), 1), 0);
                //controlla il tempo corrente
                if(time < tempo_next){
                    // Rolls a past time forward in whole weeks of 604800000 ms until it is not
                    // before now, which keeps the same weekday and clock time. For example, a time
                    // 10 days ago becomes 3 days ago after one step and 4 days ahead after the
                    // second. A time equal to now is left as it is.
                    while (time < tempo_next){
                        time = time + 604800000;
                    }
                }

                // From API level S a PendingIntent must declare its mutability, so FLAG_IMMUTABLE
                // is added there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                    // The request code ties this alarm to one reminder and one day. Rescheduling
                    // therefore replaces the same pending alarm instead of adding another.
                    alarmIntent = PendingIntent.getBroadcast(context, Ced.requestCode(Integer.parseInt(id), 1), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                }else{
                    alarmIntent = PendingIntent.getBroadcast(context, Ced.requestCode(Integer.parseInt(id), 1), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                // From API M, setAlarmClock fires at the exact time and shows the alarm as an
                // upcoming alarm clock; the same PendingIntent is passed as both the show intent
                // and the fire intent. Older levels use setExact with RTC_WAKEUP, which wakes the
                // device at that wall-clock time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    if(Build.VERSION.SDK_INT == Build.VERSION_CODES.M){
                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(time, alarmIntent), alarmIntent);
                    }else{
                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(time, alarmIntent), alarmIntent);
                    }
                }
                else{
                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP,time,alarmIntent);
                }

                // Kept for mintime, which picks the earliest of the seven days.
                lun_ = time;
            }
            // Each following block repeats these steps for the next day. The blocks differ only in
            // the day index, 2 through 7, and in the field they set.
            if (tokens[i_].equals(martedi)) {//martedi
                time = prefs.getLong("timemillisecond"+Ced.requestCode(Integer.parseInt(id), 2), 0);
                //controlla il tempo corrente
                if(time < tempo_next){
                    while (time < tempo_next){
                        time = time + 604800000;
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                    alarmIntent = PendingIntent.getBroadcast(context, Ced.requestCode(Integer.parseInt(id), 2), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                }else{
                    alarmIntent = PendingIntent.getBroadcast(context, Ced.requestCode(Integer.parseInt(id), 2), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    if(Build.VERSION.SDK_INT == Build.VERSION_CODES.M){
                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(time, alarmIntent), alarmIntent);
                    }else{
                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(time, alarmIntent), alarmIntent);
                    }
                }
                else{
                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP,time,alarmIntent);
                }

                mar_ = time;
            }

            if (tokens[i_].equals(mercoledi)) {//mercoledi
                time = prefs.getLong("timemillisecond"+Ced.requestCode(Integer.parseInt(id), 3), 0);
                //controlla il tempo corrente
                if(time < tempo_next){
                    while (time < tempo_next){
                        time = time + 604800000;
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                    alarmIntent = PendingIntent.getBroadcast(context, Ced.requestCode(Integer.parseInt(id), 3), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                }else{
                    alarmIntent = PendingIntent.getBroadcast(context, Ced.requestCode(Integer.parseInt(id), 3), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    if(Build.VERSION.SDK_INT == Build.VERSION_CODES.M){
                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(time, alarmIntent), alarmIntent);
                    }else{
                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(time, alarmIntent), alarmIntent);
                    }
                }
                else{
                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP,time,alarmIntent);
                }
                mer_ = time;
            }
            if (tokens[i_].equals(giovedi)) {//giovedi
                time = prefs.getLong("timemillisecond"+Ced.requestCode(Integer.parseInt(id), 4), 0);
                //controlla il tempo corrente
                if(time < tempo_next){
                    while (time < tempo_next){
                        time = time + 604800000;
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                    alarmIntent = PendingIntent.getBroadcast(context, Ced.requestCode(Integer.parseInt(id), 4), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                }else{
                    alarmIntent = PendingIntent.getBroadcast(context, Ced.requestCode(Integer.parseInt(id), 4), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    if(Build.VERSION.SDK_INT == Build.VERSION_CODES.M){
                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(time, alarmIntent), alarmIntent);
                    }else{
                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(time, alarmIntent), alarmIntent);
                    }
                }
                else{
                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP,time,alarmIntent);
                }
                gio_ = time;
            }
            if (tokens[i_].equals(venerdi)) {//venerdi
                time = prefs.getLong("timemillisecond"+Ced.requestCode(Integer.parseInt(id), 5), 0);
                //controlla il tempo corrente
                if(time < tempo_next){
                    while (time < tempo_next){
                        time = time + 604800000;
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                    alarmIntent = PendingIntent.getBroadcast(context, Ced.requestCode(Integer.parseInt(id), 5), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                }else{
                    alarmIntent = PendingIntent.getBroadcast(context, Ced.requestCode(Integer.parseInt(id), 5), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    if(Build.VERSION.SDK_INT == Build.VERSION_CODES.M){
                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(time, alarmIntent), alarmIntent);
                    }else{
                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(time, alarmIntent), alarmIntent);
                    }
                }
                else{
                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP,time,alarmIntent);
                }
                ven_ = time;
            }
            if (tokens[i_].equals(sabato)) {//sabato
                time = prefs.getLong("timemillisecond"+Ced.requestCode(Integer.parseInt(id), 6), 0);
                //controlla il tempo corrente
                if(time < tempo_next){
                    while (time < tempo_next){
                        time = time + 604800000;
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                    alarmIntent = PendingIntent.getBroadcast(context, Ced.requestCode(Integer.parseInt(id), 6), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                }else{
                    alarmIntent = PendingIntent.getBroadcast(context, Ced.requestCode(Integer.parseInt(id), 6), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    if(Build.VERSION.SDK_INT == Build.VERSION_CODES.M){
                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(time, alarmIntent), alarmIntent);
                    }else{
                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(time, alarmIntent), alarmIntent);
                    }
                }
                else{
                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP,time,alarmIntent);
                }
                sab_ = time;
            }
            // The last day, index 7. A token is checked against all seven blocks, so matching one
            // block does not stop the others from being tested.
            if (tokens[i_].equals(domenica)) {//domenica
                time = prefs.getLong("timemillisecond"+Ced.requestCode(Integer.parseInt(id), 7), 0);
                //controlla il tempo corrente
                if(time < tempo_next){
                    while (time < tempo_next){
                        time = time + 604800000;
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                    alarmIntent = PendingIntent.getBroadcast(context, Ced.requestCode(Integer.parseInt(id), 7), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                }else{
                    alarmIntent = PendingIntent.getBroadcast(context, Ced.requestCode(Integer.parseInt(id), 7), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    if(Build.VERSION.SDK_INT == Build.VERSION_CODES.M){
                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(time, alarmIntent), alarmIntent);
                    }else{
                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(time, alarmIntent), alarmIntent);
                    }
                }
                else{
                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP,time,alarmIntent);
                }
                dom_ = time;
            }
        }
        // mintime also resets the seven fields, so the next id starts from the starting values.
        mintime(Integer.parseInt(id));
    }


    /**
     * Handles a one-time reminder, whose single alarm uses day index 0. A stored time already in
     * the past disables the reminder and drops it from the active list; otherwise the alarm is set
     * at that exact time. Unlike restart_multiple, this method never rolls a time forward.
     */
    private void restart(String id){
        long tempo_next = System.currentTimeMillis();
        long time;

        time = prefs.getLong("timemillisecond"+Ced.requestCode(Integer.parseInt(id), 0), 0);
        nome = prefs.getString("nome"+id, "nome");

        // A time equal to now is still scheduled. A missing time reads as 0 and so counts as
        // expired.
        if(time < tempo_next){
            // apply updates the in-memory preferences at once, so later reads in this run,
            // including NextAlarm, see these changes.
            prefs.edit().putBoolean("check"+id, false).apply();//leviamo il bool d'abilitazione
            prefs.edit().remove("timemillisecond"+Ced.requestCode(Integer.parseInt(id), 0)).apply();//rimuove il tempo in quanto è da
            //annullare perché già scaduto
            prefs.edit().remove("nextalarm"+id).apply();//e azzera anche il prossimo alarm
            // Removes the first entry equal to this id.
            addId.remove(id);
            // String.valueOf of the list gives "[3, 7]", and stripping the brackets leaves "3, 7",
            // the same form the constructor splits. An emptied list gives "[]" and so stores an
            // empty string.
            String s = String.valueOf(addId).substring(1, String.valueOf(addId).length()-1);
            //scriviamo lo stato che abbiamo disabilitato perché già eseguito in precedenza
            prefs.edit().putString("", s).apply();

        }else{
            intent.putExtra("testo",  prefs.getString("Il mio messaggio"+id, "testo")+"#"+id+"#"+nome);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                // One-time alarms use alarm 0 of Ced.requestCode.
                alarmIntent = PendingIntent.getBroadcast(context, Ced.requestCode(Integer.parseInt(id), 0), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }else{
                alarmIntent = PendingIntent.getBroadcast(context, Ced.requestCode(Integer.parseInt(id), 0), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                if(Build.VERSION.SDK_INT == Build.VERSION_CODES.M){
                    alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(time, alarmIntent), alarmIntent);
                }else{
                    alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(time, alarmIntent), alarmIntent);
                }
            }
            else{
                alarmMgr.setExact(AlarmManager.RTC_WAKEUP,time,alarmIntent);
            }
        }
    }

    /**
     * Finds the earliest nextalarm among the ids in the stored list. Rereading the list picks up
     * any removals made by restart. The result is saved formatted as nextevent and in milliseconds
     * as nextlong, or the mai string is saved when there is none. Then ForegroundService is
     * started if the notifica preference is on or unset.
     */
    private void NextAlarm(){
        String date;
        // This starting value is above any real time, so if it is still at least this value with
        // now added back after the loop, no alarm is active (mintime stores it for a reminder
        // none of whose days matched).
        long date2 = 9000000000000000001L;
        String addId = prefs.getString("", "");//recuperiamo solo quelli attivi
        assert addId != null;
        String[] tokens = addId.split(", ");
        // Times are kept as offsets from now and now is added back afterwards. For example, a
        // nextalarm 5000 ms ahead gives an offset of 5000.
        long[] dueDatesUTC = new long[tokens.length];

        for(int i = 0; i< tokens.length; i++) {
            if(tokens[i].length() != 0) {
                if (prefs.getBoolean("setday" + tokens[i], false)) {
                    restart_multiple(String.valueOf(Integer.parseInt(tokens[i])));
                }
                // A missing nextalarm reads as 0, which gives a negative offset and so becomes the
                // minimum.
                dueDatesUTC[i] = prefs.getLong("nextalarm" + tokens[i], 0) - System.currentTimeMillis();
                if (dueDatesUTC[i] < date2) {
                    date2 = dueDatesUTC[i];
                }
            }
        }
        if(date2 + System.currentTimeMillis() < 9000000000000000001L) {
            // A format_key that is on or unset gives the 24-hour pattern, for example 14:05. Off
            // gives the 12-hour pattern with an AM/PM marker, for example 02:05 PM.
            if(prefs.getBoolean("format_key", true)) {
                date = getDate((date2+System.currentTimeMillis()), "dd/MM/yyyy HH:mm");
            }else{
                date = getDate((date2+System.currentTimeMillis()), "dd/MM/yyyy hh:mm a");
            }
            prefs.edit().putString("nextevent", date).apply();
            // nextlong is written only when an alarm exists, so in the mai case the earlier value
            // stays.
            prefs.edit().putLong("nextlong", date2+System.currentTimeMillis()).apply();
        }else{
            date = context.getString(R.string.mai);
            prefs.edit().putString("nextevent", date).apply();
        }
        //Avviamo il servizio della notifica
        if(prefs.getBoolean("notifica", true)) {
            // From API O a service started from the background must be started with
            // startForegroundService, and it must then call startForeground soon after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent notificationIntent = new Intent(context, StrategyActivityEmpty.class);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Intent notificationIntentForegroundservice = new Intent(context, ForegroundService.class);
                notificationIntentForegroundservice.setAction("com.truiton.foregroundservice.action.startforeground");
                context.startForegroundService(notificationIntentForegroundservice);
            }else{
                Intent notificationIntentForegroundservice = new Intent(context, ForegroundService.class);
                notificationIntentForegroundservice.setAction("com.truiton.foregroundservice.action.startforeground");
                context.startService(notificationIntentForegroundservice);
            }
        }
    }

    /**
     * Math.min across the seven fields picks the earliest time. For example, lun_ 9000 and gio_
     * 4000 with the rest at their starting values store 4000. The reset afterwards is needed
     * because the same fields are reused for each id.
     */
    private void mintime(int id){
        long min = Math.min(Math.min(Math.min(Math.min(Math.min(Math.min(lun_, mar_), mer_), gio_), ven_), sab_), dom_);
        prefs.edit().putLong("nextalarm"+String.valueOf(id), min).apply();
        lun_= 9000000000000000001L;
        mar_= 9000000000000000002L;
        mer_= 9000000000000000003L;
        gio_= 9000000000000000004L;
        ven_= 9000000000000000005L;
        sab_= 9000000000000000006L;
        dom_= 9000000000000000007L;
    }

    /**
     * Formats epoch milliseconds with the given pattern in the default time zone and locale, using
     * a new SimpleDateFormat on each call.
     */
    private static String getDate(long time, String dateformat) {
        SimpleDateFormat format = new SimpleDateFormat(dateformat, Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return format.format(calendar.getTime());
    }
}
