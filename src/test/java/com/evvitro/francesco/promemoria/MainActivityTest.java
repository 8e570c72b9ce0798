/*
 * Robolectric tests drive the main screen end to end: each one launches it, works its add, edit,
 * delete, delete-all, search and menu controls as a user would, then checks the list rows, the
 * per-id keys in the default SharedPreferences and the alarms held by the shadow AlarmManager.
 * Reminders seeds stored reminders when a test needs data before launch. The helpers idle the main
 * looper after each click, because dialogs and list refreshes are posted rather than run in place.
 * Some tests then construct Ced on the activity and check the next event and the armed alarms it
 * leaves behind.
 */
package com.evvitro.francesco.promemoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import utils.SettingsActivity;
import utils.SettingsActivityWithRingrone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Fresh for each test in setUp; prefs is the same default store that Reminders writes and the
     * assertions read back.
     */
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Starts MainActivity from the package's launcher intent; setup() brings it to resumed, and
     * idling runs its posted work before the caller inspects views.
     */
    private MainActivity launch() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void launcherShowsStoredReminderAndNextEvent() {
        // Tomorrow at 08:30, so the reminder is in the future whatever the time of day when the
        // test runs.
        Calendar domani = Reminders.daysFromNowAt(1, 8, 30);
        // Stored as an active one-shot before launch, so the screen has to load it from storage.
        Reminders.store(context, "Medicina", "08:30", Reminders.date(domani), "", true);

        MainActivity activity = launch();

        ListView lista = activity.findViewById(R.id.lista);
        assertEquals(1, lista.getAdapter().getCount());
        assertEquals("Medicina", rowName(lista, 0));
        TextView prossimo = activity.findViewById(R.id.prossimo);
        // The label is followed by the minute-precision dd/MM/yyyy HH:mm form of tomorrow 08:30.
        assertEquals(activity.getString(R.string.nextevent) + " " + new SimpleDateFormat("dd/MM/yyyy HH:mm").format(domani.getTime()),
                prossimo.getText().toString());
        // Started intents and services are read in the order they were queued: first the
        // overlay-permission request, then the foreground service with its start action.
        Intent overlay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("com.truiton.foregroundservice.action.startforeground", shadowOf(activity).getNextStartedService().getAction());

        // A one-shot whose time went by unfired a week ago is dropped, not shown again.
        Calendar passato = Calendar.getInstance();
        // Due a week ago, one hour later in the day than now.
        passato.add(Calendar.DATE, -7);
        passato.add(Calendar.HOUR_OF_DAY, 1);
        int perso = Reminders.store(context, "Perso", new SimpleDateFormat("HH:mm").format(passato.getTime()), Reminders.date(passato), "", true);
        // The nextalarm key records a due moment that is already past.
        prefs.edit().putLong("nextalarm" + perso, passato.getTimeInMillis()).apply();
        // Rebuilding must leave tomorrow's reminder as the next event, so the week-old one is not
        // picked.
        new Ced(activity);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(domani.getTime()), prefs.getString("nextevent", null));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so that a dialog shown by posted code exists; the cast expects the AppCompat
     * dialog type that the forms use.
     */
    private static AlertDialog latestDialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Fills the open add or edit form: name, time, and the weekdays (indexes from Monday) or,
     * with none, the date.
     */
    private static void fillAndSave(String nome, Calendar quando, int... giorni) {
        AlertDialog form = latestDialog();
        ((EditText) form.findViewById(R.id.nome)).setText(nome);
        ((EditText) form.findViewById(R.id.messaggio)).setText("Messaggio di " + nome);
        // Hour and minute are set separately; seconds are not part of the form.
        TimePicker ora = form.findViewById(R.id.ora);
        ora.setCurrentHour(quando.get(Calendar.HOUR_OF_DAY));
        ora.setCurrentMinute(quando.get(Calendar.MINUTE));
        ((DatePicker) form.findViewById(R.id.data)).updateDate(quando.get(Calendar.YEAR), quando.get(Calendar.MONTH), quando.get(Calendar.DATE));
        LinearLayout giorniView = form.findViewById(R.id.giorni);
        // Each index is a child position in the weekday row, so 0 and 2 tick Monday and Wednesday.
        for (int giorno : giorni) {
            ((CheckBox) giorniView.getChildAt(giorno)).setChecked(true);
        }
        // The positive button saves; the idle that follows lets the list refresh and the arming
        // run.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private AlarmManager alarms() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Ced keeps the milliseconds of the moment it arms a one-shot reminder.
     */
    private void assertAlarmAt(Calendar quando) {
        // The 999 ms delta lets the trigger carry a sub-second part but not a whole second:
        // expected ...000 with actual ...742 passes, while ...000 against ...000+1000 fails.
        assertEquals(quando.getTimeInMillis(), shadowOf(alarms()).peekNextScheduledAlarm().getTriggerAtMs(), 999);
    }

    private static String rowName(ListView lista, int position) {
        // Builds the row from the adapter instead of reading laid-out ListView children, so it
        // works without a layout pass.
        View row = lista.getAdapter().getView(position, null, lista);
        return ((TextView) row.findViewById(R.id.nome)).getText().toString();
    }

    /**
     * Each call launches a new activity, so tests add a second reminder by clicking the add button
     * on the activity they already have.
     */
    private MainActivity addReminder(String nome, Calendar quando, int... giorni) {
        MainActivity activity = launch();
        activity.findViewById(R.id.aggiungi).performClick();
        fillAndSave(nome, quando, giorni);
        return activity;
    }

    @Test
    public void addArmsTheNewReminderAtItsTime() {
        Calendar quando = Reminders.daysFromNowAt(1, 8, 30);
        MainActivity activity = addReminder("Medicina", quando);

        assertAlarmAt(quando);
        ListView lista = activity.findViewById(R.id.lista);
        assertEquals("Medicina", rowName(lista, 0));
        long id = lista.getAdapter().getItemId(0);
        // The empty key holds the comma-separated list of active ids; with one reminder it is just
        // that id.
        assertEquals(String.valueOf(id), prefs.getString("", ""));
        assertTrue(prefs.getBoolean("check" + id, false));
        assertEquals("Messaggio di Medicina", prefs.getString("Il mio messaggio" + id, null));
        assertEquals("08:30", prefs.getString("ora" + id, null));
    }

    @Test
    public void addWeeklyArmsOneAlarmPerWeekday() {
        // Weekday indexes 0 and 2 give two alarms, and the stored day string joins their short
        // names with ", ".
        addReminder("Palestra", Reminders.daysFromNowAt(1, 18, 0), 0, 2);

        assertEquals(2, shadowOf(alarms()).getScheduledAlarms().size());
        long id = Long.parseLong(prefs.getString("", ""));
        assertEquals("Lun, Mer", prefs.getString("day" + id, null));
        assertTrue(prefs.getBoolean("setday" + id, false));
        assertEquals("", prefs.getString("data" + id, null));
    }

    @Test
    public void emptyNameIsRefused() {
        // A name of only spaces is refused like an empty one: a toast, no row and no alarm.
        MainActivity activity = addReminder("  ", Reminders.daysFromNowAt(1, 8, 30));

        assertEquals(activity.getString(R.string.nome_vuoto), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) activity.findViewById(R.id.lista)).getAdapter().getCount());
        assertEquals(0, shadowOf(alarms()).getScheduledAlarms().size());
    }

    @Test
    public void duplicateNameIsRefused() {
        MainActivity activity = addReminder("Medicina", Reminders.daysFromNowAt(1, 8, 30));
        activity.findViewById(R.id.aggiungi).performClick();
        // A repeated name is refused even with a different time, so the count stays at 1.
        fillAndSave("Medicina", Reminders.daysFromNowAt(1, 9, 0));

        assertEquals(activity.getString(R.string.nome_esiste), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((ListView) activity.findViewById(R.id.lista)).getAdapter().getCount());
    }

    @Test
    public void editRewritesNameAndTime() {
        MainActivity activity = addReminder("Medicina", Reminders.daysFromNowAt(1, 8, 30));
        ListView lista = activity.findViewById(R.id.lista);
        // Tapping a row opens the edit form already filled with that reminder's name.
        lista.performItemClick(null, 0, lista.getAdapter().getItemId(0));
        assertEquals("Medicina", ((EditText) latestDialog().findViewById(R.id.nome)).getText().toString());
        Calendar nuova = Reminders.daysFromNowAt(1, 10, 15);
        fillAndSave("Vitamine", nuova);

        assertEquals("Vitamine", rowName(lista, 0));
        // Exactly one alarm after the edit: the old time is replaced, not added to.
        assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
        assertAlarmAt(nuova);
    }

    /**
     * The row checkbox unticks through the adapter's own copy of the active list, which must not
     * bring the deleted reminder back.
     */
    @Test
    public void deleteCancelsTheAlarmAndDropsTheRow() {
        // The one-shot Dentista plus Palestra on three weekdays arm four alarms; deleting Dentista
        // must leave three.
        MainActivity activity = addReminder("Dentista", Reminders.daysFromNowAt(1, 9, 15));
        long dentista = Long.parseLong(prefs.getString("", ""));
        activity.findViewById(R.id.aggiungi).performClick();
        fillAndSave("Palestra", Reminders.daysFromNowAt(1, 18, 30), 0, 2, 4);
        ListView lista = activity.findViewById(R.id.lista);
        // The long-click listener is called directly with Dentista's stored id as the row id,
        // because the row itself is never laid out.
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, 0, dentista);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(3, shadowOf(alarms()).getScheduledAlarms().size());
        assertEquals(1, lista.getAdapter().getCount());
        // Unticking the remaining weekly reminder and rebuilding through Ced must clear every
        // alarm, empty the active list and show the never label as the next event.
        lista.getChildAt(0).findViewById(R.id.checkBox1).performClick();
        idle();
        new Ced(activity);

        assertEquals(0, shadowOf(alarms()).getScheduledAlarms().size());
        assertEquals("", prefs.getString("", null));
        assertEquals(activity.getString(R.string.nextevent) + " " + activity.getString(R.string.mai),
                ((TextView) activity.findViewById(R.id.prossimo)).getText().toString());
    }

    @Test
    public void deleteAllCancelsEveryAlarm() {
        MainActivity activity = addReminder("Medicina", Reminders.daysFromNowAt(1, 8, 30));
        activity.findViewById(R.id.aggiungi).performClick();
        fillAndSave("Palestra", Reminders.daysFromNowAt(1, 18, 0), 1);
        // Delete-all asks for confirmation first; only the positive button clears rows, alarms and
        // the active list.
        activity.findViewById(R.id.elimina_tutto).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(0, shadowOf(alarms()).getScheduledAlarms().size());
        assertEquals(0, ((ListView) activity.findViewById(R.id.lista)).getAdapter().getCount());
        assertEquals("", prefs.getString("", null));
    }

    @Test
    public void searchListsNamesAndOpensTheEditForm() {
        MainActivity activity = addReminder("Medicina", Reminders.daysFromNowAt(1, 8, 30));
        activity.findViewById(R.id.aggiungi).performClick();
        fillAndSave("Palestra", Reminders.daysFromNowAt(1, 18, 0));
        ((EditText) activity.findViewById(R.id.cerca)).setText("medi");

        ListView risultati = activity.findViewById(R.id.risultati);
        assertEquals(1, risultati.getAdapter().getCount());
        assertEquals("Medicina", risultati.getAdapter().getItem(0));
        ((EditText) activity.findViewById(R.id.cerca)).setText("1");
        assertEquals(0, risultati.getAdapter().getCount());
        ((EditText) activity.findViewById(R.id.cerca)).setText("medi");
        // Tapping a result opens the same edit form as tapping a list row.
        risultati.performItemClick(null, 0, 0);
        assertEquals("Medicina", ((EditText) latestDialog().findViewById(R.id.nome)).getText().toString());
    }

    @Test
    public void menuOpensEachEntry() {
        MainActivity activity = launch();
        // Drains the overlay-permission intent queued at launch, so the checks below see only what
        // the menu starts.
        shadowOf(activity).getNextStartedActivity();
        Class<?>[] screens = {SettingsActivity.class, SettingsActivityWithRingrone.class};
        // The five entries are the two settings screens, an about dialog holding the version name,
        // the privacy text, and a mailto compose intent.
        for (int i = 0; i < 5; i++) {
            activity.findViewById(R.id.bmb).performClick();
            idle();
            android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(5, menu.getListView().getAdapter().getCount());
            shadowOf(menu).clickOnItem(i);
            idle();
            if (i < 2) {
                assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            } else if (i < 4) {
                Dialog dialog = ShadowDialog.getLatestDialog();
                String testo = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
                assertTrue(testo, i == 2 ? testo.contains(BuildConfig.VERSION_NAME) : testo.equals(activity.getString(R.string.privacy_testo)));
            } else {
                Intent mail = shadowOf(activity).getNextStartedActivity();
                assertEquals(Intent.ACTION_SENDTO, mail.getAction());
                assertEquals("mailto", mail.getData().getScheme());
            }
        }
    }
}
