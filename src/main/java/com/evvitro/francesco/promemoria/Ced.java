/*
 * Re-arms every saved reminder with AlarmManager each time an instance is built, then records when
 * the soonest one fires. The constructor reads the id list from the shared preferences and calls
 * NextAlarm. For each id, NextAlarm calls ActiveRepeat for weekly reminders or active for one-shot
 * reminders. Both build PendingIntents to AlarmReceiver with codes from requestCode and write the
 * reminder's "nextalarm". NextAlarm then stores the earliest time as "nextevent" and "nextlong"
 * and may start ForegroundService. Last, ordina passes each reminder's time and name to
 * DatabaseHelper, so it must run after NextAlarm has rewritten the "nextalarm" values.
 */
package com.evvitro.francesco.promemoria;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Objects;

/**
 * Building an instance is what triggers the rescheduling; apart from the public fields,
 * requestCode is the only member reachable from outside.
 */
public class Ced {

    /**
     * The id list as a mutable list. The constructor and each active call rebuild it from the
     * preferences. Because it is static, every instance shares the same list.
     */
    private static ArrayList<String> addId = new ArrayList<>();
    private DatabaseHelper databaseHelper;
    private PendingIntent alarmIntent;
    private Calendar calendar;
    private Context context;
    /**
     * Written by the constructor; public so callers can read the same preferences that hold the id
     * list and the per-id keys.
     */
    public SharedPreferences prefs;
    /**
     * One Intent aimed at AlarmReceiver is reused for every PendingIntent. Its "testo" extra is
     * overwritten before each getBroadcast, and FLAG_UPDATE_CURRENT copies the current extras into
     * an existing PendingIntent that has the same request code.
     */
    public Intent intent;
    /**
     * Split form of the id list. active reassigns it, so ordina walks the list as the last
     * processed one-shot reminder left it.
     */
    private String[] id_;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the instance, so the
     * constructor must run on a thread that has one.
     */
    public Handler toast;
    public String tempo;
    private AlarmManager alarmMgr;
    /**
     * Per-weekday scratch times, used only between ActiveRepeat and mintime. Each starts at its
     * own value at or above the "mai" threshold, so a weekday that was not scheduled never wins
     * the minimum. If no weekday was scheduled, lun_'s starting value, which equals the threshold,
     * is what gets stored.
     */
    private long lun_ = 9000000000000000001L;
    private long mar_ = 9000000000000000002L;
    private long mer_ = 9000000000000000003L;
    private long gio_ = 9000000000000000004L;
    private long ven_ = 9000000000000000005L;
    private long sab_ = 9000000000000000006L;
    private long dom_ = 9000000000000000007L;

    public Ced(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.intent = new Intent(context, AlarmReceiver.class);
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        calendar = Calendar.getInstance();
        // An absent list reads as the default and splits into a single empty entry. Every loop
        // over the ids skips empty entries.
        String x = Objects.requireNonNull(prefs.getString("", ""));
        id_ = x.split(", ");
        addId = new ArrayList<>(Arrays.asList(id_));
        toast = new Handler();
        databaseHelper = new DatabaseHelper(context);
        // Order matters: NextAlarm rewrites each "nextalarm" and may shrink the id list, and
        // ordina reads both.
        NextAlarm();
        ordina();

    }

    /**
     * For each non-empty id, hands DatabaseHelper.ordina the id with a string of its "nextalarm"
     * value and its name joined by "@#", for example "1700000000000@#Gym".
     */
    private void ordina() {
        for (int i = 0; i < id_.length; i++) {
            if (id_[i].length() != 0) {
                int id = Integer.parseInt(id_[i]);
                // A missing time reads as 0 and a missing name as "nome", so every listed id is
                // still passed on.
                long nextAlarm = prefs.getLong("nextalarm" + id_[i], 0);
                String nome = prefs.getString("nome" + id_[i], "nome");
                databaseHelper.ordina(id, nextAlarm + "@#" + nome);
            }
        }
    }

    /**
     * Re-arms each reminder, then turns each stored "nextalarm" into a delay from now and keeps
     * the smallest.
     */
    private void NextAlarm() { //questa funzione cerca il prossimo allerta tra tutti e lo mette nella SF
        String x = Objects.requireNonNull(prefs.getString("", ""));
        String[] id = x.split(", ");
        long[] result = new long[id.length];
        // Same sentinel as lun_. If min plus now is still at least this value afterwards, no
        // reminder has a real time (a reminder that is not armed stores the sentinel as its
        // "nextalarm"), and "mai" is shown instead of a date.
        long min = 9000000000000000001L;
        for (int i = 0; i < id.length; i++) {
            String nome = prefs.getString("nome" + id[i], "nome");
            String ora = prefs.getString("ora" + id[i], "00:00");
            String day = prefs.getString("day" + id[i], "day");
            String data = prefs.getString("data" + id[i], "data");
            // The getString defaults are non-null, so this test fails only for a value stored as
            // null.
            if (day != null && ora != null && data != null) {

                if (id[i].length() != 0) {
                    int ids = Integer.parseInt(id[i]);
                    boolean checkday = prefs.getBoolean("setday" + id[i], false);
                    // "setday" marks a reminder that repeats on weekdays; without it the reminder
                    // is a one-shot on its "data" date.
                    if (checkday) {
                        ActiveRepeat(ids, ora, day, nome, false);
                    } else {
                        active(ids, ora, data, nome);
                    }
                    //prendi tutti i nextalarm
                    long nextAlarm = prefs.getLong("nextalarm" + id[i], 0);
                    // A missing key reads 0, and this loop then walks forward from the epoch one
                    // week at a time. A one-shot reminder that has already passed stores the
                    // sentinel, so the loop does not run for it.
                    if (nextAlarm < System.currentTimeMillis()) {
                        while (nextAlarm < System.currentTimeMillis()) {
                            // The product is an int, 604,800,000 ms, which fits below
                            // Integer.MAX_VALUE before it is widened to long. For example, a time
                            // one day in the past moves six days ahead.
                            nextAlarm += 1000 * 60 * 60 * 24 * 7;
                        }
                    }
                    // Holds the delay from now, not an absolute time. The code after the loop adds
                    // the current time back to turn it into a date.
                    result[i] = nextAlarm - System.currentTimeMillis();
                    if (result[i] < min) {
                        min = result[i];
                    }
                }
            }
        }
        // Even with min still at the sentinel, adding the current time stays below Long.MAX_VALUE,
        // so this sum cannot overflow.
        if (min + System.currentTimeMillis() < 9000000000000000001L) {
            // "format_key" picks a 24-hour pattern when true or absent, and a 12-hour pattern with
            // an AM/PM marker when false.
            boolean check = prefs.getBoolean("format_key", true);
            String so;
            if (check) {
                so = "dd/MM/yyyy HH:mm";
            } else {
                so = "dd/MM/yyyy hh:mm a";
            }
            prefs.edit().putString("nextevent", getDate(System.currentTimeMillis() + min, so)).apply();
            // Written only when a real time exists; in the "mai" case "nextlong" keeps whatever it
            // held before.
            prefs.edit().putLong("nextlong", min + System.currentTimeMillis()).apply();
        } else {
            prefs.edit().putString("nextevent", context.getString(R.string.mai)).apply();
        }
        // When "notifica" is true or absent, the foreground service is started. On Android O and
        // later a background startService is refused, so startForegroundService is used there
        // instead.
        boolean not = prefs.getBoolean("notifica", true);
        if (not) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent serviceIntent = new Intent(context, ForegroundService.class);
                serviceIntent.setAction("com.truiton.foregroundservice.action.startforeground");
                context.startForegroundService(serviceIntent);
            } else {
                Intent serviceIntent = new Intent(context, ForegroundService.class);
                serviceIntent.setAction("com.truiton.foregroundservice.action.startforeground");
                context.startService(serviceIntent);
            }
        }

    }

    /**
     * Formats an epoch time in milliseconds with the given pattern in the device's default locale
     * and time zone.
     */
    private static String getDate(long milliSeconds, String dateFormat) {
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.getDefault());

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * Request code of a reminder's alarm, also the number in its "timemillisecond" key: alarm 0 is
     * the one-shot, 1 (Monday) to 7 (Sunday) the weekly ones and 8 the snooze. Below id 100 it is
     * id + 100 * alarm, so id 5 on Wednesday uses 305; each further hundred of ids has 900 codes
     * of its own, so no two alarms of any reminders share a code.
     */
    static int requestCode(int id, int alarm) {
        return id + 100 * alarm + 800 * (id / 100);
    }

    /**
     * Schedules one alarm for each weekday listed in day, for example "Lun, Mer". Each weekday
     * uses its own request code (requestCode, alarm 1 for Monday through 7 for Sunday). This keeps
     * the seven PendingIntents of one reminder from replacing each other. It then stores the
     * earliest of them as "nextalarm".
     */
    private void ActiveRepeat(int id, String ora, String day, String nome, boolean mostra) {
        // The message text, the id and the name are joined with "#" into a single extra that
        // AlarmReceiver gets.
        intent.putExtra("testo", prefs.getString("Il mio messaggio" + id, "testo") + "#" + id + "#" + nome);
        long currentTime = System.currentTimeMillis();
        // calendar was last reset to the current time, so formatDate is today in d/M/yyyy form.
        // GetDay, GetMonth and GetYear parse it back.
        int gg = calendar.get(Calendar.DATE);
        int mm = calendar.get(Calendar.MONTH) + 1;
        int aa = calendar.get(Calendar.YEAR);
        String formatDate = gg + "/" + mm + "/" + aa;
        String[] element = ora.split(":");
        String[] days = day.split(", ");
        if (element[0].startsWith("0")) {
            element[0] = element[0].substring(1);
        }
        if (element[1].startsWith("0")) {
            element[1] = element[1].substring(1);
        }
        int num = calendar.get(Calendar.DAY_OF_WEEK);
        String giorno = new DateFormatSymbols().getShortWeekdays()[num];
        // Only the first three characters of each localized weekday name are compared with the
        // entries of day. A resource shorter than three characters would throw
        // StringIndexOutOfBoundsException.
        String Lunedi = context.getString(R.string.lunedi).substring(0, 3);
        String Martedi = context.getString(R.string.martedi).substring(0, 3);
        String Mercoledi = context.getString(R.string.mercoledi).substring(0, 3);
        String Giovedi = context.getString(R.string.giovedi).substring(0, 3);
        String Venerdi = context.getString(R.string.venerdi).substring(0, 3);
        String Sabato = context.getString(R.string.sabato).substring(0, 3);
        String Domenica = context.getString(R.string.domenica).substring(0, 3);
        for (int i = 0; i < days.length; i++) {

            // Reset to now for each listed weekday, so fields set for the previous weekday do not
            // carry over. Milliseconds are left from the current time.
            calendar.setTimeInMillis(System.currentTimeMillis());
            if (days[i].equals(Lunedi)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    alarmIntent = PendingIntent.getBroadcast(context, requestCode(id, 1), intent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    alarmIntent = PendingIntent.getBroadcast(context, requestCode(id, 1), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                // Moves to the first date on or after today that falls on the target weekday. From
                // a Friday, Monday is three days ahead. GetMonth and GetYear make the same walk,
                // so the month and year roll over with the day.
                calendar.set(Calendar.DATE, GetDay(formatDate, Calendar.MONDAY));
                calendar.set(Calendar.MONTH, GetMonth(formatDate, Calendar.MONDAY));
                calendar.set(Calendar.YEAR, GetYear(formatDate, Calendar.MONDAY));
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(element[0]));
                calendar.set(Calendar.MINUTE, Integer.parseInt(element[1]));
                calendar.set(Calendar.SECOND, 0);
                long res = calendar.getTimeInMillis();
                // Pushes a time that has passed, or is less than one second away, to the same
                // weekday of the next week. For example, at 10:00 on a Monday, a 09:00 Monday
                // reminder becomes next Monday at 09:00.
                while (res < (currentTime + 1000)) {
                    res += 1000 * 60 * 60 * 24 * 7;
                }
                // From Android M on the alarm is set with setAlarmClock, which fires at the exact
                // time even in Doze idle; older versions use setExact with RTC_WAKEUP.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(res, alarmIntent), alarmIntent);
                    } else {
                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(res, alarmIntent), alarmIntent);
                    }
                } else {
                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP, res, alarmIntent);
                }
                // Kept for mintime, which picks the earliest weekday.
                lun_ = res;
                // For id 5 this key is "timemillisecond205".
                prefs.edit().putLong("timemillisecond" + requestCode(id, 1), res).apply();
            }
            // The Tuesday block repeats the Monday steps with alarm 2; the later weekdays use 3 to
            // 7.
            if (days[i].equals(Martedi)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    alarmIntent = PendingIntent.getBroadcast(context, requestCode(id, 2), intent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    alarmIntent = PendingIntent.getBroadcast(context, requestCode(id, 2), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                calendar.set(Calendar.DATE, GetDay(formatDate, Calendar.TUESDAY));
                calendar.set(Calendar.MONTH, GetMonth(formatDate, Calendar.TUESDAY));
                calendar.set(Calendar.YEAR, GetYear(formatDate, Calendar.TUESDAY));
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(element[0]));
                calendar.set(Calendar.MINUTE, Integer.parseInt(element[1]));
                calendar.set(Calendar.SECOND, 0);
                long res = calendar.getTimeInMillis();
                while (res < (currentTime + 1000)) {
                    res += 1000 * 60 * 60 * 24 * 7;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(res, alarmIntent), alarmIntent);
                    } else {
                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(res, alarmIntent), alarmIntent);
                    }
                } else {
                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP, res, alarmIntent);
                }
                mar_ = res;
                prefs.edit().putLong("timemillisecond" + requestCode(id, 2), res).apply();
            }
            if (days[i].equals(Mercoledi)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    alarmIntent = PendingIntent.getBroadcast(context, requestCode(id, 3), intent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    alarmIntent = PendingIntent.getBroadcast(context, requestCode(id, 3), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                calendar.set(Calendar.DATE, GetDay(formatDate, Calendar.WEDNESDAY));
                calendar.set(Calendar.MONTH, GetMonth(formatDate, Calendar.WEDNESDAY));
                calendar.set(Calendar.YEAR, GetYear(formatDate, Calendar.WEDNESDAY));
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(element[0]));
                calendar.set(Calendar.MINUTE, Integer.parseInt(element[1]));
                calendar.set(Calendar.SECOND, 0);
                long res = calendar.getTimeInMillis();
                while (res < (currentTime + 1000)) {
                    res += 1000 * 60 * 60 * 24 * 7;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(res, alarmIntent), alarmIntent);
                    } else {
                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(res, alarmIntent), alarmIntent);
                    }
                } else {
                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP, res, alarmIntent);
                }
                mer_ = res;
                prefs.edit().putLong("timemillisecond" + requestCode(id, 3), res).apply();
            }
            if (days[i].equals(Giovedi)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    alarmIntent = PendingIntent.getBroadcast(context, requestCode(id, 4), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    alarmIntent = PendingIntent.getBroadcast(context, requestCode(id, 4), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                calendar.set(Calendar.DATE, GetDay(formatDate, Calendar.THURSDAY));
                calendar.set(Calendar.MONTH, GetMonth(formatDate, Calendar.THURSDAY));
                calendar.set(Calendar.YEAR, GetYear(formatDate, Calendar.THURSDAY));
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(element[0]));
                calendar.set(Calendar.MINUTE, Integer.parseInt(element[1]));
                calendar.set(Calendar.SECOND, 0);
                long res = calendar.getTimeInMillis();
                while (res < (currentTime + 1000)) {
                    res += 1000 * 60 * 60 * 24 * 7;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(res, alarmIntent), alarmIntent);
                    } else {
                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(res, alarmIntent), alarmIntent);
                    }
                } else {
                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP, res, alarmIntent);
                }
                gio_ = res;
                prefs.edit().putLong("timemillisecond" + requestCode(id, 4), res).apply();
            }
            if (days[i].equals(Venerdi)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    alarmIntent = PendingIntent.getBroadcast(context, requestCode(id, 5), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    alarmIntent = PendingIntent.getBroadcast(context, requestCode(id, 5), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                calendar.set(Calendar.DATE, GetDay(formatDate, Calendar.FRIDAY));
                calendar.set(Calendar.MONTH, GetMonth(formatDate, Calendar.FRIDAY));
                calendar.set(Calendar.YEAR, GetYear(formatDate, Calendar.FRIDAY));
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(element[0]));
                calendar.set(Calendar.MINUTE, Integer.parseInt(element[1]));
                calendar.set(Calendar.SECOND, 0);
                long res = calendar.getTimeInMillis();
                while (res < (currentTime + 1000)) {
                    res += 1000 * 60 * 60 * 24 * 7;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(res, alarmIntent), alarmIntent);
                    } else {
                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(res, alarmIntent), alarmIntent);
                    }
                } else {
                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP, res, alarmIntent);
                }
                ven_ = res;
                prefs.edit().putLong("timemillisecond" + requestCode(id, 5), res).apply();
            }
            if (days[i].equals(Sabato)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    alarmIntent = PendingIntent.getBroadcast(context, requestCode(id, 6), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    alarmIntent = PendingIntent.getBroadcast(context, requestCode(id, 6), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                calendar.set(Calendar.DATE, GetDay(formatDate, Calendar.SATURDAY));
                calendar.set(Calendar.MONTH, GetMonth(formatDate, Calendar.SATURDAY));
                calendar.set(Calendar.YEAR, GetYear(formatDate, Calendar.SATURDAY));
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(element[0]));
                calendar.set(Calendar.MINUTE, Integer.parseInt(element[1]));
                calendar.set(Calendar.SECOND, 0);
                long res = calendar.getTimeInMillis();
                while (res < (currentTime + 1000)) {
                    res += 1000 * 60 * 60 * 24 * 7;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(res, alarmIntent), alarmIntent);
                    } else {
                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(res, alarmIntent), alarmIntent);
                    }
                } else {
                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP, res, alarmIntent);
                }
                sab_ = res;
                prefs.edit().putLong("timemillisecond" + requestCode(id, 6), res).apply();
            }
            if (days[i].equals(Domenica)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    alarmIntent = PendingIntent.getBroadcast(context, requestCode(id, 7), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    alarmIntent = PendingIntent.getBroadcast(context, requestCode(id, 7), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                calendar.set(Calendar.DATE, GetDay(formatDate, Calendar.SUNDAY));
                calendar.set(Calendar.MONTH, GetMonth(formatDate, Calendar.SUNDAY));
                calendar.set(Calendar.YEAR, GetYear(formatDate, Calendar.SUNDAY));
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(element[0]));
                calendar.set(Calendar.MINUTE, Integer.parseInt(element[1]));
                calendar.set(Calendar.SECOND, 0);
                long res = calendar.getTimeInMillis();
                while (res < (currentTime + 1000)) {
                    res += 1000 * 60 * 60 * 24 * 7;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(res, alarmIntent), alarmIntent);
                    } else {
                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(res, alarmIntent), alarmIntent);
                    }
                } else {
                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP, res, alarmIntent);
                }
                dom_ = res;
                prefs.edit().putLong("timemillisecond" + requestCode(id, 7), res).apply();
            }
        }
        // Runs once after every listed weekday has been armed, so "nextalarm" holds the earliest
        // of them.
        mintime(id);
        // Later calls and NextAlarm start from a fresh current time, and the next ActiveRepeat
        // reads today's date from this calendar.
        calendar = Calendar.getInstance();
    }

    /**
     * Stores the smallest of the seven weekday times as this reminder's "nextalarm".
     */
    private void mintime(int id) {
        long min = Math.min(Math.min(Math.min(Math.min(Math.min(Math.min(lun_, mar_), mer_), gio_), ven_), sab_), dom_);
        prefs.edit().putLong("nextalarm" + String.valueOf(id), min).apply();
        // Restores the starting values, because the next reminder in the same NextAlarm loop
        // reuses these fields and must not inherit this reminder's weekdays.
        lun_ = 9000000000000000001L;
        mar_ = 9000000000000000002L;
        mer_ = 9000000000000000003L;
        gio_ = 9000000000000000004L;
        ven_ = 9000000000000000005L;
        sab_ = 9000000000000000006L;
        dom_ = 9000000000000000007L;
    }

    /**
     * Parses "d/M/yyyy", then steps forward one day at a time, at most six steps, until the
     * weekday matches. It returns that day of the month; today is returned if it already matches.
     */
    private int GetDay(String date, int day) {
        String[] sp = date.split("/");
        GregorianCalendar cal = new GregorianCalendar(Integer.parseInt(sp[2]), Integer.parseInt(sp[1]) - 1, Integer.parseInt(sp[0]));
        while (cal.get(Calendar.DAY_OF_WEEK) != day)
            cal.add(Calendar.DAY_OF_MONTH, 1);
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Returns the zero-based month of the same day, so it can go straight into Calendar.MONTH.
     */
    private int GetMonth(String date, int day) {
        String[] sp = date.split("/");
        GregorianCalendar cal = new GregorianCalendar(Integer.parseInt(sp[2]), Integer.parseInt(sp[1]) - 1, Integer.parseInt(sp[0]));
        while (cal.get(Calendar.DAY_OF_WEEK) != day)
            cal.add(Calendar.DAY_OF_MONTH, 1);
        return cal.get(Calendar.MONTH);
    }

    /**
     * Returns the year of the same day, which differs from today's year when the walk crosses the
     * end of December.
     */
    private int GetYear(String date, int day) {
        String[] sp = date.split("/");
        GregorianCalendar cal = new GregorianCalendar(Integer.parseInt(sp[2]), Integer.parseInt(sp[1]) - 1, Integer.parseInt(sp[0]));
        while (cal.get(Calendar.DAY_OF_WEEK) != day)
            cal.add(Calendar.DAY_OF_MONTH, 1);
        return cal.get(Calendar.YEAR);
    }

    /*------------------------------------------------ non ripetitivo --------------------------------------------------------------------------------*/


    private void active(int id, String ora, String data, String nome) {
        // A one-shot reminder uses alarm 0 of requestCode.
        intent.putExtra("testo", prefs.getString("Il mio messaggio" + id, "testo") + "#" + id + "#" + nome);

        // Arms a one-shot reminder with alarm 0 of requestCode, or drops it from the id list if
        // its time has passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            alarmIntent = PendingIntent.getBroadcast(context, requestCode(id, 0), intent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            alarmIntent = PendingIntent.getBroadcast(context, requestCode(id, 0), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        String[] element = ora.split(":");
        String[] el = data.split("/");

        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.DATE, Integer.parseInt(el[0]));
        // Stored dates are d/M/yyyy with months 1 to 12; Calendar months start at 0.
        calendar.set(Calendar.MONTH, Integer.parseInt(el[1]) - 1);
        calendar.set(Calendar.YEAR, Integer.parseInt(el[2]));
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(element[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(element[1]));
        // Milliseconds still come from the current time, so the alarm time has a sub-second
        // offset.
        calendar.set(Calendar.SECOND, 0);
        long currentTimeMillis = System.currentTimeMillis();

        // Re-read on each call so that additions and removals made by earlier reminders in the
        // same loop are kept.
        String x = Objects.requireNonNull(prefs.getString("", ""));
        id_ = x.split(", ");
        addId = new ArrayList<>(Arrays.asList(id_));

        // Only a time strictly later than now is armed. A time equal to now counts as passed.
        if (calendar.getTimeInMillis() > currentTimeMillis) {
            //setta l'allerta
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                    alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), alarmIntent), alarmIntent);
                } else {
                    alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), alarmIntent), alarmIntent);
                }
            } else {
                alarmMgr.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
            }
            prefs.edit().putLong("timemillisecond" + requestCode(id, 0), calendar.getTimeInMillis()).apply();
            prefs.edit().putLong("nextalarm" + String.valueOf(id), calendar.getTimeInMillis()).apply();
            // The "check" flag records that the id is already in the list, so it is not appended
            // twice.
            if (!prefs.getBoolean("check" + String.valueOf(id), false)) {
                addId.add(String.valueOf(id));
                // The ArrayList prints as "[3, 7, 9]"; cutting the brackets off leaves "3, 7, 9",
                // the same separator the split uses. Starting from an empty list, this gives ",
                // 9", whose empty first entry the loops skip.
                String x2 = String.valueOf(addId).substring(1, String.valueOf(addId).length() - 1);
                prefs.edit().putString("", x2).apply();
            }
            prefs.edit().putBoolean("check" + String.valueOf(id), true).apply();

        } else {
            //tutte le allerte già passate vanno eliminate dai preferiti
            if (prefs.getBoolean("check" + String.valueOf(id), false)) {
                // Removes the first matching entry and writes the shortened list back, so the
                // reminder is not read again.
                addId.remove(String.valueOf(id));
                String x2 = String.valueOf(addId).substring(1, String.valueOf(addId).length() - 1);
                prefs.edit().putString("", x2).apply();
            }
            prefs.edit().putBoolean("check" + String.valueOf(id), false).apply();
            // NextAlarm still reads this run's list, so the stale time must not count as next.
            prefs.edit().putLong("nextalarm" + String.valueOf(id), 9000000000000000001L).apply();
        }
        // Leaves calendar at the current time for the next call.
        calendar = Calendar.getInstance();
    }
}
