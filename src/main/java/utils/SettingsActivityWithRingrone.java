/*
 * Hosts a second settings screen with its own toolbar, forced dark mode, and a title and version
 * subtitle styled like the first screen. The first PreferenceFragmentWithRingtone is added only on
 * a fresh start, because after recreation the fragment manager restores it. Opening a nested
 * preference screen is handled here: a new fragment of the same class is rooted at that screen's
 * key and pushed on the back stack, so Back returns to the parent screen.
 */
package utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.evvitro.francesco.promemoria.R;

import java.util.Objects;

public class SettingsActivityWithRingrone extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity_with_ringtone);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        Objects.requireNonNull(getSupportActionBar()).setHomeAsUpIndicator(R.drawable.back_icon);
        Objects.requireNonNull(getSupportActionBar()).setTitle(Html.fromHtml("<font color='#f4f5f4'>" + getString(R.string.setting) + "</font>"));
        Objects.requireNonNull(getSupportActionBar()).setSubtitle(Html.fromHtml("<font color='#f4f5f4'>" + getString(R.string.version) + "  " + getVersion() + "</font>"));

        // The arrow calls onBackPressed, so it pops nested screens before leaving the activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        if (savedInstanceState == null) {
            PreferenceFragmentWithRingtone preferenceFragmentWithRingtone = new PreferenceFragmentWithRingtone();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragment, preferenceFragmentWithRingtone);
            // commitAllowingStateLoss commits even after the activity's state has been saved.
            fragmentTransaction.commitAllowingStateLoss();
        }

    }

    /**
     * Returns this package's versionName, or "" when the lookup throws NameNotFoundException.
     */
    public String getVersion() {
        String app_ver;
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            app_ver = packageInfo.versionName;
            return app_ver;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returning true tells the calling fragment the nested screen was shown here, so it does no
     * navigation of its own.
     */
    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        // Instantiate the new Fragment
        final PreferenceFragmentWithRingtone fragment = new PreferenceFragmentWithRingtone();
        final Bundle args = new Bundle();
        // PreferenceFragmentCompat passes this argument as the rootKey of onCreatePreferences, so
        // the new fragment starts at the tapped screen.
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, pref.getKey());
        fragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.replace(R.id.fragment, fragment, pref.getKey());
        // The back-stack entry is named by the screen key, and Back pops it to show the parent
        // screen again.
        fragmentTransaction.addToBackStack(pref.getKey());
        fragmentTransaction.commitAllowingStateLoss();

        return true;
    }



}
