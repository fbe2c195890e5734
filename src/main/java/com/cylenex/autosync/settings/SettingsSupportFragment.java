package com.cylenex.autosync.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.cylenex.autosync.R;
import com.cylenex.autosync.util.Utils;

/**
 * Support section of the settings: the user guide, the change log and the contact form. The same
 * choices are offered as a dialog from the main screen's support menu.
 */
public final class SettingsSupportFragment extends SettingsBaseFragment {

    /**
     * Opens the user guide in the browser.
     */
    public static void openHelp(Activity activity) {
        Utils.INSTANCE.openUrl(activity, activity.getString(R.string.url_user_guide));
    }

    /**
     * Offers the support choices as a list dialog.
     */
    public static void showDialog(Activity activity) {
        String[] items = {
                activity.getString(R.string.title_user_guide),
                activity.getString(R.string.title_change_log),
                activity.getString(R.string.title_contact_support)
        };
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.title_support)
                .setItems(items, (dialog, which) -> {
                    if (which == 0) {
                        openHelp(activity);
                    } else if (which == 1) {
                        activity.startActivity(new Intent(activity, ChangeLogActivity.class));
                    } else {
                        activity.startActivity(new Intent(activity, ContactSupportActivity.class));
                    }
                })
                .setNegativeButton(R.string.label_cancel, null)
                .show();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.settings_support);

        Preference userGuide = getPreferenceScreen().findPreference("PREF_USER_GUIDE");
        userGuide.setOnPreferenceClickListener(preference -> {
            openHelp(getHostActivity());
            return true;
        });
        Preference changeLog = getPreferenceScreen().findPreference("PREF_CHANGE_LOG");
        changeLog.setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(getHostActivity(), ChangeLogActivity.class));
            return true;
        });
        Preference contactSupport = getPreferenceScreen().findPreference("PREF_CONTACT_SUPPORT");
        contactSupport.setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(getHostActivity(), ContactSupportActivity.class));
            return true;
        });
    }
}
