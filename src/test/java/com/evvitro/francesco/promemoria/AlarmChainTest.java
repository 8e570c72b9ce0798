/*
 * Drives the reminder chain end to end under Robolectric. It covers arming from a row checkbox or
 * Ced, firing through AlarmReceiver and Precise, speaking in TextSpeech, answering the alert, the
 * ForegroundService notices, and re-arming after a reboot. Each test reads the default
 * SharedPreferences, the shadow AlarmManager and the queues of started services and activities
 * that the code under test writes to. Started services are taken from one queue in order, so a
 * helper that skips unrelated entries also hides them from later calls.
 */
package com.evvitro.francesco.promemoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AlarmChainTest {

    private Application context;
    private SharedPreferences prefs;

    /**
     * Robolectric gives each test a fresh application, so these preferences and the shadow
     * managers start empty.
     */
    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Runs the main-looper tasks that are already due without moving the clock. idleFor is used
     * where delayed work must run.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Unlike MainActivity's reader, this keeps the empty entry, so with no active ids it returns
     * [""]. The tests only check membership.
     */
    private List<String> active() {
        return Arrays.asList(prefs.getString("", "").split(", "));
    }

    /**
     * Each call removes the oldest started-service Intent, and returns null once the queue is
     * empty.
     */
    private Intent nextService() {
        return shadowOf(context).getNextStartedService();
    }

    /**
     * The next started service with this action or class, passing over the others.
     */
    private Intent nextService(String actionOrClass) {
        // Skipped Intents are consumed, so a later call cannot see them.
        for (Intent intent = nextService(); intent != null; intent = nextService()) {
            // Some services are started by action and some by class, so either one may identify
            // the wanted Intent.
            if (actionOrClass.equals(intent.getAction()) || actionOrClass.equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Kept so a test can read the header of the same activity whose row it clicked.
     */
    private MainActivity main;

    private CheckBox rowCheckBox() {
        // A new MainActivity on each call. Row 0 is the stored reminder, because each caller
        // stores just one.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ListView lista = main.findViewById(R.id.lista);
        // getView with a null convertView makes a new row view, as the list does when it draws.
        // Clicking that row's checkbox runs the adapter's arming code.
        return lista.getAdapter().getView(0, null, lista).findViewById(R.id.checkBox1);
    }

    // Job 7: the row checkbox.

    @Test
    public void tickingAFutureOneShotArmsItAndUntickingCancels() {
        Calendar quando = Reminders.daysFromNowAt(1, 8, 30);
        int id = Reminders.store(context, "Medicina", "08:30", Reminders.date(quando), "", false);
        CheckBox box = rowCheckBox();

        box.performClick();
        // The armed trigger must match the stored time to within 999 ms.
        assertEquals(quando.getTimeInMillis(), alarms().peekNextScheduledAlarm().getTriggerAtMs(), 999);
        assertTrue(prefs.getBoolean("check" + id, false));
        assertTrue(active().contains(String.valueOf(id)));
        String prossimo = ((TextView) main.findViewById(R.id.prossimo)).getText().toString();
        // The header ends with the trigger time written as dd/MM/yyyy HH:mm, so the stored next
        // event reached it through MainActivity's listener.
        assertTrue(prossimo, prossimo.endsWith(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(quando.getTime())));
        // Moves the clock on by 300 ms so that a toast posted with a short delay has been shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(context.getString(R.string.esara)));

        box.performClick();
        // Unticking removes the only alarm and clears both the flag and the active entry.
        assertNull(alarms().peekNextScheduledAlarm());
        assertFalse(prefs.getBoolean("check" + id, true));
        assertFalse(active().contains(String.valueOf(id)));
    }

    @Test
    public void tickingAPastOneShotIsRefused() {
        int id = Reminders.store(context, "Ieri", "08:30", Reminders.date(Reminders.daysFromNowAt(-1, 8, 30)), "", false);
        CheckBox box = rowCheckBox();

        box.performClick();
        // A refused tick springs back, and the box, the flag and the alarm list all stay off.
        assertFalse(box.isChecked());
        assertFalse(prefs.getBoolean("check" + id, true));
        assertNull(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(context.getString(R.string.e_avvenuto), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tickingAWeeklyOneArmsEachWeekdayAndUntickingCancelsThem() {
        // Weekly: no date and two weekdays.
        int id = Reminders.store(context, "Palestra", "18:00", "", "Lun, Mer", false);
        CheckBox box = rowCheckBox();

        box.performClick();
        List<ShadowAlarmManager.ScheduledAlarm> armed = alarms().getScheduledAlarms();
        // One alarm for each chosen weekday, not one for the whole reminder.
        assertEquals(2, armed.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : armed) {
            Calendar quando = Calendar.getInstance();
            quando.setTimeInMillis(alarm.getTriggerAtMs());
            // Each trigger falls on one of the chosen days, at hour 18, and later than now.
            assertTrue(Arrays.asList(Calendar.MONDAY, Calendar.WEDNESDAY).contains(quando.get(Calendar.DAY_OF_WEEK)));
            assertEquals(18, quando.get(Calendar.HOUR_OF_DAY));
            assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        }
        assertTrue(prefs.getBoolean("check" + id, false));

        box.performClick();
        assertEquals(0, alarms().getScheduledAlarms().size());
        assertFalse(prefs.getBoolean("check" + id, true));
    }

    // Job 8: AlarmReceiver.

    @Test
    public void aDueAlarmOpensTheAlertAndStartsSpeech() throws InterruptedException {
        // Due today at 00:00, a time already past. The receiver is called directly rather than
        // through an alarm.
        int id = Reminders.store(context, "Medicina", "00:00", Reminders.date(Calendar.getInstance()), "", true);
        AlarmReceiver receiver = new AlarmReceiver();
        // testo carries the message, the id and the name joined by "#". The alert gets its id and
        // name extras from it.
        receiver.onReceive(context, new Intent(context, AlarmReceiver.class).putExtra("testo", "Messaggio#" + id + "#Medicina"));
        // onReceive hands its work to a thread, and joining that thread makes the started activity
        // and service visible.
        receiver.thread.join();

        Intent alert = shadowOf(context).getNextStartedActivity();
        // Resolved through the package manager because the Intent names an action, not a class.
        assertEquals(AlertActivity.class.getName(), context.getPackageManager().resolveActivity(alert, 0).activityInfo.name);
        assertEquals(String.valueOf(id), alert.getStringExtra("id"));
        assertEquals("Medicina", alert.getStringExtra("nome"));
        // The first started service is the speech one, and it is passed the same testo.
        Intent speech = nextService();
        assertEquals(TextSpeech.class.getName(), speech.getComponent().getClassName());
        assertEquals("Messaggio#" + id + "#Medicina", speech.getStringExtra("testo"));
    }

    @Test
    public void anArmedAlarmFiredEarlyWaitsInPreciseThenStartsSpeech() throws InterruptedException {
        Calendar quando = Calendar.getInstance();
        // Waits out 23:59 itself, so that 23:59 today is still ahead and the alarm fires early.
        while (quando.get(Calendar.HOUR_OF_DAY) == 23 && quando.get(Calendar.MINUTE) == 59) {
            Thread.sleep(1000); // no later minute today to wait for
            quando = Calendar.getInstance();
        }
        String ora = "23:59";
        int id = Reminders.store(context, "Sera", ora, Reminders.date(quando), "", true);
        // Ced arms the stored reminder, so firing it now is early by the time left until 23:59.
        new Ced(context);
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        idle();

        Intent wait = nextService(Precise.class.getName());
        long delay = wait.getLongExtra("time", 0);
        // delay is the time until 23:59 plus one second, within a second. At 23:00:00, for
        // example, it is 3,540,000 + 1,000 = 3,541,000 ms.
        assertEquals(Reminders.daysFromNowAt(0, 23, 59).getTimeInMillis() - System.currentTimeMillis() + 1000, delay, 1000);
        ServiceController<Precise> controller = Robolectric.buildService(Precise.class, wait).create().startCommand(0, 1);
        // Nothing starts one millisecond before delay, and speech starts exactly at it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay - 1));
        assertNull(nextService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // Precise also does its work on a thread, which is joined before the queue is read.
        controller.get().thread.join();
        Intent speech = nextService();
        assertEquals(TextSpeech.class.getName(), speech.getComponent().getClassName());
        assertEquals("Messaggio di Sera#" + id + "#Sera", speech.getStringExtra("testo"));

        // The same service started again after it has launched speech launches it again.
        controller.withIntent(new Intent().putExtra("state", "Altro#" + id + "#Sera").putExtra("time", 10L)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        controller.get().thread.join();
        assertEquals("Altro#" + id + "#Sera", nextService().getStringExtra("testo"));
    }

    // Job 9: TextSpeech.

    private ServiceController<TextSpeech> speak(int id, String nome) throws InterruptedException {
        return speak(Robolectric.buildService(TextSpeech.class).create(), id, nome);
    }

    /**
     * A start command with a reminder's extras, also on a service that has spoken already.
     */
    private static ServiceController<TextSpeech> speak(ServiceController<TextSpeech> controller, int id, String nome) throws InterruptedException {
        // The message part "x" is not what gets spoken. The stored message is, as the expected
        // texts below show.
        controller.withIntent(new Intent().putExtra("testo", "x#" + id + "#" + nome)).startCommand(0, 1);
        // Speech setup runs on thread_tts, and joining it means the engine has been created.
        controller.get().thread_tts.join();
        return controller;
    }

    @Test
    public void speechSaysTheTimeAndMessageThenRingsAndVibrates() throws InterruptedException {
        int id = Reminders.store(context, "Medicina", "08:30", "", "Lun", true);
        // orario chooses where the time goes in the spoken line, and vibrazione<id> true asks for
        // vibration.
        prefs.edit().putString("orario", context.getString(R.string.button5_summary)).putBoolean("vibrazione" + id, true).apply();
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        // The shadow player can only prepare a source it has media info for. This registers the
        // default alarm tone with a length of 1000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Settings.System.DEFAULT_ALARM_ALERT_URI),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        TextSpeech service = speak(id, "Medicina").get();

        // The foreground notice's delete intent must be immutable.
        assertTrue(shadowOf(shadowOf(service).getLastForegroundNotification().deleteIntent).isImmutable());
        Intent play = nextService();
        // A play action for the same id is started alongside the speech.
        assertEquals("com.truiton.foregroundservice.action.play", play.getAction());
        assertEquals(id, play.getIntExtra("id", 0));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine never reports readiness on its own, so onInit is called with SUCCESS
        // by hand, and speaking happens only after that.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        String spoken = shadowOf(tts).getLastSpokenText();
        // With this orario, the line starts with the sonoleore text and an HH:mm time, and ends
        // with the stored message.
        assertTrue(spoken, spoken.matches(context.getString(R.string.sonoleore) + " \\d\\d:\\d\\d .*, Messaggio di Medicina"));
        // The ring starts one second later rather than with the speech, and the vibrator is
        // running by then.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(service.mp).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.mp).getState());
        assertTrue(shadowOf(service.vibrator).isVibrating());
    }

    @Test
    public void speechPlacesTheTimeAfterOrAroundTheMessage() throws InterruptedException {
        int id = Reminders.store(context, "Medicina", "08:30", "", "Lun", true);
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        String ore = context.getString(R.string.sonoleore) + " \\d\\d:\\d\\d ";
        // Putting null removes the key, so the first case is the default. The default and
        // dopo_message both put the time after the message, while prima_dopo puts it on both
        // sides.
        String[] orario = {null, context.getString(R.string.dopo_message), context.getString(R.string.prima_dopo)};
        String[] atteso = {"Messaggio di Medicina," + ore, "Messaggio di Medicina," + ore, ore + ", Messaggio di Medicina, " + ore};
        // One service, started again for each reminder that fires while it is alive.
        ServiceController<TextSpeech> service = Robolectric.buildService(TextSpeech.class).create();
        for (int i = 0; i < orario.length; i++) {
            prefs.edit().putString("orario", orario[i]).apply();
            speak(service, id, "Medicina");
            // Each start builds a new engine, and the latest one is the one checked.
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            assertTrue(shadowOf(tts).getLastSpokenText(), shadowOf(tts).getLastSpokenText().matches(atteso[i]));
        }
    }

    @Test
    public void destroyingSpeechPutsTheMusicVolumeBack() throws InterruptedException {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Music starts at 3 and alarm at 2, while the stored preferences ask for 9 and 6.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        prefs.edit().putInt("volume frase", 9).putInt("volume suoneria", 6).apply();
        int id = Reminders.store(context, "Medicina", "08:30", "", "Lun", true);
        ServiceController<TextSpeech> controller = speak(id, "Medicina");
        // Speaking raises the music stream to the stored 9.
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        controller.destroy();
        // Destroying the service puts music back to its earlier 3, and sets alarm to the stored 6
        // rather than its earlier 2.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void theCancelActionUnticksAOneShotAndClosesTheAlert() {
        // Two active reminders. The alert is open for the second one, while the cancel action
        // names the first.
        int id = Reminders.store(context, "Medicina", "08:30", Reminders.date(Reminders.daysFromNowAt(1, 8, 30)), "", true);
        int altro = Reminders.store(context, "Palestra", "18:00", "", "Lun", true);
        ActivityController<AlertActivity> alert = openAlert(altro, "Palestra");
        // The reminder id follows "#" inside the action itself, not in an extra.
        Robolectric.buildService(TextSpeech.class, new Intent("com.truiton.foregroundservice.action.annulla#" + id))
                .create().startCommand(0, 1);
        idle();

        assertFalse(prefs.getBoolean("check" + id, true));
        // Only the named one-shot leaves the active list.
        assertEquals(Arrays.asList(String.valueOf(altro)), active());
        // The open alert closes too, even though it belongs to another reminder.
        assertTrue(alert.get().isFinishing());
    }

    // Job 10: the alert.

    private ActivityController<AlertActivity> openAlert(int id, String nome) {
        // The id is passed as a String extra.
        Intent intent = new Intent("com.evvitro.francesco.promemoria.alertactivity")
                .putExtra("id", String.valueOf(id)).putExtra("nome", nome);
        // setup runs the full create-to-resume cycle so the dialog is shown, and idle runs the
        // pending fragment transaction.
        ActivityController<AlertActivity> controller = Robolectric.buildActivity(AlertActivity.class, intent).setup();
        idle();
        return controller;
    }

    private static DialogFragment alertDialog(AlertActivity activity) {
        // Found by the tag AlertActivity shows it under.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AlertDialog");
    }

    @Test
    public void snoozeArmsTheAlarmAgainAndPostsThePostponedNotice() {
        // A snooze length of 5 minutes.
        prefs.edit().putInt("durataripetizione", 5).apply();
        int id = Reminders.store(context, "Medicina", "08:30", Reminders.date(Calendar.getInstance()), "", true);
        AlertActivity activity = openAlert(id, "Medicina").get();
        DialogFragment dialog = alertDialog(activity);
        // Showing the alert already clears check<id> for this one-shot.
        assertFalse(prefs.getBoolean("check" + id, true));

        long now = System.currentTimeMillis();
        dialog.requireDialog().findViewById(R.id.ripeti).performClick();
        idle();
        // Re-armed 5 × 60 × 1000 = 300,000 ms after the tap, within a second.
        assertEquals(now + 5 * 60 * 1000, alarms().peekNextScheduledAlarm().getTriggerAtMs(), 1000);
        Intent postponed = nextService("com.truiton.foregroundservice.action.prev");
        // The postponed notice gets the minutes as a String, and flag a is set.
        assertEquals("5", postponed.getStringExtra("time"));
        assertTrue(postponed.getBooleanExtra("a", false));
        assertTrue(activity.isFinishing());

        // The service handles the Intent the dialog sent and posts the notice under the reminder
        // id.
        Robolectric.buildService(ForegroundService.class, postponed).create().startCommand(0, 1);
        Notification notice = shadowOf(notifications()).getNotification(id);
        assertEquals("Medicina (" + context.getString(R.string.sospeso) + ")", shadowOf(notice).getContentTitle().toString());
    }

    @Test
    public void stopAndTheVolumeKeysEndTheAlertOnlyWhenAllowed() {
        int id = Reminders.store(context, "Palestra", "18:00", "", "Lun", true);
        AlertActivity activity = openAlert(id, "Palestra").get();
        // Stop closes the alert and sends prev with flag b set.
        alertDialog(activity).requireDialog().findViewById(R.id.stop).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertTrue(nextService("com.truiton.foregroundservice.action.prev").getBooleanExtra("b", false));

        activity = openAlert(id, "Palestra").get();
        // By default a volume key ends the alert.
        alertDialog(activity).requireDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        idle();
        assertTrue(activity.isFinishing());

        // With volume_key off, the same key leaves the alert open.
        prefs.edit().putBoolean("volume_key", false).apply();
        activity = openAlert(id, "Palestra").get();
        alertDialog(activity).requireDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        idle();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anUnansweredAlertExpiresAndLeavesTheExpiredNoticeOnlyWhenAsked() {
        // Setting the expiry preference to "2 minuti" gives an expiry of 120 seconds.
        prefs.edit().putString("1 minuto", "2 minuti").apply();
        int id = Reminders.store(context, "Palestra", "18:00", "", "Lun", true);
        AlertActivity activity = openAlert(id, "Palestra").get();
        // Still open at 119 s, closed at 120 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
        // When the alert expires, the id is reported through lost.event.
        Intent lost = nextService("com.truiton.foregroundservice.action.lost.event");
        assertEquals(id, lost.getIntExtra("id", 0));

        Robolectric.buildService(ForegroundService.class, lost).create().startCommand(0, 1);
        Notification notice = shadowOf(notifications()).getNotification(id);
        assertTrue(shadowOf(notice).getContentTitle().toString().startsWith(context.getString(R.string.event_expired)));

        // With lost_key off, the alert still expires but sends no lost notice.
        prefs.edit().putBoolean("lost_key", false).apply();
        activity = openAlert(id, "Palestra").get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(activity.isFinishing());
        assertNull(nextService("com.truiton.foregroundservice.action.lost.event"));
    }

    // Job 11: the notices' actions, sent to AlarmReceiver.

    @Test
    public void theNoticeActionsCancelTheSnoozeAndClearTheExpiredNotice() throws Exception {
        int id = Reminders.store(context, "Medicina", "08:30", Reminders.date(Calendar.getInstance()), "", true);
        AlertActivity activity = openAlert(id, "Medicina").get();
        alertDialog(activity).requireDialog().findViewById(R.id.ripeti).performClick();
        idle();
        // The snooze is the only scheduled alarm.
        assertEquals(1, alarms().getScheduledAlarms().size());
        Robolectric.buildService(ForegroundService.class, nextService("com.truiton.foregroundservice.action.prev"))
                .create().startCommand(0, 1);
        // Tapping the postponed notice cancels that alarm.
        shadowOf(notifications()).getNotification(id).contentIntent.send();
        idle();
        assertEquals(0, alarms().getScheduledAlarms().size());

        // An expired notice built directly from its extras. Tapping it removes the notice.
        Robolectric.buildService(ForegroundService.class, new Intent("com.truiton.foregroundservice.action.lost.event")
                .putExtra("id", id).putExtra("nome", "Medicina").putExtra("time", "08:30")).create().startCommand(0, 1);
        shadowOf(notifications()).getNotification(id).contentIntent.send();
        idle();
        assertNull(shadowOf(notifications()).getNotification(id));
    }

    // Job 12: the status notification.

    @Test
    public void theStatusNotificationShowsTheNextEventComesBackAndStops() throws Exception {
        // The stored next event is the text the status notice shows after the label.
        prefs.edit().putString("nextevent", "13/12/2026 08:30").apply();
        ServiceController<ForegroundService> controller = Robolectric.buildService(ForegroundService.class,
                new Intent("com.truiton.foregroundservice.action.startforeground")).create().startCommand(0, 1);
        ForegroundService service = controller.get();
        String testo = context.getString(R.string.nextevent) + " 13/12/2026 08:30";
        assertEquals(testo, shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText().toString());

        // Removing notice 111 and sending NOTIFICATION_DELETED makes the service post the notice
        // again with the same text.
        notifications().cancel(111);
        context.sendBroadcast(new Intent("NOTIFICATION_DELETED"));
        idle();
        assertEquals(testo, shadowOf(shadowOf(notifications()).getNotification(111)).getContentText().toString());

        // Removing the task schedules an elapsed-realtime alarm that starts the status notice
        // again.
        service.onTaskRemoved(null);
        ShadowAlarmManager.ScheduledAlarm restart = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, restart.getType());
        assertEquals("com.truiton.foregroundservice.action.startforeground", shadowOf(restart.operation).getSavedIntent().getAction());

        // stopforeground removes notice 111, and the service stops itself.
        controller.withIntent(new Intent("com.truiton.foregroundservice.action.stopforeground")).startCommand(0, 2);
        assertNull(shadowOf(notifications()).getNotification(111));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    // Job 13: reboot, update and exact-alarm permission.

    @Test
    public void rebootUpdateAndPermissionChangeArmTheStoredRemindersAgain() {
        Reminders.store(context, "Medicina", "08:30", Reminders.date(Reminders.daysFromNowAt(1, 8, 30)), "", true);
        Reminders.store(context, "Palestra", "18:00", "", "Lun, Mer", true);
        new Ced(context);
        List<Long> armed = triggerTimes();
        // One alarm for the one-shot and one for each of the two weekdays.
        assertEquals(3, armed.size());
        // After each cancelAll, the broadcast must rebuild the same sorted trigger times. The
        // action is used as the failure message.
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
                AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED}) {
            cancelAll();
            context.sendBroadcast(new Intent(action));
            idle();
            assertEquals(action, armed, triggerTimes());
        }
    }

    /**
     * More than thirty active reminders, ids of 100 and over among them: each keeps its own alarm
     * through the start, a row's checkbox and a reboot.
     */
    @Test
    public void overAHundredRemindersKeepTheirOwnAlarms() {
        // 101 weekly reminders, so the ids go past 100.
        int martedi = Reminders.store(context, "Martedi", "18:00", "", "Mar", true);
        for (int i = 1; i <= 100; i++) {
            Reminders.store(context, "Lunedi " + i, "18:00", "", "Lun", true);
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Starting the screen arms one alarm for each reminder.
        assertEquals(101, alarms().getScheduledAlarms().size());

        ListView lista = main.findViewById(R.id.lista);
        int riga = 0;
        // The row is found by item id, since the list order is up to the adapter. The loop expects
        // that id to be present.
        while (lista.getAdapter().getItemId(riga) != martedi) {
            riga++;
        }
        lista.getAdapter().getView(riga, null, lista).findViewById(R.id.checkBox1).performClick();
        List<Long> armed = triggerTimes();
        // Unticking that one reminder removes only its own alarm.
        assertEquals(100, armed.size());

        cancelAll();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // After a reboot, exactly the remaining 100 alarms come back.
        assertEquals(armed, triggerTimes());
    }

    /**
     * What a reboot does to the scheduled alarms.
     */
    private void cancelAll() {
        // Cancels each scheduled PendingIntent and leaves the preferences as they are.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            alarmManager.cancel(alarm.operation);
        }
    }

    private List<Long> triggerTimes() {
        List<Long> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            times.add(alarm.getTriggerAtMs());
        }
        // Sorted, so the lists compare by trigger times and not by the order of arming.
        Collections.sort(times);
        return times;
    }

    // Job 14.

    @Test
    public void strategyActivityStartsTheStatusNotificationAndCloses() {
        StrategyActivityEmpty activity = Robolectric.buildActivity(StrategyActivityEmpty.class).setup().get();

        assertFalse(activity.isFinishing());
        // The status notice is started on creation, while the activity stays open.
        assertEquals("com.truiton.foregroundservice.action.startforeground", nextService().getAction());
        // The activity finishes within three seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(activity.isFinishing());
    }

    // Job 18.

    @Test
    public void mediaButtonBroadcastsLogTheVolumeKeys() {
        // A volume-up media-button broadcast, which its receiver logs under the tag qwe.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        idle();

        assertEquals("BUTTON UP PRESSED!", ShadowLog.getLogsForTag("qwe").get(0).msg);
    }
}
