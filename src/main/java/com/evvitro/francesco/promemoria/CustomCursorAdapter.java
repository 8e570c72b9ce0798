/*
 * Shows each reminder row of a cursor as a checkbox with its name, id, time, date and repeat text,
 * and arms or cancels the Android alarms behind it when the box is tapped. A tap on an unchecked
 * box sets a one-off alarm for the row's date, or, when "setday<id>" is true, one weekly alarm per
 * chosen weekday; a tap on a checked box cancels them. State lives in SharedPreferences: per-id
 * check flags, a comma-joined list of active ids, each id's next absolute alarm time and the
 * stored time per alarm request code. After every tap NextAlarm rescans that list to publish the
 * earliest upcoming alarm. newView sets up the preferences, alarm intent and AlarmManager fields
 * that bindView and the click handler rely on, so it must run first.
 */
package com.evvitro.francesco.promemoria;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class CustomCursorAdapter extends CursorAdapter implements CompoundButton.OnCheckedChangeListener {
    /**
     * Preference key prefix; NEXT_ALARM + id holds the absolute time in milliseconds of that
     * reminder's next alarm, or the Monday start value 9000000000000000001 when it is not armed.
     */
    private static final String NEXT_ALARM = "nextalarm";
    private Context mContext;
    public SharedPreferences prefs;
    public Intent intent;
    /**
     * Last countdown message built by differenza.
     */
    private String tempo;
    private DatabaseHelper databaseHelper;
    private PendingIntent alarmIntent;
    /**
     * Static, so the active-id list is shared by every adapter instance; it is reloaded from
     * preferences in newView and active and written back after each tap.
     */
    private static ArrayList<String> addId = new ArrayList<>();
    private AlarmManager alarmMgr;
    private Calendar calendar;
    /**
     * Last split of the stored id list, kept only to seed addId.
     */
    private String[] id_;
    /**
     * Per-weekday offsets from now, set by ActiveRepeat for each weekday it arms. The start values
     * differ and sit far above any real offset, so elabora's minimum always picks a real offset
     * when at least one weekday was armed.
     */
    private long lun = 9000000000000000001L;
    private long mar = 9000000000000000002L;
    private long mer = 9000000000000000003L;
    private long gio = 9000000000000000004L;
    private long ven = 9000000000000000005L;
    private long sab = 9000000000000000006L;
    private long dom = 9000000000000000007L;
    /**
     * Absolute alarm times per weekday, the counterparts of the offsets above, reduced by mintime
     * and reset to the same start values afterwards.
     */
    private long lun_ = 9000000000000000001L;
    private long mar_ = 9000000000000000002L;
    private long mer_ = 9000000000000000003L;
    private long gio_ = 9000000000000000004L;
    private long ven_ = 9000000000000000005L;
    private long sab_ = 9000000000000000006L;
    private long dom_ = 9000000000000000007L;


    /**
     * Stores only the context; the other collaborators are created in newView, which CursorAdapter
     * calls before bindView for every new row view.
     */
    CustomCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        mContext = context;
    }

    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup parent) {
        // These shared fields are replaced on every newView call, so the click handlers use
        // whichever instances the latest inflated row created.
        databaseHelper = new DatabaseHelper(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        intent = new Intent(mContext, AlarmReceiver.class);
        alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        calendar = Calendar.getInstance();
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.database, parent, false);
        // Caching the child views in the tag lets bindView reuse a recycled row without calling
        // findViewById again.
        final ViewHolder viewHolder = new ViewHolder();
        viewHolder.ch = v.findViewById(R.id.checkBox1);
        viewHolder.nome = v.findViewById(R.id.nome);
        viewHolder.ripeti = v.findViewById(R.id.ripeti);
        viewHolder.ora = v.findViewById(R.id.ora);
        viewHolder.date = v.findViewById(R.id.data);
        viewHolder.id_ = v.findViewById(R.id.record_id);
        // Loads the comma-joined active-id list. An empty stored string splits into one empty
        // entry, so the list can hold a blank element; NextAlarm skips blank entries.
        id_ = prefs.getString("", "").split(", ");
        addId = new ArrayList<>(Arrays.asList(id_));
        v.setTag(viewHolder);
        return v;
    }


    /**
     * Reads the lint-suppressed getColumnIndex results; each column is fetched by position, so the
     * cursor's column order is fixed: 0 id, 1 name, 2 repeat text, 3 time, 4 date.
     */
    @SuppressLint("Range")
    @Override
    public void bindView(View view, final Context context, final Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        // Registers the empty onCheckedChanged, so setChecked during rebinding arms nothing; only
        // the click listener reacts to user taps.
        holder.ch.setOnCheckedChangeListener(this);
        final String index = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(0)));
        String z = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(3)));
        String x = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(4)));
        String y = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(2)));
        String b;
        // Column 1 may carry a prefix joined to the name by "@#"; only the part after the first
        // "@#" is shown, so "X@#Call" displays "Call".
        if (cursor.getString(cursor.getColumnIndex(cursor.getColumnName(1))).contains("@#"))
            b = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(1))).split(Pattern.quote("@#"))[1];
        else b = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(1)));
        // Packs id, time, date, repeat text and name into the tag, split again on "@" in onClick
        // as positions 0 to 4.
        holder.ch.setTag(index + "@" + z + "@" + x + "@" + y + "@" + b);
        // Restores the box from the stored "check<id>" flag because row views are recycled and
        // keep no state of their own.
        boolean check = prefs.getBoolean("check" + cursor.getString(0), false);
        holder.ch.setChecked(check);
        holder.nome.setText(b);
        holder.id_.setText(cursor.getString(0));
        holder.ora.setText(cursor.getString(3));
        holder.date.setText(cursor.getString(4));
        holder.ripeti.setText(cursor.getString(2));
        // Captured as final so the anonymous click listener can pass the displayed name to ordina.
        final String finalB = b;
        holder.ch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String[] arrayofID = v.getTag().toString().split("@");

                // At click time the checkbox already holds its new state, so true means the user
                // just turned the reminder on.
                if (holder.ch.isChecked()) {
                    // The flag is set before calling active, so active's past-time branch always
                    // finds it true here and takes the id off the list.
                    prefs.edit().putBoolean("check" + arrayofID[0], true).apply();
                    if (prefs.getBoolean("setday" + arrayofID[0], false)) {
                        // ActiveRepeat does not touch the id list, so the weekly path adds the id
                        // here; the one-off path lets active add it only when the alarm is in the
                        // future.
                        addId.add(arrayofID[0]);
                        ActiveRepeat(Integer.parseInt(arrayofID[0]), arrayofID[1], arrayofID[2], arrayofID[3], arrayofID[4], true);
                    } else {
                        active(Integer.parseInt(arrayofID[0]), arrayofID[1], arrayofID[2], arrayofID[4]);
                    }

                    // Stores the name under "nome" plus the row's time text, position 1 of the
                    // tag.
                    prefs.edit().putString("nome" + arrayofID[1], arrayofID[4]).apply();
                } else {
                    prefs.edit().putBoolean("check" + arrayofID[0], false).apply();
                    // From Android S (API 31) a PendingIntent must declare its mutability. This
                    // one is used only to cancel; cancellation matches the request code and the
                    // intent's target, not its extras.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        alarmIntent = PendingIntent.getBroadcast(context, Ced.requestCode(Integer.parseInt(arrayofID[0]), 0), intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    } else {
                        alarmIntent = PendingIntent.getBroadcast(mContext, Ced.requestCode(Integer.parseInt(arrayofID[0]), 0), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }
                    if (prefs.getBoolean("setday" + arrayofID[0], false)) {
                        // Weekly alarms use the request codes of alarms 1 to 7, so they are
                        // cancelled by delete(). The one-off alarm uses alarm 0.
                        delete(Integer.parseInt(arrayofID[0]));
                    } else {
                        // getSystemService can return null, so cancelling is skipped rather than
                        // failing when no AlarmManager is available.
                        if (alarmMgr != null) {
                            alarmMgr.cancel(alarmIntent);
                            alarmIntent.cancel();
                            toast(mContext.getString(R.string.allarmecanc));
                        }
                    }

                    // Removes the first matching entry only; the list is written back to
                    // preferences after the branch.
                    addId.remove(arrayofID[0]);
                    // Writes the Monday start value, which equals 9000000000000000001 here because
                    // elabora resets it after every ActiveRepeat call; NextAlarm reads that value
                    // as not armed.
                    prefs.edit().putLong(NEXT_ALARM + arrayofID[0], lun).apply();
                    // Clears the stored time of the one-off alarm; the weekly times are cleared
                    // inside delete.
                    prefs.edit().remove("timemillisecond" + Ced.requestCode(Integer.parseInt(arrayofID[0]), 0)).apply();
                    // Passes the start value and the name joined by "@#", the same form bindView
                    // strips when it reads column 1.
                    databaseHelper.ordina(Long.parseLong(arrayofID[0]), lun + "@#" + finalB);
                }
                // List.toString gives "[a, b]"; removing the brackets leaves "a, b", the form that
                // newView splits on ", ". A list of a blank entry and "5" round-trips as ", 5".
                String ids = addId.toString();
                String stored = ids.substring(1, ids.length() - 1);
                prefs.edit().putString("", stored).apply();
                // active may have cleared the flag when the chosen time had already passed, so the
                // box is unchecked to match it.
                if (!prefs.getBoolean("check" + arrayofID[0], false)) {
                    holder.ch.setChecked(false);
                }
                // Every tap, on or off, refreshes the published next-event text.
                NextAlarm();
            }
        });

    }


    /**
     * Posts the toast 300 ms later on the Handler of the calling thread, which is the UI thread
     * when called from the click handler.
     */
    private void toast(final String a) {
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(mContext, a, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        };
        handler.postDelayed(runnable, 300);
    }

    /**
     * Finds the smallest offset from now among the stored next-alarm times of the listed ids, then
     * publishes it as "nextevent" text and "nextlong" milliseconds, or the R.string.mai text when
     * nothing is armed.
     */
    private void NextAlarm() {
        // One slot per position in the id list.
        long[] nextalarm;
        String alarmTime;

        // Starts at the not-armed value, so an id whose stored time is that value never lowers the
        // minimum below it once now is added back.
        long presentTime = 9000000000000000001L;

        String finalIDList = Objects.requireNonNull(prefs.getString("", ""));
        String[] idList = finalIDList.split(", ");
        nextalarm = new long[idList.length];

        for (int i = 0; i < idList.length; i++) {
            // Skips the blank entry left by splitting an empty or leading-comma list.
            if (idList[i].length() != 0) {

                // Example: ids ", 3, 5" with id 3 stored at now plus two hours and id 5 at the
                // start value give offsets of two hours and a huge value; the minimum is two
                // hours.
                nextalarm[i] = prefs.getLong(NEXT_ALARM + idList[i], 0) - System.currentTimeMillis();
                if (nextalarm[i] < presentTime) {
                    presentTime = nextalarm[i];

                }
            }
        }

        // Still at least the starting value with now added back means no active id had a real
        // time: an id that is not armed stores the starting value as its next alarm.
        if (presentTime + System.currentTimeMillis() < 9000000000000000001L) {
            // "format_key" defaults to true and selects a 24-hour pattern; false gives a 12-hour
            // pattern with an AM/PM marker.
            if (prefs.getBoolean("format_key", true)) {
                alarmTime = "dd/MM/yyyy HH:mm";
            } else {
                alarmTime = "dd/MM/yyyy hh:mm a";
            }

            prefs.edit().putString("nextevent", getDate(System.currentTimeMillis() + presentTime, alarmTime)).apply();
            // Stores the absolute time again by adding now back to the minimum offset.
            prefs.edit().putLong("nextlong", presentTime + System.currentTimeMillis()).apply();

        } else prefs.edit().putString("nextevent", mContext.getString(R.string.mai)).apply();
        // When "notifica" is true, which is its default, ForegroundService is started with the
        // given action after each recomputation.
        if (prefs.getBoolean("notifica", true)) {
            Intent serviceIntent = new Intent(mContext, ForegroundService.class);
            serviceIntent.setAction("com.truiton.foregroundservice.action.startforeground");
            mContext.startService(serviceIntent);
        }
    }


    /**
     * Formats epoch milliseconds with SimpleDateFormat in the default locale and time zone.
     */
    private static String getDate(long milliSeconds, String dateFormat) {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * Cancels all seven weekly alarms of reminder idd. Their request codes are those of alarms 1
     * (Monday) through 7 (Sunday) in Ced.requestCode, matching ActiveRepeat.
     */
    private void delete(int idd) {
        // Goes through all seven weekday codes even if only some were armed; cancelling a
        // PendingIntent with nothing scheduled has no effect.
        for (int i = 1; i < 8; i++) {
            int q = Ced.requestCode(idd, i);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                alarmIntent = PendingIntent.getBroadcast(mContext, q, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            } else {
                alarmIntent = PendingIntent.getBroadcast(mContext, q, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            }
            if (alarmMgr != null) {
                alarmMgr.cancel(alarmIntent);
                alarmIntent.cancel();
            }
            // Clears the stored time for each weekday code so no stale time is left for that code.
            prefs.edit().remove("timemillisecond" + q).apply();
        }
        // One toast for all seven cancellations.
        toast(mContext.getString(R.string.allarmecanc));
    }

    /**
     * Arms one weekly alarm for each weekday listed in "day<id>". Each weekday gets its own
     * request code, Ced.requestCode(id, q), with Monday as q=1 and Sunday as q=7. The
     * parameters oraa and date are not read; the time comes from "ora<id>" instead.
     */
    private void ActiveRepeat(int idss, String oraa, String date, String day, String nome, boolean accendi) {
        String[] splitted = null;
        String[] day_ = null;
        String ID2 = "ora";
        String ID3 = "day";
        String alarm_text = "Il mio messaggio";
        String niente = "";
        String LUNEDI = niente;
        String MARTEDI = niente;
        String MERCOLEDI = niente;
        String GIOVEDI = niente;
        String VENERDI = niente;
        String SABATO = niente;
        String DOMENICA = niente;
        String oggi;
        int q;
        // The extra is written into the shared intent field, so every PendingIntent built
        // afterwards carries it; FLAG_UPDATE_CURRENT replaces the extras of an existing one with
        // the same request code.
        intent.putExtra("testo", prefs.getString(alarm_text + idss, "testo") + "#" + idss + "#" + nome);
        int day_oggi = calendar.get(Calendar.DAY_OF_MONTH);
        int mese_oggi = calendar.get(Calendar.MONTH) + 1;
        int anno_oggi = calendar.get(Calendar.YEAR);
        // Today as unpadded d/M/yyyy, the format GetDay, GetMonth and GetYear parse back.
        oggi = String.valueOf(day_oggi) + '/' + String.valueOf(mese_oggi) + '/' + String.valueOf(anno_oggi);
        // The stored time defaults to "00:00" when no "ora<id>" preference exists.
        splitted = prefs.getString(ID2 + idss, "00:00").split(":");
        // Drops one leading zero so "08" becomes "8" before parsing.
        if (splitted[0].startsWith("0")) {
            splitted[0] = splitted[0].substring(1);
        }
        if (splitted[1].startsWith("0")) {
            splitted[1] = splitted[1].substring(1);
        }
        String DAYy = prefs.getString(ID3 + idss, "day");
        // Weekdays are stored joined by ", "; the default "day" matches no weekday label, so
        // nothing is armed.
        day_ = DAYy.split(", ");
        int giorno = calendar.get(Calendar.DAY_OF_WEEK);
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] dayname = dfs.getShortWeekdays();
        niente = dayname[giorno];

        // Each label is the first three characters of a weekday string resource, so a "day<id>"
        // entry must equal exactly that to match.
        LUNEDI = mContext.getString(R.string.lunedi).substring(0, 3);
        MARTEDI = mContext.getString(R.string.martedi).substring(0, 3);
        MERCOLEDI = mContext.getString(R.string.mercoledi).substring(0, 3);
        GIOVEDI = mContext.getString(R.string.giovedi).substring(0, 3);
        VENERDI = mContext.getString(R.string.venerdi).substring(0, 3);
        SABATO = mContext.getString(R.string.sabato).substring(0, 3);
        DOMENICA = mContext.getString(R.string.domenica).substring(0, 3);

        long now = System.currentTimeMillis();
        // Each entry matches at most one weekday branch; entries that match none are ignored.
        for (int i = 0; i < day_.length; i++) {
            // Resets the shared calendar to now before each weekday so the previous branch's date
            // does not carry over.
            calendar.setTimeInMillis(System.currentTimeMillis());
            if (day_[i].equals(LUNEDI)) {
                q = 1;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    alarmIntent = PendingIntent.getBroadcast(mContext, Ced.requestCode(idss, q), intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    alarmIntent = PendingIntent.getBroadcast(mContext, Ced.requestCode(idss, q), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                // The helpers return the first date on or after today with that weekday.
                calendar.set(Calendar.DAY_OF_MONTH, GetDay(oggi, Calendar.MONDAY));
                calendar.set(Calendar.MONTH, GetMonth(oggi, Calendar.MONDAY));
                calendar.set(Calendar.YEAR, GetYear(oggi, Calendar.MONDAY));
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(splitted[0]));
                calendar.set(Calendar.MINUTE, Integer.parseInt(splitted[1]));
                calendar.set(Calendar.SECOND, 0);
                long alarm = calendar.getTimeInMillis();
                // Example: it is Monday 10:00 and the alarm is Monday 08:00; GetDay returns today,
                // 08:00 is past, and one 604,800,000 ms step moves it to next Monday 08:00.
                if (alarm < now) {
                    while (alarm < now)
                        alarm = alarm + (60 * 60 * 1000 * 24 * 7); //millisecondi in 7 giorni
                }
                // setAlarmClock fires at the exact time and is allowed during idle modes; below M
                // the alarm uses setExact with RTC_WAKEUP.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {

                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(alarm, alarmIntent), alarmIntent);

                    } else {
                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(alarm, alarmIntent), alarmIntent);
                    }
                } else {
                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP, alarm, alarmIntent);
                }
                // Keeps both the offset for the countdown toast and the absolute time for the
                // stored next alarm.
                lun = alarm - now;
                lun_ = alarm;
                // Stores the armed time under this weekday's request code; delete removes the same
                // keys.
                prefs.edit().putLong("timemillisecond" + Ced.requestCode(idss, q), alarm).apply();
            }
            if (day_[i].equals(MARTEDI)) {
                q = 2;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    alarmIntent = PendingIntent.getBroadcast(mContext, Ced.requestCode(idss, q), intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    alarmIntent = PendingIntent.getBroadcast(mContext, Ced.requestCode(idss, q), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }


                calendar.set(Calendar.DAY_OF_MONTH, GetDay(oggi, Calendar.TUESDAY));
                calendar.set(Calendar.MONTH, GetMonth(oggi, Calendar.TUESDAY));
                calendar.set(Calendar.YEAR, GetYear(oggi, Calendar.TUESDAY));
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(splitted[0]));
                calendar.set(Calendar.MINUTE, Integer.parseInt(splitted[1]));
                calendar.set(Calendar.SECOND, 0);
                long alarm = calendar.getTimeInMillis();
                if (alarm < now) {
                    while (alarm < now)
                        alarm = alarm + (60 * 60 * 1000 * 24 * 7); //millisecondi in 7 giorni
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {

                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(alarm, alarmIntent), alarmIntent);

                    } else {
                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(alarm, alarmIntent), alarmIntent);
                    }
                } else {
                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP, alarm, alarmIntent);
                }
                mar = alarm - now;
                mar_ = alarm;
                prefs.edit().putLong("timemillisecond" + Ced.requestCode(idss, q), alarm).apply();
            }
            if (day_[i].equals(MERCOLEDI)) {
                q = 3;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    alarmIntent = PendingIntent.getBroadcast(mContext, Ced.requestCode(idss, q), intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    alarmIntent = PendingIntent.getBroadcast(mContext, Ced.requestCode(idss, q), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                calendar.set(Calendar.DAY_OF_MONTH, GetDay(oggi, Calendar.WEDNESDAY));
                calendar.set(Calendar.MONTH, GetMonth(oggi, Calendar.WEDNESDAY));
                calendar.set(Calendar.YEAR, GetYear(oggi, Calendar.WEDNESDAY));
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(splitted[0]));
                calendar.set(Calendar.MINUTE, Integer.parseInt(splitted[1]));
                calendar.set(Calendar.SECOND, 0);
                long alarm = calendar.getTimeInMillis();
                if (alarm < now) {
                    while (alarm < now)
                        alarm = alarm + (60 * 60 * 1000 * 24 * 7); //millisecondi in 7 giorni
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {

                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(alarm, alarmIntent), alarmIntent);

                    } else {
                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(alarm, alarmIntent), alarmIntent);
                    }
                } else {
                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP, alarm, alarmIntent);
                }
                mer = alarm - now;
                mer_ = alarm;
                prefs.edit().putLong("timemillisecond" + Ced.requestCode(idss, q), alarm).apply();
            }
            if (day_[i].equals(GIOVEDI)) {
                q = 4;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    alarmIntent = PendingIntent.getBroadcast(mContext, Ced.requestCode(idss, q), intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    alarmIntent = PendingIntent.getBroadcast(mContext, Ced.requestCode(idss, q), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                calendar.set(Calendar.DAY_OF_MONTH, GetDay(oggi, Calendar.THURSDAY));
                calendar.set(Calendar.MONTH, GetMonth(oggi, Calendar.THURSDAY));
                calendar.set(Calendar.YEAR, GetYear(oggi, Calendar.THURSDAY));
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(splitted[0]));
                calendar.set(Calendar.MINUTE, Integer.parseInt(splitted[1]));
                calendar.set(Calendar.SECOND, 0);
                long alarm = calendar.getTimeInMillis();
                if (alarm < now) {
                    while (alarm < now)
                        alarm = alarm + (60 * 60 * 1000 * 24 * 7); //millisecondi in 7 giorni
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {

                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(alarm, alarmIntent), alarmIntent);

                    } else {
                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(alarm, alarmIntent), alarmIntent);
                    }
                } else {
                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP, alarm, alarmIntent);
                }
                gio = alarm - now;
                gio_ = alarm;
                prefs.edit().putLong("timemillisecond" + Ced.requestCode(idss, q), alarm).apply();
            }
            if (day_[i].equals(VENERDI)) {
                q = 5;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    alarmIntent = PendingIntent.getBroadcast(mContext, Ced.requestCode(idss, q), intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    alarmIntent = PendingIntent.getBroadcast(mContext, Ced.requestCode(idss, q), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                calendar.set(Calendar.DAY_OF_MONTH, GetDay(oggi, Calendar.FRIDAY));
                calendar.set(Calendar.MONTH, GetMonth(oggi, Calendar.FRIDAY));
                calendar.set(Calendar.YEAR, GetYear(oggi, Calendar.FRIDAY));
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(splitted[0]));
                calendar.set(Calendar.MINUTE, Integer.parseInt(splitted[1]));
                calendar.set(Calendar.SECOND, 0);
                long alarm = calendar.getTimeInMillis();
                if (alarm < now) {
                    while (alarm < now)
                        alarm = alarm + (60 * 60 * 1000 * 24 * 7); //millisecondi in 7 giorni
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {

                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(alarm, alarmIntent), alarmIntent);

                    } else {
                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(alarm, alarmIntent), alarmIntent);
                    }
                } else {
                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP, alarm, alarmIntent);
                }
                ven = alarm - now;
                ven_ = alarm;
                prefs.edit().putLong("timemillisecond" + Ced.requestCode(idss, q), alarm).apply();
            }
            if (day_[i].equals(SABATO)) {
                q = 6;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    alarmIntent = PendingIntent.getBroadcast(mContext, Ced.requestCode(idss, q), intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    alarmIntent = PendingIntent.getBroadcast(mContext, Ced.requestCode(idss, q), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                calendar.set(Calendar.DAY_OF_MONTH, GetDay(oggi, Calendar.SATURDAY));
                calendar.set(Calendar.MONTH, GetMonth(oggi, Calendar.SATURDAY));
                calendar.set(Calendar.YEAR, GetYear(oggi, Calendar.SATURDAY));
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(splitted[0]));
                calendar.set(Calendar.MINUTE, Integer.parseInt(splitted[1]));
                calendar.set(Calendar.SECOND, 0);
                long alarm = calendar.getTimeInMillis();
                if (alarm < now) {
                    while (alarm < now)
                        alarm = alarm + (60 * 60 * 1000 * 24 * 7); //millisecondi in 7 giorni
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {

                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(alarm, alarmIntent), alarmIntent);

                    } else {
                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(alarm, alarmIntent), alarmIntent);
                    }
                } else {
                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP, alarm, alarmIntent);
                }
                sab = alarm - now;
                sab_ = alarm;
                prefs.edit().putLong("timemillisecond" + Ced.requestCode(idss, q), alarm).apply();
            }
            if (day_[i].equals(DOMENICA)) {
                q = 7;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    alarmIntent = PendingIntent.getBroadcast(mContext, Ced.requestCode(idss, q), intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    alarmIntent = PendingIntent.getBroadcast(mContext, Ced.requestCode(idss, q), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                calendar.set(Calendar.DAY_OF_MONTH, GetDay(oggi, Calendar.SUNDAY));
                calendar.set(Calendar.MONTH, GetMonth(oggi, Calendar.SUNDAY));
                calendar.set(Calendar.YEAR, GetYear(oggi, Calendar.SUNDAY));
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(splitted[0]));
                calendar.set(Calendar.MINUTE, Integer.parseInt(splitted[1]));
                calendar.set(Calendar.SECOND, 0);
                long alarm = calendar.getTimeInMillis();
                if (alarm < now) {
                    while (alarm < now)
                        alarm = alarm + (60 * 60 * 1000 * 24 * 7); //millisecondi in 7 giorni
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {

                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(alarm, alarmIntent), alarmIntent);

                    } else {
                        alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(alarm, alarmIntent), alarmIntent);
                    }
                } else {
                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP, alarm, alarmIntent);
                }
                dom = alarm - now;
                dom_ = alarm;
                prefs.edit().putLong("timemillisecond" + Ced.requestCode(idss, q), alarm).apply();
            }


        }

        // The only caller passes true, so the countdown to the nearest armed weekday is always
        // shown.
        if (accendi) {
            elabora();
        }
        prefs.edit().remove(NEXT_ALARM + String.valueOf(idss)).apply();
        // mintime writes the earliest absolute time as this id's next alarm; with no weekday armed
        // it writes the Monday start value, which NextAlarm treats as not armed.
        mintime(idss);
        // The shared calendar was moved to a future weekday, so a fresh instance is made for later
        // calls.
        calendar = Calendar.getInstance();
    }

    /**
     * Stores the smallest of the seven absolute weekday times as reminder id's next alarm, then
     * resets them so the next ActiveRepeat call starts clean.
     */
    private void mintime(int id) {
        long min = Math.min(Math.min(Math.min(Math.min(Math.min(Math.min(lun_, mar_), mer_), gio_), ven_), sab_), dom_);
        prefs.edit().putLong(NEXT_ALARM + String.valueOf(id), min).apply();

        lun_ = 9000000000000000001L;
        mar_ = 9000000000000000002L;
        mer_ = 9000000000000000003L;
        gio_ = 9000000000000000004L;
        ven_ = 9000000000000000005L;
        sab_ = 9000000000000000006L;
        dom_ = 9000000000000000007L;
    }

    /**
     * Toasts the countdown to the nearest armed weekday, then resets the offsets; it must run
     * before the next ActiveRepeat call reuses them.
     */
    private void elabora() {
        differenza(Math.min(Math.min(Math.min(Math.min(Math.min(Math.min(lun, mar), mer), gio), ven), sab), dom));
        lun = 9000000000000000001L;
        mar = 9000000000000000002L;
        mer = 9000000000000000003L;
        gio = 9000000000000000004L;
        ven = 9000000000000000005L;
        sab = 9000000000000000006L;
        dom = 9000000000000000007L;
    }


    /**
     * Parses d/M/yyyy, then steps forward a day at a time until the weekday matches, at most six
     * steps, and returns the day of month.
     */
    private int GetDay(String day, int giorno) {
        String[] splitted = day.split("/");

        // GregorianCalendar months are zero-based, hence the minus one.
        GregorianCalendar gcalendar = new GregorianCalendar(Integer.parseInt(splitted[2]), Integer.parseInt(splitted[1]) - 1, Integer.parseInt(splitted[0]));
        while (gcalendar.get(Calendar.DAY_OF_WEEK) != giorno) {
            //aggiungi 1 al giorno
            gcalendar.add(Calendar.DATE, 1);
        }
        return gcalendar.get(Calendar.DAY_OF_MONTH);

    }

    /**
     * Same forward search as GetDay; returns the zero-based month, which is what
     * Calendar.set(MONTH) expects. Example: from the 30th of a 30-day month on a Friday, asking
     * for Sunday lands on the 2nd of the next month.
     */
    private int GetMonth(String day, int giorno) {
        String[] splitted = day.split("/");

        GregorianCalendar gcalendar = new GregorianCalendar(Integer.parseInt(splitted[2]), Integer.parseInt(splitted[1]) - 1, Integer.parseInt(splitted[0]));
        while (gcalendar.get(Calendar.DAY_OF_WEEK) != giorno) {
            //aggiungi 1 al giorno
            gcalendar.add(Calendar.DATE, 1);
        }
        return gcalendar.get(Calendar.MONTH);

    }

    /**
     * Same forward search again, returning the year so a search that crosses into January gets the
     * new year.
     */
    private int GetYear(String day, int giorno) {
        String[] splitted = day.split("/");

        GregorianCalendar gcalendar = new GregorianCalendar(Integer.parseInt(splitted[2]), Integer.parseInt(splitted[1]) - 1, Integer.parseInt(splitted[0]));
        while (gcalendar.get(Calendar.DAY_OF_WEEK) != giorno) {
            //aggiungi 1 al giorno
            gcalendar.add(Calendar.DATE, 1);
        }
        return gcalendar.get(Calendar.YEAR);

    }

    /**
     * Arms a one-off alarm at "date" (d/M/yyyy) and the "ora<id>" time, using alarm 0 of
     * Ced.requestCode. A time not after now arms nothing and unchecks the reminder.
     */
    private void active(int id, String oraa, String date, String testo) {
        String alarm_text = "Il mio messaggio";

        // Builds the alarm text as stored message, "#", id, "#", name, the same layout
        // ActiveRepeat uses.
        intent.putExtra("testo", prefs.getString(alarm_text + String.valueOf(id), "testo") + "#" + id + "#" + testo);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            alarmIntent = PendingIntent.getBroadcast(mContext, Ced.requestCode(id, 0), intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            alarmIntent = PendingIntent.getBroadcast(mContext, Ced.requestCode(id, 0), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        String ID2 = "ora";
        String[] splitted = prefs.getString(ID2 + id, "00:00").split(":");
        // The date comes from the row's date column and must split on "/" into day, month and
        // year.
        String[] splitted_ = date.split("/");
        if (splitted[0].startsWith("0")) {
            splitted[0] = splitted[0].substring(1);
        }
        if (splitted[1].startsWith("0")) {
            splitted[1] = splitted[1].substring(1);
        }

        // Starts from now so the fields not set below, such as milliseconds, come from the current
        // time.
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(splitted_[0]));
        calendar.set(Calendar.MONTH, Integer.parseInt(splitted_[1]) - 1);
        calendar.set(Calendar.YEAR, Integer.parseInt(splitted_[2]));
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(splitted[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(splitted[1]));
        calendar.set(Calendar.SECOND, 0);

        long milliseconds = calendar.getTimeInMillis();
        long milliseconds_now = System.currentTimeMillis();

        // Reloads the id list so changes from the click handler and other rows are included before
        // this id is added or removed.
        id_ = prefs.getString("", "").split(", ");
        addId = new ArrayList<>(Arrays.asList(id_));


        // A time equal to now counts as past, so only strictly future alarms are armed.
        if (milliseconds > milliseconds_now) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {

                    alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), alarmIntent), alarmIntent);

                } else {
                    alarmMgr.setAlarmClock(new AlarmManager.AlarmClockInfo(calendar.getTimeInMillis(), alarmIntent), alarmIntent);
                }
            } else {
                alarmMgr.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
            }
            prefs.edit().putLong("timemillisecond" + Ced.requestCode(id, 0), calendar.getTimeInMillis()).apply();
            // Shows the countdown from now to the armed time.
            differenza(calendar.getTimeInMillis() - milliseconds_now);
            addId.add(String.valueOf(id));

            // Records this reminder's absolute next alarm for NextAlarm.
            prefs.edit().putLong(NEXT_ALARM + String.valueOf(id), milliseconds).apply();

        } else {
            toast(mContext.getString(R.string.e_avvenuto));
            // Reached from the click handler with the flag already true, so the id is taken off
            // the list and the list is saved at once.
            if (prefs.getBoolean("check" + String.valueOf(id), false)) {
                addId.remove(String.valueOf(id));
                String ids = addId.toString();
                String stored = ids.substring(1, ids.length() - 1);
                prefs.edit().putString("", stored).apply();

            }
            prefs.edit().putBoolean("check" + String.valueOf(id), false).apply();
        }
        // Replaces the shared calendar that was moved to the alarm date.
        calendar = Calendar.getInstance();
    }


    /**
     * Breaks a millisecond span into days, hours and minutes and toasts a sentence of the form
     * "esara N days, N hours and N minutes", with singular words for a count of 1.
     */
    private void differenza(long tempo_rimasto) {
        // Example: 90,061,000 ms is 1 day (86,400,000), leaving 3,661,000, which is 1 hour
        // (3,600,000), leaving 61,000, which is 1 minute.
        long day = TimeUnit.MILLISECONDS.toDays(tempo_rimasto);
        long millisR = tempo_rimasto - TimeUnit.DAYS.toMillis(day);

        long hours = TimeUnit.MILLISECONDS.toHours(millisR);
        long millisHR = millisR - TimeUnit.HOURS.toMillis(hours);

        long minutes = TimeUnit.MILLISECONDS.toMinutes(millisHR);
        long millisHMR = millisHR - TimeUnit.MINUTES.toMillis(minutes);

        long seconds = TimeUnit.MILLISECONDS.toSeconds(millisHMR);

        String day_ = String.valueOf(day);
        String hours_ = String.valueOf(hours);
        String minute_ = String.valueOf(minutes);
        String seconds_ = String.valueOf(seconds);

        String raTempo = mContext.getString(R.string._giorni);
        String raTempo_ = mContext.getString(R.string._ore);
        String minutoo;
        // Only a count of exactly one takes the singular word; zero and larger counts use the
        // plural.
        if (minute_.equals("1"))
            minutoo = mContext.getString(R.string.minuto);
        else minutoo = mContext.getString(R.string.minuti);
        String e = mContext.getString(R.string.e);
        String aLE = mContext.getString(R.string.esara) + " ";

        if (day_.equals("1")) raTempo = mContext.getString(R.string._giorno);

        if (hours_.equals("1")) raTempo_ = mContext.getString(R.string._ora);
        // Zero days drops the day part, and zero hours drops the hour part, so short spans read as
        // just minutes.
        if (day_.equals("0")) {
            if (hours_.equals("0"))
                tempo = aLE + minute_ + " " + minutoo;
            else tempo = aLE + hours_ + " " + raTempo_ + " " + e + " " + minute_ + " " + minutoo;
        } else if (hours_.equals("0"))
            tempo = aLE + day_ + " " + raTempo + " " + e + " " + minute_ + " " + minutoo;
        else
            tempo = aLE + day_ + " " + raTempo + ", " + hours_ + " " + raTempo_ + " " + e + " " + minute_ + " " + minutoo;
        // Under one minute all three counts are zero, and the R.string.proevento text replaces the
        // countdown.
        if (day_.equals("0") && hours_.equals("0") && minute_.equals("0"))
            tempo = mContext.getString(R.string.proevento);
        toast(tempo);

    }


    /**
     * Holds the row's child views, stored as the view tag in newView and read back in bindView.
     */
    private static class ViewHolder {
        CheckBox ch;
        TextView nome;
        TextView ripeti;
        TextView ora;
        TextView date;
        TextView id_;


    }

    /**
     * Left empty; arming and cancelling happen in the click listener, so setChecked during binding
     * has no side effect.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

    }
}
