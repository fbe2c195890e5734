/*
 * Support page of the settings. It shows the app name and version, lets the user email the
 * developer with or without the log file attached, and passes the log-file toggle on to the App
 * object. The lifecycle callbacks work in pairs. onStart and onStop open and close a Flurry
 * session and report the screen to the app tracker. onResume and onPause update the last-activity
 * time and register and unregister the preference listener.
 */
package com.cylenex.syncapp;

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
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import c.t.t.so;

import com.flurry.android.FlurryAgent;
import com.cylenex.onesyncv2.R;
import com.cylenex.sync.AppTheme;
import com.cylenex.sync.SyncPairStore;
import com.cylenex.util.MessageFormatter;

import java.io.File;

public class SettingsSupportActivity extends so implements SharedPreferences.OnSharedPreferenceChangeListener {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    SyncPairStore store = SyncPairStore.getInstance(this);
    // The theme is chosen before super.onCreate, because Android applies it when the window and
    // its views are created.
    setTheme(store.getAppTheme() == AppTheme.LIGHT_THEME ? R.style.Theme_Dropsync_Light : R.style.Theme_Dropsync);

    if (Build.VERSION.SDK_INT >= 19) {
      Window window = getWindow();
      // Clear translucent status and navigation bar flags
      window.clearFlags(0x0C000000);
    }
    super.onCreate(savedInstanceState);
    setContentView(R.layout.settings);
    addPreferencesFromResource(R.xml.settings_support);

    PreferenceScreen p = getPreferenceScreen();

    Preference version = p.findPreference("PREF_VERSION");
    final LicenseManager licenseManager = LicenseManager.getInstance(this);
    version.setTitle(licenseManager.getAppName());
    version.setSummary(String.format(getString(R.string.label_version), licenseManager.getVersionName()));

    Preference emailDev = p.findPreference("PREF_EMAIL_DEV");
    emailDev.setSummary(MessageFormatter.from(this, R.string.hint_contact_developer)
        .put("support_email", "support@sync.example")
        .format());
    emailDev.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        // The subject is the app name plus " v2", and it is reused as the first line of the device
        // details in the body.
        String emailSubject = licenseManager.getAppName() + " v2";

        String emailTo = "support@sync.example";
        // A mailto: URI with ACTION_SENDTO limits the choice to email apps and fills in the
        // recipient.
        Uri targetUri = Uri.parse("mailto:" + emailTo);
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, targetUri);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);

        StringBuilder emailText = new StringBuilder();
        emailText.append("(Please write in English)");
        // Five blank lines leave room for the user's message above the app name, version and
        // device lines.
        emailText.append("\n\n\n\n\n");

        emailText.append("\n").append(emailSubject);
        emailText.append("\n").append(licenseManager.getVersionName());
        emailText.append("\n").append(Build.MODEL).append(" Android ").append(Build.VERSION.RELEASE);
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailText.toString());

        try {
          startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
          // On a device with no email app, the user gets a toast instead of a crash.
          Toast.makeText(SettingsSupportActivity.this, R.string.message_cannot_find_app_to_send_mail, Toast.LENGTH_LONG).show();
        }
        return true;
      }
    });

    Preference sendLogFile = p.findPreference("PREF_SEND_LOGFILE");
    sendLogFile.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        LicenseManager licenseManager = LicenseManager.getInstance(SettingsSupportActivity.this);

        final String emailTo = "support@sync.example";
        String emailSubject = licenseManager.getAppName() + " v2";

        // A plain send intent is used here, with a text/plain type, because the log file goes
        // along as an EXTRA_STREAM attachment; the chooser lets the user pick the app.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailTo });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject + " log file");

        StringBuilder emailText = new StringBuilder();
        emailText.append("(Please write in English)");
        emailText.append("\n\n\n\n\n");

        emailText.append("\n").append(emailSubject);
        emailText.append("\n").append(licenseManager.getVersionName());
        emailText.append("\n").append(Build.MODEL).append(" Android ").append(Build.VERSION.RELEASE);
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailText.toString());

        // Points at the log file in the external storage root. It is attached whether or not the
        // file exists.
        File logFile = new File(Environment.getExternalStorageDirectory(), "onesyncv2.log");
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(logFile));
        emailIntent.setType("text/plain");
        try {
          startActivity(Intent.createChooser(emailIntent, getString(R.string.label_choose_email_app)));
        } catch (ActivityNotFoundException e) {
          Toast.makeText(SettingsSupportActivity.this, R.string.message_cannot_find_app_to_send_mail, Toast.LENGTH_LONG).show();
        }
        return true;
      }
    });
  }

  @Override
  public void onStart() {
    super.onStart();
    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

    App.getTracker().a(getClass().getSimpleName());
    // Reports this screen's simple class name, then sends a built value that carries the license
    // label at index 1.
    App.getTracker().a(new com.google.android.gms.analytics.c_2().a(1, LicenseManager.getLicenseLabel(this)).a());
  }

  @Override
  public void onStop() {
    super.onStop();
    FlurryAgent.onEndSession(this);

    // Clears the screen name that onStart set.
    App.getTracker().a((String) null);
  }

  @Override
  protected void onResume() {
    PreferenceActivityHooks.onResume(this);

    App app = (App) getApplication();
    // The time is always stamped on resume. onPause refreshes it only when the stored value is
    // above zero.
    app.setLastActivityTime(System.currentTimeMillis());

    super.onResume();

    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    // Registered here and unregistered in onPause, so preference changes are only handled while
    // the screen is in the foreground.
    sharedPref.registerOnSharedPreferenceChangeListener(this);

    FlurryAgent.onPageView();
  }

  @Override
  protected void onPause() {
    super.onPause();

    App app = (App) getApplication();
    if (app.getLastActivityTime() > 0) {
      app.setLastActivityTime(System.currentTimeMillis());
    }

    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    sharedPref.unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP finishes the activities above an existing MainActivity in the task, so going
        // home does not stack another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    // Only the log-file switch is acted on. A missing value counts as false and turns logging off.
    if ("PREF_LOGFILE_ENABLED".equals(key)) {
      App app = (App) getApplication();
      app.setLogFileEnabled(prefs.getBoolean(key, false));
    }
  }
}
