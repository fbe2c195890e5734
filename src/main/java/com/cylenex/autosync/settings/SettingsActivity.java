/*
 * Hosts the top-level settings screen by placing a SettingsFragment into fragment_container. The
 * fragment is added only on first creation; after recreation the fragment manager restores the
 * existing one, and replacing it again would discard its state.
 */
package com.cylenex.autosync.settings;

import com.cylenex.autosync.R;

import android.os.Bundle;


public final class SettingsActivity extends SettingsBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        setTitle(R.string.title_settings);

        if (savedInstanceState == null) {
            androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction()
                    .replace(R.id.fragment_container, new androidx.fragment.app.FragmentFactory().instantiate(getClassLoader(), SettingsFragment.class.getName()))
                    .commit();
        }
    }
}
