/*
 * Shows the plug-in's settings as a page in ATAK's Tools preferences: onCreate sets an empty
 * screen made with the plug-in's Context, then fills it from R.xml.preferences.
 */
package com.dravitra.plugin;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.btechtak.plugin.R;

/**
 * The plug-in's page in ATAK's Tools preferences
 */
public class PreferencesFragment extends PreferenceFragment {
    private final Context pluginContext;

    public PreferencesFragment(Context pluginContext) {
        this.pluginContext = pluginContext;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(pluginContext));
        addPreferencesFromResource(R.xml.preferences);
    }
}
