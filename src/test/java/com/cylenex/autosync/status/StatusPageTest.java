package com.cylenex.autosync.status;

import static com.cylenex.autosync.TestHost.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cylenex.autosync.R;
import com.cylenex.autosync.TestHost;
import com.cylenex.autosync.app.MainActivity;
import com.cylenex.autosync.app.SyncService;
import com.cylenex.autosync.sync.SyncMode;
import com.cylenex.autosync.sync.SyncState;
import com.cylenex.autosync.sync.Transfer;
import com.cylenex.autosync.util.Utils;
import com.cylenex.onedrive.stub.GraphStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The status page of the main screen: the last sync, what is transferring, the account. */
@RunWith(RobolectricTestRunner.class)
public class StatusPageTest {
    private final File base = new File("target/tstatus-" + System.nanoTime()).getAbsoluteFile();
    private GraphStandIn graph;

    @After
    public void tearDown() {
        TestHost.cleanUp(graph, base);
    }

    /** A signed-in user past setup with one TWO_WAY pair; returns the pair's local folder. */
    private File connectedWithPair() throws Exception {
        TestHost.phone();
        TestHost.freshProcess();
        // A drive of 100 bytes: a file that doesn't fit fails with 507 (quota reached)
        graph = TestHost.graph(base, 100);
        return TestHost.pastSetupWithPair(base);
    }

    private static View statusPage(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof StatusFragment) return f.getView();
        }
        throw new AssertionError("no status page");
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** All texts under a view, in layout order. */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    @Test
    public void afterSyncShowsFinishTimeResultCountsAndQuota() throws Exception {
        File local = connectedWithPair();
        write(new File(local, "a.txt"), "local a");
        write(new File(local, "b.txt"), "local b");
        write(new File(local, "big.bin"), "x".repeat(95));
        write(new File(new File(base, "graph"), "drive/Remote/c.txt"), "remote c");

        SyncService.startSync(SyncMode.MANUAL_SYNC);
        assertEquals(1, TestHost.runStartedSyncs());
        long used = 7 + 7 + 8; // a.txt, b.txt, c.txt on the drive

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = statusPage(main);
        assertEquals(Utils.formatTime(SyncState.get().lastSyncTime()), text(page, R.id.timeText));
        assertEquals(main.getString(R.string.label_sync_status_completed), text(page, R.id.summaryText));
        // 3 files changed (2 up, 1 down) at the finish time, 1 error, 3 successes
        assertEquals("3 items / " + Utils.formatTime(SyncState.get().endTime), text(page, R.id.errorPanelActionText));
        assertEquals("1 item", text(page, R.id.errorPanelCaptionText));
        assertEquals("3 items", text(page, R.id.errorPanelLabelText));

        // The account card: the user, used space, the drive's total and what remains, as the drive
        // reports them after the sync
        View card = page.findViewById(R.id.c);
        TestHost.await(() -> "quota after the sync: " + texts(card), () -> texts(card).contains(Utils.formatSize(used) + " (22%)"));
        List<String> shown = texts(card);
        assertTrue(shown.toString(), shown.contains("user@example.com"));
        assertTrue(shown.toString(), shown.contains(Utils.formatSize(100)));
        assertTrue(shown.toString(), shown.contains(Utils.formatSize(100 - used) + " (78%)"));
        assertTrue(shown.toString(), shown.containsAll(List.of(main.getString(R.string.label_quota_used),
                main.getString(R.string.label_quota_total), main.getString(R.string.label_quota_remaining))));
    }

    @Test
    public void aPairWhosePhoneFolderIsGoneCountsAsAFolderWithErrors() throws Exception {
        kotlin.io.FilesKt.deleteRecursively(connectedWithPair());
        SyncService.startSync(SyncMode.MANUAL_SYNC);
        assertEquals(1, TestHost.runStartedSyncs());
        View page = statusPage(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals("1 item / " + Utils.formatTime(SyncState.get().endTime), text(page, R.id.errorPanelTitleText));
    }

    @Test
    public void longUploadShowsRisingPercent() throws Exception {
        connectedWithPair();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = statusPage(main);
        ViewGroup rows = page.findViewById(R.id.statusLayout);
        assertEquals(View.GONE, rows.getVisibility());

        // As FolderSync.upload runs it: the transfer joins SyncState, reports progress, completes
        Transfer transfer = new Transfer(SyncState.get(), true, "/sdcard/big.bin", 1000);
        transfer.updateProgress(100);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, rows.getVisibility());
        List<String> first = texts(rows);
        assertTrue(first.toString(), first.contains("Uploading big.bin"));
        assertTrue(first.toString(), first.contains(Utils.formatSize(1000) + " - 10%"));

        transfer.updateProgress(550);
        ShadowLooper.idleMainLooper();
        assertTrue(texts(rows).toString(), texts(rows).contains(Utils.formatSize(1000) + " - 55%"));

        transfer.complete();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, rows.getVisibility());
    }

    @Test
    public void noSyncYetShowsEmptyStatus() throws Exception {
        connectedWithPair();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = statusPage(main);
        assertEquals(main.getString(R.string.label_no_sync_has_been_run), text(page, R.id.timeText));
        assertEquals("-", text(page, R.id.summaryText));
        assertEquals("0 items", text(page, R.id.errorPanelActionText));
        assertEquals("0 items", text(page, R.id.errorPanelCaptionText));
    }
}
