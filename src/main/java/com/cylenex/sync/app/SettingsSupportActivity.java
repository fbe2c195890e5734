/*
 * Builds the support settings screen: app name and version, contacting the developer by email, and
 * sending the log file. Theme selection and clearing the translucent flags happen before
 * `super.onCreate`. `onStart`/`onStop` open and close a Flurry session and report the screen to
 * the analytics tracker. `onResume`/`onPause` update the application's last active time and
 * register and unregister the preference listener, so preference changes are handled only while
 * the screen is in the foreground. Pro users who have no stored unlock code have the unlock item
 * removed in `onResume`.
 */
package com.cylenex.sync.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.content.FileProvider;
import android.view.WindowManager;
import android.widget.Toast;

import bundled.libs.common.BasePreferenceActivity;

import com.flurry.android.FlurryAgent;
import com.cylenex.sync.Layouts;
import com.cylenex.sync.Settings;
import com.cylenex.sync.Strings;
import com.cylenex.sync.Styles;
import com.cylenex.sync.ThemeType;
import com.cylenex.sync.Xmls;
import com.cylenex.util.HtmlTemplate;

import java.io.File;

public class SettingsSupportActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before `super.onCreate` so the views created there pick up the chosen theme.
        setTheme(Settings.getInstance(this).getThemeType() == ThemeType.LIGHT_THEME
                ? Styles.Theme_AppTheme : Styles.Theme_AppTheme_Dark);
        // These window flags exist from API 19. Clearing them keeps the status and navigation bars
        // opaque on this screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        super.onCreate(savedInstanceState);
        setContentView(Layouts.ttx_settings);

        addPreferencesFromResource(Xmls.ttx_settings_support);

        PreferenceScreen preferenceScreen = getPreferenceScreen();

        Preference pref = preferenceScreen.findPreference("PREF_VERSION");
        final ProStatus proStatus = ProStatus.getInstance(this);
        pref.setTitle(proStatus.getAppName());
        // The version string is put into the localized "version" label template.
        pref.setSummary(String.format(getString(Strings.label_version), proStatus.getVersion()));

        pref = preferenceScreen.findPreference("PREF_EMAIL_DEV");
        String supportEmail = ProUpgrade.getSupportEmail();
        // The summary template gets the support address filled in so the user can see where mail
        // goes.
        pref.setSummary(HtmlTemplate.of(this, Strings.hint_contact_developer)
                .put("support_email", supportEmail)
                .build());
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                /* Create the Intent */
                String subj = proStatus.getAppName();
                // A mailto URI with `ACTION_SENDTO` limits handlers to email apps and pre-fills
                // the recipient.
                Uri uri = Uri.parse("mailto:" + ProUpgrade.getSupportEmail());
                final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subj);
                // The body has an English-language request, blank lines for the user's text, then
                // app name, version, device model and Android release to help diagnosis.
                StringBuilder body = new StringBuilder();
                body.append("(Please write in English)");
                body.append("\n\n\n\n\n");
                body.append("\n").append(subj);
                body.append("\n").append(proStatus.getVersion());
                body.append("\n").append(Build.MODEL).append(" Android ").append(Build.VERSION.RELEASE);
                emailIntent.putExtra(Intent.EXTRA_TEXT, body.toString());

                try {
                    startActivity(emailIntent);
                } catch (ActivityNotFoundException e) {
                    // With no mail app installed, a toast is shown; the click is still consumed.
                    Toast.makeText(SettingsSupportActivity.this, Strings.message_cannot_find_app_to_send_mail, Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });

        pref = preferenceScreen.findPreference("PREF_SEND_LOGFILE");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final ProStatus proStatus = ProStatus.getInstance(SettingsSupportActivity.this);
                /* Create the Intent */
                String subj = proStatus.getAppName();
                // `ACTION_SEND` does not restrict handlers to email apps, so the recipient goes in
                // `EXTRA_EMAIL` and a chooser is shown below.
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ProUpgrade.getSupportEmail()});
                intent.putExtra(Intent.EXTRA_SUBJECT, subj + " log file");
                StringBuilder body = new StringBuilder();
                body.append("(Please write in English)");
                body.append("\n\n\n\n\n");
                body.append("\n").append(subj);
                body.append("\n").append(proStatus.getVersion());
                body.append("\n").append(Build.MODEL).append(" Android ").append(Build.VERSION.RELEASE);
                intent.putExtra(Intent.EXTRA_TEXT, body.toString());

                // The log is taken from the root of external storage under the name from
                // `ProUpgrade`. `FileProvider` turns it into a content URI under the
                // "<package>.fileprovider" authority, and the read grant lets the receiving app
                // open it.
                File logFile = new File(Environment.getExternalStorageDirectory(), ProUpgrade.getLogFileName());
                String authority = getPackageName() + ".fileprovider";
                Uri uri = FileProvider.getUriForFile(SettingsSupportActivity.this, authority, logFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("text/plain");

                try {
                    startActivity(Intent.createChooser(intent, getString(Strings.label_choose_email_app)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(SettingsSupportActivity.this, Strings.message_cannot_find_app_to_send_mail, Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The Flurry session opened here is ended in `onStop`, so each session matches one visible
        // period of the screen.
        FlurryAgent.onStartSession(this, ProUpgrade.getFlurryApiKey());
        SyncApplication.getTracker().a(getClass().getSimpleName());
        // custom dimension 1: plan name
        SyncApplication.getTracker().a(new com.google.android.gms.analytics.e().a(1,
                ProStatus.getPlanName(this))
                .a());
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
        SyncApplication.getTracker().a((String) null);
    }

    @Override
    protected void onResume() {
        // Stamps the current time on each resume. `onPause` updates it only if the value is
        // already positive, so zero or less is left as is.
        Analytics.trackResume(this);
        ((SyncApplication) getApplication()).setLastActiveTime(System.currentTimeMillis());
        super.onResume();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Remove unlock upgrade item for pro users
        ProStatus proStatus = ProStatus.getInstance(this);
        if (proStatus.isPro()) {
            // Only pro users with no stored unlock code lose the item; if a code is stored, the
            // item stays so it remains visible.
            if (prefs.getString("PREF_UNLOCK_CODE", null) == null) {
                PreferenceScreen preferenceScreen = getPreferenceScreen();
                Preference pref = preferenceScreen.findPreference("PREF_UNLOCK_CODE");
                if (pref != null) {
                    preferenceScreen.removePreference(pref);
                }
            }
        }

        // Paired with the unregister in `onPause`, so changes made while the screen is hidden are
        // not reacted to here.
        prefs.registerOnSharedPreferenceChangeListener(this);

        FlurryAgent.onPageView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SyncApplication application = (SyncApplication) getApplication();
        if (application.getLastActiveTime() > 0) {
            application.setLastActiveTime(System.currentTimeMillis());
        }
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // The log-file toggle is passed to the application, defaulting to false. A change to the
        // unlock code shows the upgrade confirmation instead.
        if ("PREF_LOGFILE_ENABLED".equals(key)) {
            ((SyncApplication) getApplication()).setLogFileEnabled(prefs.getBoolean(key, false));
        } else if ("PREF_UNLOCK_CODE".equals(key)) {
            ProUpgrade.showUpgradeConfirmation(this, getString(Strings.message_upgrade_confirmation));
        }
    }
}
