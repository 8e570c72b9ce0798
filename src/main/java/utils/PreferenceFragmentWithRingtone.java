/*
 * Settings screen that loads root_preferences, binds each preference to a SharedPreferences key
 * from Preferenze and applies side effects on change. It sets the music volume and speaks a test
 * phrase through TextToSpeech, previews the alarm tone at a chosen alarm volume in a dialog, and
 * sends start or stop actions to ForegroundService. It also opens manufacturer power-management
 * screens. The volume titles are percentages of the stream maxima read in onCreatePreferencesFix,
 * so ced and CedSuoneria depend on that method having run first. The shared MediaPlayer mp is
 * reset for each preview and replaced when the dialog closes. It is stopped on pause and stop, and
 * released together with tts in onDestroy.
 */
package utils;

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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.evvitro.francesco.preferencex.PreferenceFragmentCompat;
import com.evvitro.francesco.promemoria.ForegroundService;
import com.evvitro.francesco.promemoria.R;

import java.util.List;
import java.util.Locale;

public class PreferenceFragmentWithRingtone extends PreferenceFragmentCompat implements TextToSpeech.OnInitListener {
    /**
     * Level in stream steps, shared between the music seek bar and the alarm dialog; the dialog
     * reloads it from VOLUMESUONERIA when it opens, and OK saves it.
     */
    int livello;
    /**
     * Maximum volume indexes of the music and alarm streams; they serve as seek bar ranges and as
     * percentage denominators.
     */
    int stream_music;
    int stream_alarm;
    private Preference volume_suoneria, notifica, xiaomi, huawei;
    TextToSpeech tts;
    public SharedPreferences prefs;

    AudioManager mAudioManager = null;
    MediaPlayer mp = null;
    Ringtone ringtone = null;

    @Override
    public void onCreatePreferencesFix(Bundle bundle, String s) {
        setPreferencesFromResource(R.xml.root_preferences, s);
        mp = new MediaPlayer();
        // The engine initialises asynchronously; onInit sets the language once it reports back.
        tts = new TextToSpeech(getActivity(), this);
        prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        mAudioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager != null) {
            stream_music = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            stream_alarm = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        }

        //sveglia
        final SeekBarPreference seek_bar = findPreference(getString(R.string.volume_key));
        // Range 0..stream_music with step 1, so the stored value is a stream volume index, not a
        // percent.
        seek_bar.setMax(stream_music);
        seek_bar.setSeekBarIncrement(1);
        // With nothing saved yet, the bar starts at the stream maximum.
        livello = prefs.getInt(Preferenze.SEEKBAR, stream_music);
        seek_bar.setValue(livello);
        seek_bar.setTitle(getString(R.string.button1) + "   " + ced());
        seek_bar.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                livello = (int) newValue;
                prefs.edit().putInt(Preferenze.SEEKBAR, livello).apply();
                // The level is applied to STREAM_MUSIC at once with flags 0, so no system volume
                // UI appears. The phrase is then spoken so the user hears it; QUEUE_FLUSH drops
                // earlier utterances, so quick drags play only the latest.
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, livello, 0);
                seek_bar.setTitle(getString(R.string.button1) + "   " + ced());
                tts.speak(getString(R.string.sveglia), TextToSpeech.QUEUE_FLUSH, null, null);
                return true;
            }
        });


        //Durata ripetizione
        final ListPreference durataripetizione = findPreference(getString(R.string.ripetizione_key));
        // Saved as an int but ListPreference holds strings, so the value is converted both ways,
        // with a default of 10; parseInt throws on a non-numeric entry value.
        durataripetizione.setValue(String.valueOf(prefs.getInt(Preferenze.DURATARIPETIZIONE, 10)));
        durataripetizione.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                prefs.edit().putInt(Preferenze.DURATARIPETIZIONE, Integer.parseInt(newValue.toString())).apply();
                Log.e("qwe", newValue.toString());
                return true;
            }
        });



        // Dialog suoneria
        volume_suoneria = findPreference(getString(R.string.volume_suoneria_key));
        // Shows the saved alarm volume as a percentage.
        volume_suoneria.setTitle(getString(R.string.button2) + "   " + CedSuoneria());
        volume_suoneria.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ShowDialogSuoneria();
                // Returning false leaves the preference's default click handling in place.
                return false;
            }
        });


        //orario
        final ListPreference orario = findPreference(getString(R.string.orario_key));
        prefs.getString(Preferenze.ORARIO, getString(R.string.dopo_message));
        orario.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                prefs.edit().putString(Preferenze.ORARIO, (String) newValue).apply();
                Log.e("qwe", newValue.toString());
                return true;
            }
        });


        //sospendi
        final ListPreference minuti = findPreference(getString(R.string.sospendidopo_key));
        // The value is stored under Preferenze.SOSPENDI, whose default is the button6_summary
        // string.
        minuti.setValue(prefs.getString(Preferenze.SOSPENDI, getString(R.string.button6_summary)));
        minuti.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                prefs.edit().putString(Preferenze.SOSPENDI, (String) newValue).apply();
                Log.e("qwe", newValue.toString());
                return true;
            }
        });


        //notifica
        notifica = findPreference(getString(R.string.notify_key));
        notifica.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Preference.performClick runs the switch's own toggle before this listener, so
                // isChecked already holds the new state.
                if(((SwitchPreferenceCompat) preference).isChecked()) {
                    prefs.edit().putBoolean(Preferenze.NOTIFICA, true).apply();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Intent startIntent = new Intent(getActivity(), ForegroundService.class);
                        // The action string tells ForegroundService which way to go; both API
                        // branches send the same intent through startService.
                        startIntent.setAction("com.truiton.foregroundservice.action.startforeground");
                        requireActivity().startService(startIntent);
                    } else {
                        Intent intent = new Intent(getActivity(), ForegroundService.class);
                        intent.setAction("com.truiton.foregroundservice.action.startforeground");
                        requireActivity().startService(intent);
                    }
                } else {
                    prefs.edit().putBoolean(Preferenze.NOTIFICA, false).apply();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Intent stopIntent = new Intent(getActivity(), ForegroundService.class);
                        stopIntent.setAction("com.truiton.foregroundservice.action.stopforeground");
                        requireActivity().startService(stopIntent);
                    } else {
                        Intent intent = new Intent(getActivity(), ForegroundService.class);
                        intent.setAction("com.truiton.foregroundservice.action.stopforeground");
                        requireActivity().startService(intent);
                    }
                }
                return false;
            }
        });

        //xiaomi
        xiaomi = findPreference(Preferenze.CHECK_XIAOMI);
        // Enabled only when Build.MANUFACTURER equals Preferenze.XIAOMI, ignoring case.
        if (Preferenze.XIAOMI.equalsIgnoreCase(Build.MANUFACTURER)) {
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

        //huawei
        huawei = findPreference(Preferenze.CHECK_HUAWEI);
        huawei.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ifHuawei();
                return false;
            }
        });
    }

    private Uri getUri() {
        String uriString = prefs.getString(Preferenze.SUONERIA, Preferenze.SUONERIA);
        switch (uriString) {
            case Preferenze.SUONERIA:
                return Settings.System.DEFAULT_ALARM_ALERT_URI;
            case "nessuno":
                Uri silenzioso = null;
                return silenzioso;
            default:
                return Uri.parse(uriString);
        }
    }

    //Protected Apps
    private void ifXiaomi() {
        // Repeats the manufacturer check, then opens the MIUI permission editor for this package;
        // if that activity is absent, the exception is only printed.
        if (Preferenze.XIAOMI.equalsIgnoreCase(Build.MANUFACTURER)) {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
            intent.putExtra("extra_pkgname", requireActivity().getPackageName());
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private void ifHuawei() {
        // Tries each intent in Constants.PROTECT_APP.POWERMANAGER_INTENTS in order and launches
        // the first that resolves. The loop stops there even if the launch threw.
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

    private boolean isCallable(Intent intent) {
        // MATCH_DEFAULT_ONLY limits the result to activities that accept CATEGORY_DEFAULT, the
        // ones a plain startActivity can reach; a non-empty list means the intent can be started.
        List<ResolveInfo> list = requireActivity().getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }


    //VERSIONE
    public String getVersion() {
        // Returns versionName, or "" when the package lookup fails.
        String version = "";
        int versionCode;
        try {
            final PackageInfo packageInfo = requireActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }


    private String ced() {
        int integer = prefs.getInt(Preferenze.SEEKBAR, stream_music);
        // Integer division truncates. For example, with stream_music 15 and a saved 7, 700/15 is
        // 46, giving "46 %"; 0 gives "Mute (0 %)" and 15 gives "Max (100 %)".
        int convert = (integer * 100) / stream_music;
        if (convert == 0) {
            integer = convert;
            return "Mute (" + String.valueOf(integer) + " %)";
        } else if (convert == 100) {
            integer = convert;
            return "Max (" + String.valueOf(integer) + " %)";
        } else {
            integer = convert;
            return String.valueOf(integer) + " %";
        }
    }

    private String CedSuoneria() {
        int integer = prefs.getInt(Preferenze.VOLUMESUONERIA, stream_alarm);
        // Same rule over the alarm stream: with stream_alarm 7 and a saved 3, 300/7 is 42, giving
        // "42 %".
        int convert = (integer * 100) / stream_alarm;
        if (convert == 0) {
            integer = convert;
            return "Mute (" + integer + " %)";
        } else if (convert == 100) {
            integer = convert;
            return "Max (" + integer + " %)";
        } else {
            integer = convert;
            return integer + " %";
        }
    }


    //FRECCETTA
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow in the action bar closes the hosting activity.
            case android.R.id.home:
                requireActivity().finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //STOP
    private void stopPlaying() {
        if (ringtone != null) {
            if (ringtone.isPlaying()) {
                ringtone.stop();
            }
        }
    }

    //DIALOG SUONERIA
    private void ShowDialogSuoneria() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final SeekBar seek_bar_Suoneria = new SeekBar(getActivity());
        seek_bar_Suoneria.setMax(stream_alarm);
        seek_bar_Suoneria.setKeyProgressIncrement(1);
        // The dialog opens at the saved alarm level, or at the maximum when none is saved.
        livello = prefs.getInt(Preferenze.VOLUMESUONERIA, stream_alarm);
        // Progress is set before the listener is attached, so opening the dialog plays no preview.
        seek_bar_Suoneria.setProgress(livello);
        builder.setIcon(R.drawable.ringtone_dialog);
        builder.setTitle(getString(R.string.button2));
        // Not cancelable, so the dialog closes only through OK or the cancel button, and both
        // paths reach the dismiss listener.
        builder.setCancelable(false);
        builder.setView(seek_bar_Suoneria);
        // Captured before any change so that the dismiss listener can restore it.
        final int originalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        seek_bar_Suoneria.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                livello = progress;
                // Each progress change sets the alarm stream volume and replays the tone from the
                // start. Any failure, including a null URI for "nessuno", is caught and only
                // printed.
                mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, livello, 0);
                try {
                    // Back to idle first: setDataSource throws on a player that has played already.
                    mp.reset();
                    mp.setAudioStreamType(AudioManager.STREAM_ALARM);
                    mp.setDataSource(requireActivity(), getUri());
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
            public void onClick(DialogInterface dialog, int id) {
                // Only OK saves the level. In both cases the dismiss listener then restores the
                // stream volume, so only the saved preference persists.
                prefs.edit().putInt(Preferenze.VOLUMESUONERIA, livello).apply();
                volume_suoneria.setTitle(getString(R.string.button2) + "   " + CedSuoneria());
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.annulla), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (ringtone != null) {
                    ringtone.stop();
                }
                if (mp != null) {
                    // A new MediaPlayer replaces the stopped and released one so the next dialog
                    // starts from a fresh player.
                    mp.stop();
                    mp.release();
                    mp = new MediaPlayer();
                }
                // Returns the alarm stream to its volume from before the dialog, whether the user
                // pressed OK or cancel.
                mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, originalVolume, 0);
            }
        });
        builder.create();
        builder.show();
    }


    @Override
    public void onStop() {
        super.onStop();
        if (mp != null) {
            // Stops any preview when the screen leaves view; onPause does the same.
            mp.stop();
        }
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
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the player and shuts down the speech engine so neither outlives the fragment.
        if (mp != null) {
            mp.stop();
            mp.release();
        }
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        // Sets the enter and exit animations for the activity's next transition.
        requireActivity().overridePendingTransition(R.animator.animator, R.animator.animator_out);
    }

    //TTS
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // On a successful init, the speech engine uses the device's default locale; missing
            // data or an unsupported language only shows a toast.
            int result = tts.setLanguage(Locale.getDefault());
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Toast.makeText(getActivity(), "error", Toast.LENGTH_LONG).show();
            }
        }
    }


    private void testDynamicPrefs() {
        final Context ctx = getPreferenceManager().getContext();
        final PreferenceCategory dynamicCategory = (PreferenceCategory) findPreference("pref_categ");
        Preference preference = findPreference("pref_add");
        if (preference != null) {
            // Each click adds a new plain Preference to pref_categ, numbered by the counter n from
            // 0, with the current time in milliseconds as its summary.
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                private int n = 0;

                @Override
                public boolean onPreferenceClick(Preference pref) {
                    Preference p = new Preference(ctx);
                    p.setTitle("New preference " + (n++));
                    p.setSummary(Long.toString(System.currentTimeMillis()));
                    if (dynamicCategory != null) {
                        dynamicCategory.addPreference(p);
                    }
                    return true;
                }
            });
        }
    }
}
