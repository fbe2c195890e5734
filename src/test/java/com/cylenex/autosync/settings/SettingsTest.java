package com.cylenex.autosync.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.cylenex.autosync.R;
import com.cylenex.autosync.TestHost;
import com.cylenex.autosync.app.MainActivity;
import com.cylenex.autosync.monitor.PowerSourceMonitor;
import com.cylenex.autosync.sync.FolderPair;
import com.cylenex.autosync.sync.SyncConditions;
import com.cylenex.autosync.sync.SyncMethod;
import com.cylenex.autosync.sync.SyncMode;
import com.cylenex.autosync.sync.SyncSettings;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.autosync.app.SyncService;
import com.cylenex.onedrive.OneDriveAccount;
import com.cylenex.onedrive.stub.GraphStandIn;


import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import androidx.preference.TwoStatePreference;
import com.cylenex.autosync.sync.remote.RemoteAccount;
import com.cylenex.autosync.util.AppContext;
import com.cylenex.autosync.util.SystemInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import java.util.ArrayList;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.concurrent.TimeUnit;

/**
 * The settings as a user reaches them (main screen menu, settings, sections): each section opens,
 * and changes take effect on the schedule, the sync conditions, the screens, the accounts, the
 * support mail and the automation trial.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final File base = new File("target/tsettings-" + System.nanoTime()).getAbsoluteFile();
    private GraphStandIn graph;
    private OneDriveAccount account;

    @After
    public void tearDown() {
        TestHost.cleanUp(graph, base);
    }

    /** A set-up app with a signed-in account: the main screen's menu opens the settings. */
    private SettingsActivity openSettings() throws Exception {
        Application app = TestHost.phone();
        TestHost.freshProcess();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        graph = TestHost.graph(base);
        account = TestHost.connect();
        SyncSettings.getInstance().setFirstTime(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menuSettings);
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static PreferenceFragmentCompat fragment(Activity activity) {
        return (PreferenceFragmentCompat) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Clicks a row of a settings screen; returns the activity it started, if any. */
    private static Intent click(Activity activity, String key) {
        fragment(activity).findPreference(key).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static SettingsSectionActivity openSection(SettingsActivity settings, String key) {
        return Robolectric.buildActivity(SettingsSectionActivity.class, click(settings, key)).setup().get();
    }

    /** Picks a value in a list row's dialog, as the user taps it. */
    private static void choose(Activity activity, String key, String value) {
        ListPreference pref = fragment(activity).findPreference(key);
        pref.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(pref.findIndexOfValue(value));
        ShadowLooper.idleMainLooper();
    }

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private FolderPair enabledPair() throws Exception {
        return TestHost.savePair(account, new File(base, "local"), new File(base, "graph/drive/Remote"), "/Remote", SyncMethod.TWO_WAY);
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void settingsAndEachSectionOpen() throws Exception {
        SettingsActivity settings = openSettings();
        String[][] sections = {
                {"PREF_SYNC", SettingsSyncFragment.class.getName()},
                {"PREF_DISPLAY", SettingsDisplayFragment.class.getName()},
                {"PREF_SECURITY", SettingsSecurityFragment.class.getName()},
                {"PREF_BACKUP_RESTORE", SettingsBackupFragment.class.getName()},
                {"PREF_SUPPORT", SettingsSupportFragment.class.getName()},
        };
        for (String[] s : sections) {
            SettingsSectionActivity section = openSection(settings, s[0]);
            assertEquals(s[1], fragment(section).getClass().getName());
        }
        // The sync section shows the stored values: the default interval of 2 hours
        SettingsSectionActivity sync = openSection(settings, "PREF_SYNC");
        assertEquals("2 hours", fragment(sync).findPreference("PREF_AUTOSYNC_INTERVAL").getSummary().toString());
        assertEquals(AccountListActivity.class.getName(), click(settings, "PREF_ACCOUNTS").getComponent().getClassName());
        assertEquals("Version 1.0", fragment(settings).findPreference("PREF_VERSION").getSummary().toString());
    }

    @Test
    public void autosyncIntervalPresetThenCustomScheduleMovesTheNextAutosync() throws Exception {
        SettingsActivity settings = openSettings();
        // The phone is on Wi-Fi, where autosync may run by default
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        enabledPair();
        SyncService.startSync(SyncMode.MANUAL_SYNC);
        TestHost.runStartedSyncs();
        long last = SyncState.get().getLastSuccessfulSyncTime();
        assertTrue(last > 0);

        SettingsSectionActivity sync = openSection(settings, "PREF_SYNC");
        fragment(sync).findPreference("PREF_AUTOSYNC_ENABLED").performClick();
        TestHost.await(() -> "next autosync in 2 h", () -> Math.abs(SyncState.get().getNextAutosyncTime() - (last + TimeUnit.HOURS.toMillis(2))) < 5000);

        choose(sync, "PREF_AUTOSYNC_INTERVAL", "3600000");
        TestHost.await(() -> "next autosync in 1 h", () -> Math.abs(SyncState.get().getNextAutosyncTime() - (last + TimeUnit.HOURS.toMillis(1))) < 5000);
        assertEquals(3600000L, SyncSettings.getInstance().getAutosyncInterval());

        // Custom schedule: Wednesdays at 8:00
        choose(sync, "PREF_AUTOSYNC_INTERVAL", "-1");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) ((ViewGroup) dialog.findViewById(R.id.daysOfWeek)).getChildAt(2)).setChecked(true);
        ((CheckBox) ((ViewGroup) dialog.findViewById(R.id.hoursOfDay)).getChildAt(8)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        TestHost.await(() -> "next autosync on Wednesday 8:00", () -> {
            ZonedDateTime next = Instant.ofEpochMilli(SyncState.get().getNextAutosyncTime()).atZone(ZoneId.systemDefault());
            return next.getDayOfWeek() == DayOfWeek.WEDNESDAY && next.getHour() == 8 && next.getMinute() == 0;
        });
        assertEquals(-1L, SyncSettings.getInstance().getAutosyncInterval());
        assertEquals("Wednesday\n8:00", fragment(sync).findPreference("PREF_AUTOSYNC_INTERVAL").getSummary().toString());
    }

    @Test
    public void wifiOnlyAndChargingOnlyChangeTheSyncConditions() throws Exception {
        SettingsActivity settings = openSettings();
        FolderPair pair = enabledPair();
        // The phone is on mobile data (Robolectric's default network), unplugged at 80%
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
        PowerSourceMonitor.Companion.refreshBatteryState();

        SettingsSectionActivity sync = openSection(settings, "PREF_SYNC");
        fragment(sync).findPreference("PREF_AUTOSYNC_ENABLED").performClick();
        assertFalse(SyncConditions.INSTANCE.shouldSyncPair(pair));
        choose(sync, "PREF_AUTOSYNC_NETWORKS", "any");
        assertTrue(SyncConditions.INSTANCE.shouldSyncPair(pair));
        choose(sync, "PREF_AUTOSYNC_NETWORKS", "wifi");
        assertFalse(SyncConditions.INSTANCE.shouldSyncPair(pair));
        choose(sync, "PREF_AUTOSYNC_NETWORKS", "any");

        fragment(sync).findPreference("PREF_AUTOSYNC_CHARGING_ONLY").performClick();
        assertFalse(SyncConditions.INSTANCE.shouldSyncPair(pair));
        assertFalse(fragment(sync).findPreference("PREF_AUTOSYNC_BATTERY_MIN").isEnabled());
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        PowerSourceMonitor.Companion.refreshBatteryState();
        assertTrue(SyncConditions.INSTANCE.shouldSyncPair(pair));
    }

    private static int nightMode(Activity activity) {
        return activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }

    @Test
    public void themeAndLanguageChangeTheScreen() throws Exception {
        SettingsActivity settings = openSettings();
        Intent displayIntent = click(settings, "PREF_DISPLAY");
        SettingsSectionActivity display = Robolectric.buildActivity(SettingsSectionActivity.class, displayIntent).setup().get();
        assertEquals(Configuration.UI_MODE_NIGHT_NO, nightMode(display));
        assertEquals(new Locale("en", "US"), display.getResources().getConfiguration().getLocales().get(0));
        assertEquals("System default", fragment(display).findPreference("PREF_LANGUAGE").getSummary().toString());

        // The screen shows in the dark theme
        choose(display, "PREF_UI_THEME", "dark");
        display = Robolectric.buildActivity(SettingsSectionActivity.class, displayIntent).setup().get();
        assertEquals(Configuration.UI_MODE_NIGHT_YES, nightMode(display));
        assertEquals("Dark", fragment(display).findPreference("PREF_UI_THEME").getSummary().toString());

        // ... and in the chosen language
        choose(display, "PREF_LANGUAGE", "en");
        display = Robolectric.buildActivity(SettingsSectionActivity.class, displayIntent).setup().get();
        assertEquals(new Locale("en"), display.getResources().getConfiguration().getLocales().get(0));
        assertEquals("English", fragment(display).findPreference("PREF_LANGUAGE").getSummary().toString());

        choose(display, "PREF_UI_THEME", "default");
    }

    @Test
    public void automationFollowsItsTrial() throws Exception {
        SettingsActivity settings = openSettings();
        // The automation row shows only with several account types; its section opens the same way
        Intent intent = new Intent(settings, SettingsSectionActivity.class)
                .putExtra(SettingsSectionActivity.getTitleExtra(), "Automation")
                .putExtra(SettingsSectionActivity.getFragmentClassNameExtra(), SettingsAutomationFragment.class.getName());
        SettingsSectionActivity automation = Robolectric.buildActivity(SettingsSectionActivity.class, intent).setup().get();
        fragment(automation).findPreference("PREF_AUTOMATION_ENABLED").performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(SyncSettings.getInstance().isAutomationEnabled());
        assertEquals("The automation trial ends in 14 days.", dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        // 15 days after the trial started (no key, nothing bought): turning it on is refused
        AppContext.getDefaultPreferences().edit().putLong("TrialStart", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(15)).apply();
        TwoStatePreference enabled = fragment(automation).findPreference("PREF_AUTOMATION_ENABLED");
        enabled.performClick();
        enabled.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(enabled.isChecked());
        assertFalse(SyncSettings.getInstance().isAutomationEnabled());
        assertEquals("The automation trial has ended.", dialogMessage());
    }

    @Test
    public void accountsScreenAddsThenRemovesAnAccount() throws Exception {
        SettingsActivity settings = openSettings();
        AccountListActivity accounts = Robolectric.buildActivity(AccountListActivity.class, click(settings, "PREF_ACCOUNTS")).setup().get();
        ListView list = accounts.findViewById(R.id.accountList);
        assertEquals(1, list.getCount() - list.getFooterViewsCount());

        ArrayList<View> add = new ArrayList<>();
        accounts.getWindow().getDecorView().findViewsWithText(add, accounts.getString(R.string.label_add_account), View.FIND_VIEWS_WITH_TEXT);
        add.get(0).performClick();
        Intent connectIntent = shadowOf(accounts).getNextStartedActivity();
        ConnectAccountActivity connect = Robolectric.buildActivity(ConnectAccountActivity.class, connectIntent).setup().get();
        System.setProperty("msal.standin.username", "second@example.com");
        try {
            ListView clouds = connect.findViewById(R.id.cloudList);
            shadowOf(clouds).performItemClick(0);
            TestHost.await(() -> "connect screen closes", connect::isFinishing);
        } finally {
            System.clearProperty("msal.standin.username");
        }
        assertEquals(Activity.RESULT_OK, shadowOf(connect).getResultCode());
        shadowOf(accounts).receiveResult(connectIntent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getCount() - list.getFooterViewsCount());

        // The second row's menu: Remove, then confirm
        ShadowLooper.idleMainLooper();
        ViewGroup row = (ViewGroup) list.getChildAt(1);
        ArrayList<View> buttons = new ArrayList<>();
        row.findViewsWithText(buttons, "second@example.com", View.FIND_VIEWS_WITH_TEXT);
        assertFalse(buttons.isEmpty());
        find(row, ImageButton.class).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getCount() - list.getFooterViewsCount());
        assertEquals("user@example.com", RemoteAccount.Companion.getAllAccounts().get(0).getUsername());
    }

    @Test
    public void supportMessageNeedsASubjectThenOpensMail() throws Exception {
        SettingsActivity settings = openSettings();
        SettingsSectionActivity support = openSection(settings, "PREF_SUPPORT");
        ContactSupportActivity contact = Robolectric.buildActivity(ContactSupportActivity.class, click(support, "PREF_CONTACT_SUPPORT")).setup().get();
        TextView subject = contact.findViewById(R.id.subjectInput);
        TextView message = contact.findViewById(R.id.messageInput);
        message.setText("It does not sync");
        contact.findViewById(R.id.sendButton).performClick();
        assertNotNull(((com.google.android.material.textfield.TextInputLayout) contact.findViewById(R.id.subjectLayout)).getError());
        assertEquals(null, shadowOf(contact).getNextStartedActivity());
        subject.setText("Help");
        contact.findViewById(R.id.sendButton).performClick();
        Intent mail = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:" + contact.getString(R.string.support_email) + "?subject=Help"));
        assertTrue(mail.getDataString().endsWith("It%20does%20not%20sync"));
        assertTrue(contact.isFinishing());
    }

    @Test
    public void backupThenRestoreBringsTheSettingsBackFromTheCloud() throws Exception {
        SettingsActivity settings = openSettings();
        SyncSettings.getInstance().setAutosyncInterval(TimeUnit.HOURS.toMillis(1));
        SettingsSectionActivity backup = openSection(settings, "PREF_BACKUP_RESTORE");
        click(backup, "PREF_BACKUP_SETTINGS");
        File saved = new File(base, "graph/drive/Autosync/settings-backup.json");
        TestHost.await(() -> "backup in the cloud", saved::exists);

        SyncSettings.getInstance().setAutosyncInterval(TimeUnit.HOURS.toMillis(6));
        // A backup edited to hold a purchase and a later trial start restores neither
        long trialStart = AppContext.getDefaultPreferences().getLong("TrialStart", 0);
        String json = new String(java.nio.file.Files.readAllBytes(saved.toPath()));
        java.nio.file.Files.write(saved.toPath(), json.replaceFirst("\\{", "{\"pro\":[\"Boolean\",true],\"TrialStart\":[\"Long\",4102444800000],").getBytes());
        click(backup, "PREF_RESTORE_SETTINGS");
        TestHost.await(() -> "settings restored", () -> SyncSettings.getInstance().getAutosyncInterval() == TimeUnit.HOURS.toMillis(1));
        assertFalse(SystemInfo.getInstance().isPremium());
        assertEquals(trialStart, AppContext.getDefaultPreferences().getLong("TrialStart", 0));
    }
}
