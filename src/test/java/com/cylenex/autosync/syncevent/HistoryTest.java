package com.cylenex.autosync.syncevent;

import static com.cylenex.autosync.TestHost.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cylenex.autosync.R;
import com.cylenex.autosync.TestHost;
import com.cylenex.autosync.app.MainActivity;
import com.cylenex.autosync.app.SyncService;
import com.cylenex.autosync.databinding.SyncEventItemBinding;
import com.cylenex.autosync.sync.FolderPair;
import com.cylenex.autosync.sync.SyncMethod;
import com.cylenex.autosync.sync.SyncMode;
import com.cylenex.autosync.util.Utils;
import com.cylenex.onedrive.OneDriveAccount;
import com.cylenex.onedrive.stub.GraphStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The sync history page of the main screen (bottom navigation "History"). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class HistoryTest {
    private final File base = new File("target/thistory-" + System.nanoTime()).getAbsoluteFile();
    private GraphStandIn graph;

    @After
    public void tearDown() {
        TestHost.cleanUp(graph, base);
    }

    private File connectedWithPair() throws Exception {
        TestHost.phone();
        TestHost.freshProcess();
        // A drive of 100 bytes: a file that doesn't fit fails with 507 (quota reached)
        graph = TestHost.graph(base, 100);
        return TestHost.pastSetupWithPair(base);
    }

    /** Opens the main screen and taps History in the bottom navigation; returns the page's view. */
    private static View openHistory(MainActivity main) {
        main.findViewById(R.id.navSyncHistory).performClick();
        ShadowLooper.idleMainLooper();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SyncEventFragment && f.getView() != null) return f.getView();
        }
        throw new AssertionError("history page not shown");
    }

    /** The binding of each row shown, top to bottom. */
    private static List<SyncEventItemBinding> rows(RecyclerView list) {
        List<SyncEventItemBinding> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(DataBindingUtil.getBinding(list.getChildAt(i)));
        return rows;
    }

    private static List<String> labels(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (SyncEventItemBinding row : rows(list)) out.add(row.detailText.getText().toString());
        return out;
    }

    @Test
    public void historyListsTheSyncNewestFirstInColourAndASecondSyncAddsOnTop() throws Exception {
        File local = connectedWithPair();
        write(new File(local, "a.txt"), "local a");
        write(new File(local, "big.bin"), "x".repeat(95));
        write(new File(new File(base, "graph"), "drive/Remote/c.txt"), "remote c");
        // A second pair on a folder outside the phone's main storage, as on an SD card
        File card = new File(base, "card");
        FolderPair onPhone = FolderPair.Companion.getAll().get(0);
        FolderPair onCard = TestHost.savePair((OneDriveAccount) onPhone.getRemoteAccount(), card,
                new File(base, "graph/drive/Card"), "/Card", SyncMethod.TWO_WAY);
        FolderPair.Companion.saveFolderPairs(Arrays.asList(onPhone, onCard));
        TestHost.idleBackground();
        write(new File(new File(base, "graph"), "drive/Card/e.txt"), "remote e");
        SyncService.startSync(SyncMode.MANUAL_SYNC);
        assertEquals(1, TestHost.runStartedSyncs());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = openHistory(main);
        RecyclerView list = page.findViewById(R.id.syncEventList);
        TestHost.await(() -> "events listed", () -> list.getChildCount() == 6);
        assertEquals(View.GONE, page.findViewById(R.id.syncEventEmpty).getVisibility());
        List<String> shown = labels(list);
        assertEquals(main.getString(R.string.sync_event_type_202), shown.get(0));
        assertEquals(main.getString(R.string.sync_event_type_201), shown.get(5));
        assertTrue(shown.toString(), shown.contains(main.getString(R.string.sync_event_type_501)));
        assertTrue(shown.toString(), shown.contains(main.getString(R.string.sync_event_type_401)));

        // Colours: the failed file red on red, the upload and download in their clickable colours
        SyncEventColors colors = new SyncEventColors(main);
        Set<String> opened = new HashSet<>();
        for (SyncEventItemBinding row : rows(list)) {
            String label = row.detailText.getText().toString();
            if (label.equals(main.getString(R.string.sync_event_type_102))) {
                assertEquals(colors.getSecondaryTypeColor(), row.detailText.getCurrentTextColor());
                assertEquals(colors.getSecondaryBackgroundColor(), ((ColorDrawable) row.rootLayout.getBackground()).getColor());
                assertTrue(row.messageText.getText().toString().endsWith("big.bin"));
            } else if (label.equals(main.getString(R.string.sync_event_type_501))) {
                assertEquals(colors.getClickableRemoteTypeColor(), row.detailText.getCurrentTextColor());
            } else if (label.equals(main.getString(R.string.sync_event_type_401))) {
                assertEquals(colors.getClickableLocalTypeColor(), row.detailText.getCurrentTextColor());
                // Tapping a download hands the file to a viewer
                row.getRoot().performClick();
                Intent view = shadowOf(main.getApplication()).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, view.getAction());
                opened.add(view.getData().toString());
            }
        }
        String provider = "content://com.cylenex.autosync.fileprovider/";
        assertEquals(new HashSet<>(Arrays.asList(provider + "external/Sync/c.txt",
                provider + "root" + card.getCanonicalPath() + "/e.txt")), opened);

        // A second sync while the page is shown: its start, upload and finish come on top
        write(new File(local, "d.txt"), "local d");
        SyncService.startSync(SyncMode.MANUAL_SYNC);
        assertEquals(1, TestHost.runStartedSyncs());
        TestHost.await(() -> "second sync listed", () -> list.getChildCount() > 6 && labels(list).size() >= 9);
        shown = labels(list);
        assertEquals(main.getString(R.string.sync_event_type_202), shown.get(0));
        assertEquals(main.getString(R.string.sync_event_type_201), shown.get(shown.size() - 1));
        assertTrue(shown.toString(), shown.subList(0, shown.size() - 6).contains(main.getString(R.string.sync_event_type_501)));
    }

    @Test
    public void theFirstRunLogsTheSyncToTheLogFile() throws Exception {
        File local = connectedWithPair();
        write(new File(local, "a.txt"), "local a");
        SyncService.startSync(SyncMode.MANUAL_SYNC);
        assertEquals(1, TestHost.runStartedSyncs());
        String log = new String(java.nio.file.Files.readAllBytes(new File(Utils.getLogDir(), "onesyncv2.log").toPath()));
        assertTrue(log, log.contains("====") && log.contains("Upload " + new File(local, "a.txt").getPath() + " => /Remote/a.txt"));
    }

    @Test
    public void noSyncYetShowsEmptyHistory() throws Exception {
        connectedWithPair();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = openHistory(main);
        View empty = page.findViewById(R.id.syncEventEmpty);
        TestHost.await(() -> "empty state", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, ((RecyclerView) page.findViewById(R.id.syncEventList)).getChildCount());
    }
}
