/*
 * Robolectric tests of the two settings screens: each opens a screen through open(), changes
 * preferences as the UI would, then checks the default SharedPreferences, the intents or service
 * starts the activity issues and, in one test, how AlertActivity reads the chosen values. Every
 * opened controller is kept so tearDown can destroy it and reset the static night mode before the
 * next test. choose() reproduces the list dialog's accept step so that change listeners run
 * without showing a dialog.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Window;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.evvitro.francesco.promemoria.AlertActivity;
import com.evvitro.francesco.promemoria.ForegroundService;
import com.evvitro.francesco.promemoria.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application context;
    private SharedPreferences prefs;

    /**
     * Every controller created by open(), so tearDown can destroy them all.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The device's default ringtone, whose title the settings show.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Night mode is static, and AppCompat recreates every activity still alive when it changes.
     */
    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) {
            // Each opened activity is taken to destroyed, so none is alive to be recreated when
            // night mode is reset.
            controller.pause().stop().destroy();
        }
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens a settings screen; both force night mode, which recreates them once.
     */
    private <T extends AppCompatActivity> PreferenceFragmentCompat open(Class<T> screen, int container) {
        // setup() brings the activity to resumed; the idle lets the night-mode recreation finish
        // before the fragment is looked up.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        opened.add(controller);
        idle();
        return (PreferenceFragmentCompat) controller.get().getSupportFragmentManager().findFragmentById(container);
    }

    private SettingsActivity.SettingsFragment openSettings() {
        return (SettingsActivity.SettingsFragment) open(SettingsActivity.class, R.id.settings);
    }

    /**
     * What ListPreferenceDialogFragmentCompat does with the entry that the user picks.
     */
    private static void choose(PreferenceFragmentCompat fragment, int key, String value) {
        ListPreference list = fragment.findPreference(fragment.getString(key));
        // The value is stored only if the change listener accepts it, as the dialog does.
        if (list.callChangeListener(value)) {
            list.setValue(value);
        }
    }

    @Test
    public void settingsShowTheStoredValuesAndTheSwitchesTheServicesRead() {
        // A stored ringtone and its title; the ringtone entry's summary must show that title.
        prefs.edit().putString("suoneria", "content://media/1").putString("Silenzioso", "Campane").apply();
        SettingsActivity.SettingsFragment fragment = openSettings();

        // The volume title ends with a percentage in brackets.
        assertTrue(fragment.findPreference(context.getString(R.string.volume_key)).getTitle().toString().endsWith("%)"));
        // With nothing stored, the snooze length reads 10.
        assertEquals("10", ((ListPreference) fragment.findPreference(context.getString(R.string.ripetizione_key))).getValue());
        assertEquals("Campane", fragment.suoneria.getSummary().toString());
        assertFalse(fragment.xiaomi.isEnabled());
        for (String key : new String[]{"format_key", "mute", "graduale", "lost_key", "volume_key"}) {
            SwitchPreferenceCompat bool = fragment.findPreference(key);
            bool.performClick();
            // Each click flips the switch; the fallback is the opposite of the new state, so a
            // missing key would fail the check.
            assertEquals(key, bool.isChecked(), prefs.getBoolean(key, !bool.isChecked()));
        }
        Activity activity = fragment.requireActivity();
        // The home item finishes the screen.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void snoozeLengthAndAutoStopChosenOnScreenAreReadByTheAlert() {
        SettingsActivity.SettingsFragment fragment = openSettings();
        choose(fragment, R.string.ripetizione_key, "5");
        choose(fragment, R.string.sospendidopo_key, "2 minuti");
        // The string "5" picked from the list is stored as the int 5.
        assertEquals(5, prefs.getInt("durataripetizione", 0));

        AlertActivity alert = Robolectric.buildActivity(AlertActivity.class, new Intent()
                .putExtra("id", "1").putExtra("nome", "Medicina")).setup().get();
        idle();
        DialogFragment dialog = (DialogFragment) alert.getSupportFragmentManager().findFragmentByTag("AlertDialog");
        assertTrue(((Button) dialog.requireDialog().findViewById(R.id.ripeti)).getText().toString().contains("5"));
        // The auto-stop choice of two minutes is 120 s: after 119 s the alert is still open, and
        // one more second finishes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertFalse(alert.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(alert.isFinishing());
    }

    @Test
    public void theRingtonePickerStoresThePickedSoundOrSilence() {
        SettingsActivity.SettingsFragment fragment = openSettings();
        Activity activity = fragment.requireActivity();
        Uri suono = Uri.parse("content://media/internal/audio/media/7");
        // A second sound registered with the media player, to stand as the picked one.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, suono), new ShadowMediaPlayer.MediaInfo(1000, 0));

        fragment.suoneria.performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // A picker result carrying a URI stores its string and copies the shown title into the
        // Silenzioso key.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, suono));
        assertEquals(suono.toString(), prefs.getString("suoneria", null));
        assertEquals(fragment.suoneria.getSummary().toString(), prefs.getString("Silenzioso", null));

        fragment.suoneria.performClick();
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A result with no picked URI stores nessuno and shows the silent label.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertEquals("nessuno", prefs.getString("suoneria", null));
        assertEquals(context.getString(R.string.silenzioso), fragment.suoneria.getSummary().toString());
    }

    @Test
    public void theNotificationSwitchStartsAndStopsTheStatusNotification() {
        SettingsActivity.SettingsFragment fragment = openSettings();
        Activity activity = fragment.requireActivity();

        // The switch starts on, so the first click turns it off and sends the stop action to
        // ForegroundService; the second click starts it again.
        fragment.notifica.performClick();
        assertFalse(prefs.getBoolean("notifica", true));
        Intent stop = shadowOf(activity).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), stop.getComponent().getClassName());
        assertEquals("com.truiton.foregroundservice.action.stopforeground", stop.getAction());

        fragment.notifica.performClick();
        assertTrue(prefs.getBoolean("notifica", false));
        assertEquals("com.truiton.foregroundservice.action.startforeground", shadowOf(activity).getNextStartedService().getAction());
    }

    @Test
    public void theProtectedAppsEntryOpensTheFirstScreenThatExists() {
        // Only the second power-manager intent has a registered activity, so the first entry is
        // skipped and the second is opened.
        Intent second = Constants.PROTECT_APP.POWERMANAGER_INTENTS.get(1);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(second.getComponent());
        SettingsActivity.SettingsFragment fragment = openSettings();

        fragment.huawei.performClick();
        Intent opened = shadowOf(fragment.requireActivity()).getNextStartedActivity();
        assertEquals(second.getComponent(), opened.getComponent());
    }

    @Test
    public void settingsWithToolbarOpenUnderTheToolbarAndStoreTheSnoozeAsInt() {
        // The toolbar variant hosts its fragment in R.id.fragment and has no ringtone entry, yet
        // it stores the snooze as an int and stops the service from its notify entry just like the
        // other screen.
        PreferenceFragmentCompat fragment = open(SettingsActivityWithRingrone.class, R.id.fragment);
        AppCompatActivity activity = (AppCompatActivity) fragment.requireActivity();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(context.getString(R.string.setting), toolbar.getTitle().toString());
        assertNull(fragment.findPreference(context.getString(R.string.suoneria_key)));
        choose(fragment, R.string.ripetizione_key, "15");
        assertEquals(15, prefs.getInt("durataripetizione", 0));
        Preference notifica = fragment.findPreference(context.getString(R.string.notify_key));
        notifica.performClick();
        assertEquals("com.truiton.foregroundservice.action.stopforeground", shadowOf(activity).getNextStartedService().getAction());
    }
}
