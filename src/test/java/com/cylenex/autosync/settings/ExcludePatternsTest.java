package com.cylenex.autosync.settings;

import static com.cylenex.autosync.TestHost.tree;
import static com.cylenex.autosync.TestHost.write;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.cylenex.autosync.R;
import com.cylenex.autosync.TestHost;
import com.cylenex.autosync.app.MainActivity;
import com.cylenex.autosync.app.SyncService;
import com.cylenex.autosync.sync.SyncMethod;
import com.cylenex.autosync.sync.SyncMode;
import com.cylenex.autosync.sync.SyncSettings;
import com.cylenex.onedrive.OneDriveAccount;
import com.cylenex.onedrive.stub.GraphStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** The exclude patterns screen, reached from the sync settings, and a sync that follows its patterns. */
@RunWith(RobolectricTestRunner.class)
public class ExcludePatternsTest {
    private final File base = new File("target/texclude-" + System.nanoTime()).getAbsoluteFile();
    private GraphStandIn graph;
    private ExcludePatternsActivity screen;

    @After
    public void tearDown() {
        TestHost.cleanUp(graph, base);
    }

    /** Confirms the pattern dialog with the given text. */
    private void enter(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.patternInput)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps a row and picks Edit (0) or Delete (1) in its menu. */
    private void rowMenu(int row, int item) {
        ListView list = screen.findViewById(R.id.patternList);
        ShadowLooper.idleMainLooper();
        list.performItemClick(list.getChildAt(row), row, row);
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu.getListView()).performItemClick(item);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void addEditDeletePatternsThenSyncSkipsMatchingFile() throws Exception {
        TestHost.phone();
        TestHost.freshProcess();
        graph = TestHost.graph(base);
        OneDriveAccount account = TestHost.connect();
        SyncSettings settings = SyncSettings.getInstance();
        settings.setFirstTime(false);
        // A pattern kept from an earlier version: the sync settings show the patterns row
        settings.setExcludePatterns(new ArrayList<>(Collections.singletonList("**/*.tmp")));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menuSettings);
        SettingsActivity settingsScreen = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        PreferenceFragmentCompat top = (PreferenceFragmentCompat) settingsScreen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        top.findPreference("PREF_SYNC").performClick();
        FragmentActivity sync = Robolectric.buildActivity(SettingsSectionActivity.class, shadowOf(settingsScreen).getNextStartedActivity()).setup().get();
        ((PreferenceFragmentCompat) sync.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).findPreference("PREF_EXCLUDE_PATTERNS").performClick();
        Intent intent = shadowOf(sync).getNextStartedActivity();
        screen = Robolectric.buildActivity(ExcludePatternsActivity.class, intent).setup().get();

        ArrayList<View> add = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(add, screen.getString(R.string.label_add_pattern), View.FIND_VIEWS_WITH_TEXT);
        add.get(0).performClick();
        enter("**/*.log");
        assertEquals(Arrays.asList("**/*.tmp", "**/*.log"), settings.getExcludePatterns());

        // Edit the old pattern, then edit it to nothing: it is deleted
        rowMenu(0, 0);
        enter("**/*.bak");
        assertEquals(Arrays.asList("**/*.bak", "**/*.log"), settings.getExcludePatterns());
        rowMenu(0, 0);
        enter("");
        assertEquals(Collections.singletonList("**/*.log"), settings.getExcludePatterns());
        add.get(0).performClick();
        enter("**/*.txt");
        rowMenu(1, 1);
        assertEquals(Collections.singletonList("**/*.log"), settings.getExcludePatterns());
        ListView list = screen.findViewById(R.id.patternList);
        assertEquals(1, list.getCount() - list.getFooterViewsCount());

        // A sync uploads the text file but not the log file
        File local = new File(base, "local");
        write(new File(local, "a.txt"), "a");
        write(new File(local, "debug.log"), "log");
        TestHost.savePair(account, local, new File(base, "graph/drive/Remote"), "/Remote", SyncMethod.TWO_WAY);
        SyncService.startSync(SyncMode.MANUAL_SYNC);
        assertEquals(1, TestHost.runStartedSyncs());
        assertEquals(Collections.singletonMap("a.txt", "a"), tree(new File(base, "graph/drive/Remote")));
    }
}
