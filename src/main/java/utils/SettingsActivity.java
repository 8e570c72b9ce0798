/*
 * Builds the app's settings screen. The activity forces dark mode, puts the title and app version
 * in the action bar, and hosts a preference fragment that does the real work. The fragment loads
 * the preference XML and wires each entry to a shared-preferences key such as "volume frase",
 * "volume suoneria", "suoneria", "durataripetizione", "orario" or "1 minuto". Volume changes are
 * previewed live: the music slider speaks a phrase through text-to-speech, and the alarm dialog
 * replays the stored tone through one shared MediaPlayer. The tone picker is started with request
 * code 5, and onActivityResult stores its answer. Lifecycle callbacks stop the player and shut
 * down the speech engine.
 */
package utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.evvitro.francesco.promemoria.ForegroundService;
import com.evvitro.francesco.promemoria.R;

import java.util.List;
import java.util.Locale;

/**
 * Activity shell that sets the layout, places a new SettingsFragment in the settings container and
 * styles the action bar. Its getVersion supplies the subtitle.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        // The fragment is replaced on every onCreate, including after a configuration change, so
        // any fragment the manager restored is swapped for a fresh one.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, new SettingsFragment())
                .commit();

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);//force the app to be only in dark mode

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme supplies no action bar, and then the
        // title setup is skipped.
        if (actionBar != null) {
            // The text is wrapped in an HTML font tag and parsed, so the title and subtitle take
            // that color instead of the theme's.
            actionBar.setTitle(Html.fromHtml("<font color='#f4f5f4'>" + getString(R.string.setting) + "</font>"));
            actionBar.setSubtitle(Html.fromHtml("<font color='#f4f5f4'>" + getString(R.string.version) + "  " + getVersion() + "</font>"));

            actionBar.setHomeAsUpIndicator(R.drawable.back_icon);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Looks up this package's own PackageInfo and returns its versionName. If the lookup throws
     * NameNotFoundException, the trace is logged and the empty string it started with is returned.
     */
    public String getVersion() {
        String app_ver = "";
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            app_ver = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return app_ver;
    }

    /**
     * Listens for TextToSpeech init, so the engine created in onCreatePreferences reports back
     * through onInit. There the default locale is applied before the volume slider speaks.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat implements TextToSpeech.OnInitListener {

        public SharedPreferences prefs;
        Preference volume_suoneria;
        /**
         * System audio service. It is used to read each stream's maximum and to set stream volumes
         * as the sliders move.
         */
        AudioManager mAudioManager = null;
        /**
         * Last level picked on either slider. The music slider and the alarm dialog each overwrite
         * it before use, and the dialog's OK button saves it.
         */
        int livello;
        /**
         * Maximum index of the music stream. It is the slider's max, the default for "volume
         * frase" and the divisor in ced.
         */
        int stream_music;
        Preference suoneria;
        Preference notifica;
        /**
         * Maximum index of the alarm stream. It plays the same three roles for the alarm dialog
         * and CedSuoneria.
         */
        int stream_alarm;
        TextToSpeech tts;
        Preference huawei;
        Preference xiaomi;
        /**
         * Single player reused for alarm-tone previews. The dialog buttons release it and put a
         * new instance in its place.
         */
        MediaPlayer mp = null;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.root_preferences1, rootKey);
            // Lets onOptionsItemSelected below receive the action bar's up arrow.
            setHasOptionsMenu(true);

            // The player and speech engine are created before any listener is attached, because
            // the listeners use them. The engine initializes asynchronously and calls onInit when
            // ready.
            mp = new MediaPlayer();
            tts = new TextToSpeech(getActivity(), this);

            prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());

            //gestione  volume
            mAudioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);
            if (mAudioManager != null) {
                // The stream maxima are read once here and reused for every percentage and slider
                // range below.
                stream_music = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                stream_alarm = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);

            }
            @SuppressWarnings("rawtypes") final SeekBarPreference seek_bar = findPreference(getString(R.string.volume_key));
            assert seek_bar != null;
            // The slider runs from 0 to the music maximum in steps of one, so each position is
            // directly a setStreamVolume index.
            seek_bar.setMax(stream_music);
            seek_bar.setSeekBarIncrement(1);
            // The saved level, or the stream maximum when nothing is saved, seeds both the slider
            // and livello.
            seek_bar.setValue(livello = prefs.getInt("volume frase", stream_music));
            // The title carries the percentage from ced. For example, level 7 with a maximum of 15
            // gives 700/15 = 46 %.
            seek_bar.setTitle(getString(R.string.button1) + "   " + ced());
            seek_bar.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    livello = (int) newValue;
                    // apply updates the in-memory preferences at once, so ced a few lines below
                    // already reads the new level.
                    prefs.edit().putInt("volume frase", livello).apply();
                    // Flag 0 changes the volume without showing the system volume panel.
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, livello, 0);
                    seek_bar.setTitle(getString(R.string.button1) + "   " + ced());
                    // QUEUE_FLUSH drops any phrase still being spoken, so quick slider moves do
                    // not pile up and the latest level is heard at once.
                    tts.speak(getString(R.string.sveglia), TextToSpeech.QUEUE_FLUSH, null);

                    // Returning true accepts the change, so the preference also keeps the new
                    // value.
                    return true;
                }
            });
            //fine gestione volume

            @SuppressWarnings("rawtypes") final ListPreference ripetizione = findPreference(getString(R.string.ripetizione_key));
            assert ripetizione != null;
            // "durataripetizione" is stored as an int (default 10) while the list holds strings.
            // The value is converted both ways, so each list entry value has to be numeric for
            // parseInt.
            ripetizione.setValue(String.valueOf(prefs.getInt("durataripetizione", 10)));
            ripetizione.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    prefs.edit().putInt("durataripetizione", Integer.parseInt(newValue.toString())).apply();
                    Log.e("qwe", newValue.toString());
                    return true;
                }
            });

            //----------------------------------------------------------------------------------
            //inizializzo preference per selezionare la suoneria!
            suoneria = findPreference(getString(R.string.suoneria_key));
            // The stored tone is "nessuno" for silent, "suoneria" for the system default ringtone
            // (also the fallback when unset), or a picked URI string. The switch chooses the
            // summary from it.
            String uriString = prefs.getString("suoneria", "suoneria");
            String title;
            // Holds the title saved with the last pick, or the silent label. It is the summary for
            // both the silent and custom-URI cases; only the default case asks RingtoneManager for
            // a title.
            String title1 = prefs.getString("Silenzioso", getString(R.string.silenzioso));

            assert uriString != null;

            Uri uri;
            switch (uriString) {
                case "nessuno":
                    uri = null;
                    title = title1;

                    assert suoneria != null;
                    suoneria.setSummary(title);
                    break;
                case "suoneria":
                    uri=  Settings.System.DEFAULT_RINGTONE_URI;
                    // Only the system default is looked up live, so its summary follows the
                    // device's current ringtone.
                    Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri);
                    title = ringtone.getTitle(getActivity());
                    assert suoneria != null;
                    suoneria.setSummary(title);
                    break;
                default:
                    uri = Uri.parse(uriString);
                    title = title1;
                    assert suoneria != null;
                    suoneria.setSummary(title);
                    break;
            }

            suoneria.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Opens the system picker over alarm sounds, with silent and default entries
                    // offered. The choice comes back to onActivityResult under request code 5.
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.selsuoneria));
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                    // uriString is never empty here; if it were, the int 0 extra would not be read
                    // as a Uri by the picker. getUri reads the tone saved now, which may have been
                    // picked since the screen opened.
                    if (uriString.equals("")) {
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, 0);
                    } else {
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, getUri());
                    }
                    startActivityForResult(intent, 5);
                    // Returning false reports the click as not consumed, so the preference's own
                    // click handling still runs.
                    return false;
                }
            });
            //fine suoneria!
            //----------------------------------------------------------------------------------------

            //inizializzo preference per il volume della suoneria!

            volume_suoneria = findPreference(getString(R.string.volume_suoneria_key));

            assert volume_suoneria != null;
            // The title shows the alarm percentage from CedSuoneria. ShowDialogSuoneria refreshes
            // it after OK.
            volume_suoneria.setTitle(getString(R.string.button2) + "   " + CedSuoneria());

            volume_suoneria.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ShowDialogSuoneria();
                    return false;

                }
            });

            //------------------------------------------------------------------------------------------
            @SuppressWarnings("rawtypes") final ListPreference arrayai = findPreference(getString(R.string.orario_key));
            //noinspection ResultOfMethodCallIgnored
            prefs.getString("orario", getString(R.string.dopo_message));
            assert arrayai != null;
            arrayai.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The raw entry value string is stored under "orario".
                    prefs.edit().putString("orario", (String) newValue).apply();
                    Log.e("qwe", newValue.toString());
                    return true;
                }
            });
            //-----------------------------------------------------------------------------------------
            @SuppressWarnings("rawtypes") final ListPreference lista = findPreference(getString(R.string.sospendidopo_key));
            assert lista != null;
            // The key "1 minuto" holds the chosen suspend value. When it is unset, the list shows
            // the summary string resource as its value.
            lista.setValue(prefs.getString("1 minuto", getString(R.string.button6_summary)));
            lista.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    prefs.edit().putString("1 minuto", (String) newValue).apply();
                    Log.e("qwe", newValue.toString());
                    return true;
                }
            });

            //notifica --->

            notifica = findPreference(getString(R.string.notify_key));
            assert notifica != null;
            notifica.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // A switch toggles before its click listener runs, so isChecked is already the
                    // new state.
                    boolean status = ((SwitchPreferenceCompat) preference).isChecked();
                    // When on, the flag is stored and the service receives the start action. When
                    // off, the flag is cleared and the same service receives the stop action, also
                    // through startService. Both SDK branches send identical intents.
                    if (status) {
                        prefs.edit().putBoolean("notifica", true).apply();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Intent notificationIntent = new Intent(getActivity(), ForegroundService.class);
                            notificationIntent.setAction("com.truiton.foregroundservice.action.startforeground");
                            requireActivity().startService(notificationIntent);
                        } else {

                            Intent notificationIntent = new Intent(getActivity(), ForegroundService.class);
                            notificationIntent.setAction("com.truiton.foregroundservice.action.startforeground");
                            requireActivity().startService(notificationIntent);
                        }
                    } else {
                        prefs.edit().putBoolean("notifica", false).apply();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                            Intent stopIntent = new Intent(getActivity(), ForegroundService.class);
                            stopIntent.setAction("com.truiton.foregroundservice.action.stopforeground");
                            requireActivity().startService(stopIntent);

                        } else {
                            Intent stopIntent = new Intent(getActivity(), ForegroundService.class);
                            stopIntent.setAction("com.truiton.foregroundservice.action.stopforeground");
                            requireActivity().startService(stopIntent);

                        }
                    }

                    return false;
                }

            });

            xiaomi = findPreference("xiaomi_key");
            assert xiaomi != null;
            // This vendor entry is enabled only when Build.MANUFACTURER matches the string,
            // compared case-insensitively.
            if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
                xiaomi.setEnabled(true);

            } else {
                xiaomi.setEnabled(false);
            }
            xiaomi.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ifXiaomi();
                    return false;
                }
            });
            // This entry stays enabled on every device. A tap tries the candidate power-manager
            // screens in order.
            huawei = findPreference("huawei_key");
            assert huawei !=null;
            huawei.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ifHuawei();
                    return false;
                }
            });
        }

        /**
         * Maps the stored tone string to a URI at call time: "nessuno" gives null, "suoneria" or
         * an unset value gives the system default ringtone URI, and anything else is parsed.
         * Because prefs are read on each call, the picker and previews see a tone picked after the
         * screen opened.
         */
        private Uri getUri() {
            String uriString = prefs.getString("suoneria", "suoneria");
            Uri uri;

            assert uriString != null;
            switch (uriString) {
                case "nessuno":
                    uri = null;
                    break;
                case "suoneria":
                    uri=  Settings.System.DEFAULT_RINGTONE_URI;
                    break;
                default:
                    uri = Uri.parse(uriString);
                    break;
            }
            return uri;
        }

        /**
         * Checks the manufacturer again, then opens a vendor permission editor for this package
         * through an explicit component. If that component is absent, ActivityNotFoundException is
         * caught and logged.
         */
        private void ifXiaomi() {
            if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
                Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                intent.putExtra("extra_pkgname", getActivity().getPackageName());
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        /**
         * Walks the candidate intents in list order and starts only the first one the package
         * manager resolves. The loop ends after that attempt even if starting it throws.
         */
        private void ifHuawei() {
            for (Intent intent : Constants.PROTECT_APP.POWERMANAGER_INTENTS) {
                if (isCallable(intent)) {
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
        /**
         * True when at least one activity matches with MATCH_DEFAULT_ONLY, the same rule
         * startActivity uses when it resolves an implicit intent.
         */
        private boolean isCallable(Intent intent) {
            List<ResolveInfo> list = this.requireActivity().getPackageManager().queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            return list.size() > 0;
        }

        /**
         * Same version lookup as the activity's, done through the host activity. It returns ""
         * when the package is not found.
         */
        public String getVersion() {
            String app_ver;
            try {
                PackageInfo packageInfo = this.requireActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                app_ver = packageInfo.versionName;
                return app_ver;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {

            // Only a successful result for request 5 is handled. A null picked URI means the
            // silent entry was chosen, so "nessuno" is stored.
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == 5) {
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (uri != null) {
                        Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri);
                        // The title is saved under "Silenzioso" so the next opening can show it
                        // without querying the URI; onCreatePreferences reads it as title1.
                        String title = ringtone.getTitle(getActivity());
                        assert suoneria != null;
                        suoneria.setSummary(title);
                        prefs.edit().putString("suoneria", uri.toString()).apply();
                        prefs.edit().putString("Silenzioso", title).apply();

                    } else {
                        assert suoneria != null;
                        suoneria.setSummary(getString(R.string.silenzioso));
                        prefs.edit().putString("suoneria", "nessuno").apply();
                        prefs.edit().putString("Silenzioso", getString(R.string.silenzioso)).apply();
                    }
                }
            }
        }

        /**
         * Converts the saved speech level to a whole percentage of the music maximum, rounding
         * down by integer division. Level 0 gives "Mute (0 %)", the maximum gives "Max (100 %)",
         * and 10 of 15 gives 1000/15 = 66 %. Only exactly 0 and 100 get a label.
         */
        String ced() {
            int now = prefs.getInt("volume frase", stream_music);
            int perc;
            perc = (now * 100) / stream_music;
            if (perc == 0) {
                return "Mute (" + String.valueOf(perc) + " %)";
            } else if (perc == 100) {
                return "Max (" + String.valueOf(perc) + " %)";
            } else {
                return String.valueOf(perc) + " %";
            }
        }

        /**
         * Same scaling for "volume suoneria" against the alarm maximum. For example, 3 of 7 gives
         * 300/7 = 42 %, and an unset value shows "Max (100 %)".
         */
        String CedSuoneria() {
            int now = prefs.getInt("volume suoneria", stream_alarm);
            int perc = (now * 100) / stream_alarm;
            if (perc == 0) {
                return "Mute (" + perc + " %)";
            } else if (perc == 100) {
                return "Max (" + perc + " %)";
            } else {
                return perc + " %";
            }
        }



        @Override
        public boolean onOptionsItemSelected(@NonNull MenuItem item) {
            int id = item.getItemId();
            // The up arrow finishes the whole hosting activity. Other items fall through to the
            // default handling.
            if (id == android.R.id.home) {
                Log.e("qwe", "finish");
                requireActivity().finish();//prediamo in considerazione la press sulla freccia indietro
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        /**
         * Shows a slider over the alarm stream in a dialog. Moving it sets the alarm volume and
         * replays the stored tone at once. OK saves the level and refreshes the title; both
         * buttons release the player and put back the alarm volume captured on opening.
         */
        void ShowDialogSuoneria() {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final SeekBar seekbar = new SeekBar(getActivity());
            seekbar.setMax(stream_alarm);
            seekbar.setKeyProgressIncrement(1);
            // livello is seeded too, so pressing OK without moving the slider saves the same level
            // again.
            seekbar.setProgress(livello = prefs.getInt("volume suoneria", stream_alarm));
            builder.setIcon(R.drawable.ringtone_dialog);
            builder.setTitle(getString(R.string.button2));
            // Not cancelable, so the dialog can only close through the two buttons, and each of
            // them restores the stream volume.
            builder.setCancelable(false);
            builder.setView(seekbar);
            // Alarm volume before any preview. Both buttons write it back, so the chosen level
            // lives only in prefs and is not left on the stream.
            final int n = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    livello = progress;
                    mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, progress, 0);
                    // Any failure in reset, setDataSource, prepare or start is caught and logged.
                    // The slider keeps working even when the tone cannot be played.
                    try {
                        // reset returns the player to idle, since setDataSource on a player that has
                        // played already throws; each change replays the tone at the new level.
                        mp.reset();
                        mp.setAudioStreamType(AudioManager.STREAM_ALARM);
                        mp.setDataSource(requireActivity(), getUri());
                        // prepare is synchronous, so start can follow straight away.
                        mp.prepare();
                        mp.start();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Saved before the title is rebuilt, because CedSuoneria reads the level back
                    // from prefs.
                    prefs.edit().putInt("volume suoneria", livello).apply();
                    volume_suoneria.setTitle(getString(R.string.button2) + "   " + CedSuoneria());
                    mp.stop();
                    // A stopped player cannot be restarted without prepare, so it is released and
                    // replaced with a fresh one for the next preview.
                    mp.release();
                    mp = new MediaPlayer();
                    mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, n, 0);
                    dialog.dismiss();
                }

            });
            builder.setNegativeButton(getString(R.string.annulla), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mp.stop();
                    mp.release();
                    mp = new MediaPlayer();
                    mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, n, 0);
                    dialog.dismiss();
                }
            });

            // show() builds and displays its own dialog from the builder.
            builder.create();
            builder.show();

        }

        @Override
        public void onStop() {
            super.onStop();
            // The preview is stopped when the screen leaves view, here and in onPause. The player
            // is released only in onDestroy.
            if (mp != null) {
                mp.stop();
            }
            Log.e("qwe", "stop");
        }

        @Override
        public void onResume() {
            super.onResume();

        }

        @Override
        public void onPause() {
            super.onPause();
            if (mp != null) {
                mp.stop();
            }
            Log.e("qwe", "pau");
        }

        @Override
        public void onDestroy() {
            // Releases the player and shuts down the speech engine, which keeps its engine
            // connection until shutdown. It then sets the host activity's transition animations.
            super.onDestroy();
            if (mp != null) {
                mp.stop();
                mp.release();
            }
            if (tts != null) {
                tts.stop();
                tts.shutdown();

            }
            Log.e("qwe", "des");
            requireActivity().overridePendingTransition(R.animator.animator, R.animator.animator_out);

        }


        /**
         * Once the engine is ready, the device's default locale is applied. If that language has
         * no data or is unsupported, an error toast is shown; a failed init shows nothing.
         */
        @Override
        public void onInit(int status) {
            if (status == TextToSpeech.SUCCESS) {
                int result = tts.setLanguage(Locale.getDefault());
                if (result == TextToSpeech.LANG_MISSING_DATA ||
                        result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Toast.makeText(getActivity(), "error", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
