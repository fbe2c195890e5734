package com.cylenex.autosync.settings;

import android.os.Bundle;

import app.auth.ui.BaseThemedActivity;
import app.auth.ui.LayoutIds;
import app.auth.ui.ResourceIds2;
import app.auth.ui.ViewIds;

public final class SettingsActivity extends BaseThemedActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity_settings);
        setTitle(ResourceIds2.title_settings);

        // After recreation the fragment manager restores the existing fragment. Skipping this when
        // state is saved avoids a second SettingsFragment instance.
        if (savedInstanceState == null) {
            androidx.fragment.app.FragmentManager fm = getSupportFragmentManager();
            fm.n()
                    .p(ViewIds.fragment_container, new androidx.fragment.app.FragmentFactory().instantiate(getClassLoader(), SettingsFragment.class.getName()))
                    .h();
        }
    }
}
