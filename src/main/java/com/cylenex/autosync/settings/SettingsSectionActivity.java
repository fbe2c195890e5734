/*
 * Hosts one settings section. It takes a title and a fragment class name from the launching
 * intent, sets the title, and on first creation puts a fragment of that class into the container.
 * Callers such as SettingsFragment build the intent with the keys from ExtraKeys.
 */
package com.cylenex.autosync.settings;

import com.cylenex.autosync.R;

import android.os.Bundle;

import androidx.fragment.app.FragmentFactory;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SettingsSectionActivity extends SettingsBaseActivity {
    public static final ExtraKeys companion = new ExtraKeys(null);
    /**
     * Keys are prefixed with this class's name so they do not collide with other extras.
     */
    private static final String titleExtraKey = SettingsSectionActivity.class.getName() + ".EXTRA_TITLE";
    private static final String fragmentClassExtraKey = SettingsSectionActivity.class.getName() + ".EXTRA_FRAGMENT_CLASS_NAME";

    /**
     * Gives callers the same two keys as the static getters below.
     */
    public static final class ExtraKeys {
        public ExtraKeys(DefaultConstructorMarker marker) {
            this();
        }

        private ExtraKeys() {
        }

        public final String fragmentClassNameKey() {
            return getFragmentClassNameExtra();
        }

        public final String titleKey() {
            return getTitleExtra();
        }
    }

    public static final String getTitleExtra() {
        return titleExtraKey;
    }

    public static final String getFragmentClassNameExtra() {
        return fragmentClassExtraKey;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_section);
        setTitle(getIntent().getStringExtra(titleExtraKey));
        // On recreation the fragment manager restores the existing fragment, so creating it again
        // is skipped. A missing class name leaves the container empty.
        if (savedInstanceState == null) {
            String fragmentClassName = getIntent().getStringExtra(fragmentClassExtraKey);
            if (fragmentClassName != null) {
                // FragmentFactory creates the fragment through its public no-argument constructor,
                // so every section fragment needs one. The class name also serves as the
                // fragment's tag.
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(
                                R.id.fragment_container,
                                new FragmentFactory().instantiate(getClassLoader(), fragmentClassName),
                                fragmentClassName
                        )
                        .commit();
            }
        }
    }
}
