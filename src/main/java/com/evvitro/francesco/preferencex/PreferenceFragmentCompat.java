/*
 * Passes androidx's onCreatePreferences call on to the abstract onCreatePreferencesFix, with the
 * same bundle and root key, so a concrete subclass supplies its screen only there.
 */
package com.evvitro.francesco.preferencex;

import android.os.Bundle;

/**
 * androidx PreferenceFragmentCompat whose subclasses build their screen in onCreatePreferencesFix.
 */
public abstract class PreferenceFragmentCompat extends androidx.preference.PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        onCreatePreferencesFix(savedInstanceState, rootKey);
    }

    public abstract void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey);
}
