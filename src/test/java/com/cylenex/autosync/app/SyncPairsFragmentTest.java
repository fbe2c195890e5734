package com.cylenex.autosync.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cylenex.autosync.R;
import com.cylenex.autosync.TestHost;
import com.cylenex.autosync.sync.FolderPair;
import com.cylenex.autosync.sync.SyncMethod;
import com.cylenex.autosync.sync.SyncMode;
import com.cylenex.autosync.sync.SyncSettings;
import com.cylenex.autosync.syncpairs.SyncPairEditActivity;
import com.cylenex.onedrive.OneDriveAccount;
import com.cylenex.onedrive.stub.GraphStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** The folder pairs page: the list of FolderPair.getAll() with status, enable switch, add and edit/delete. */
@RunWith(RobolectricTestRunner.class)
public class SyncPairsFragmentTest {
    private final File base = new File("target/tpairs-" + System.nanoTime()).getAbsoluteFile();
    private GraphStandIn graph;
    private OneDriveAccount account;
    private MainActivity host;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        TestHost.phone();
        graph = TestHost.graph(base);
        account = TestHost.connect();
    }

    @After
    public void tearDown() {
        SyncSettings.getInstance().setFirstTime(true); // the settings object outlives the test's app
        TestHost.cleanUp(graph, base);
    }

    private FolderPair pair(String local, String remote, SyncMethod method) {
        FolderPair pair = new FolderPair(account);
        pair.setLocalFolder(local);
        pair.setRemoteFolder(remote);
        pair.setSyncMethod(method);
        pair.setEnabled(true);
        return pair;
    }

    private void showPage(FolderPair... pairs) throws Exception {
        FolderPair.Companion.saveFolderPairs(Arrays.asList(pairs));
        SyncSettings.getInstance().setFirstTime(false); // setup is done
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.findViewById(R.id.navFolderPairs).performClick();
        for (int i = 0; i < 100 && (list = host.findViewById(R.id.syncPairsRecyclerView)) == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        layout();
    }

    private void layout() throws Exception {
        for (int i = 0; i < 50; i++) {  // the folder check runs off the main thread
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
    }

    /** The editor start, past anything else the main screen started. */
    private ShadowActivity.IntentForResult editorStarted() {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(host).getNextStartedActivityForResult()) != null
                && !SyncPairEditActivity.class.getName().equals(started.intent.getComponent().getClassName())) {
        }
        assertNotNull("editor started", started);
        return started;
    }

    private View row(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsEachPairWithFoldersMethodAndMissingFolderStatus() throws Exception {
        File local = new File(base, "local");
        local.mkdirs();
        new File(base, "graph/drive/Remote").mkdirs();
        showPage(pair(local.getPath(), "/Remote", SyncMethod.TWO_WAY),
                pair(new File(base, "gone").getPath(), "/Missing", SyncMethod.UPLOAD_ONLY));
        assertEquals(4, list.getAdapter().getItemCount()); // header, 2 pairs, footer

        View first = row(1);
        assertEquals(local.getPath(), text(first, R.id.syncPairLocalFolder));
        assertEquals("/Remote", text(first, R.id.syncPairRemoteFolder));
        assertEquals(SyncMethod.getLabel(host, SyncMethod.TWO_WAY), text(first, R.id.syncPairMethod));
        assertTrue(((SwitchCompat) first.findViewById(R.id.syncPairEnabled)).isChecked());
        assertEquals(View.GONE, first.findViewById(R.id.syncPairLocalFolderErrorMessage).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.syncPairRemoteFolderErrorMessage).getVisibility());

        for (int i = 0; i < 40 && row(2).findViewById(R.id.syncPairRemoteFolderErrorMessage).getVisibility() != View.VISIBLE; i++) {
            layout(); // the folder check asks the Graph stand-in off the main thread
        }
        View second = row(2);
        assertEquals(SyncMethod.getLabel(host, SyncMethod.UPLOAD_ONLY), text(second, R.id.syncPairMethod));
        assertEquals(View.VISIBLE, second.findViewById(R.id.syncPairLocalFolderErrorMessage).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.syncPairRemoteFolderErrorMessage).getVisibility());
        assertEquals(host.getString(R.string.message_folder_does_not_exist),
                text(second, R.id.syncPairRemoteFolderErrorMessage));
    }

    @Test
    public void enableSwitchTurnsPairOffAndSyncThenSkipsIt() throws Exception {
        File local = new File(base, "local");
        TestHost.write(new File(local, "a.txt"), "a");
        new File(base, "graph/drive/Remote").mkdirs();
        showPage(pair(local.getPath(), "/Remote", SyncMethod.UPLOAD_ONLY));

        ((SwitchCompat) row(1).findViewById(R.id.syncPairEnabled)).performClick();
        assertFalse(FolderPair.getAll().get(0).isEnabled());

        SyncService.startSync(SyncMode.MANUAL_SYNC);
        TestHost.runStartedSyncs();
        assertFalse(new File(base, "graph/drive/Remote/a.txt").exists());

        ((SwitchCompat) row(1).findViewById(R.id.syncPairEnabled)).performClick();
        assertTrue(FolderPair.getAll().get(0).isEnabled());
        SyncService.startSync(SyncMode.MANUAL_SYNC);
        TestHost.runStartedSyncs();
        assertTrue(new File(base, "graph/drive/Remote/a.txt").exists());
    }

    @Test
    public void addButtonStartsEditorAndTheSavedPairJoinsTheList() throws Exception {
        showPage();
        host.findViewById(R.id.addFolderPairButton).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult started = editorStarted();

        FolderPair saved = pair(new File(base, "new").getPath(), "/New", SyncMethod.DOWNLOAD_MIRROR);
        shadowOf(host).receiveResult(started.intent, 101, new Intent().putExtra("folderPair", saved.toJson2()));
        layout();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("/New", text(row(1), R.id.syncPairRemoteFolder));
        List<FolderPair> stored = FolderPair.getAll();
        assertEquals(1, stored.size());
        assertEquals(SyncMethod.DOWNLOAD_MIRROR, stored.get(0).getSyncMethod());
    }

    @Test
    public void tappingPairOpensEditorWithItAndDeleteResultRemovesIt() throws Exception {
        showPage(pair(new File(base, "one").getPath(), "/One", SyncMethod.TWO_WAY),
                pair(new File(base, "two").getPath(), "/Two", SyncMethod.TWO_WAY));
        row(2).performClick();
        ShadowActivity.IntentForResult started = editorStarted();
        FolderPair edited = FolderPair.Companion.fromJson(started.intent.getStringExtra("folderPair"));
        assertNotNull(edited);
        assertEquals("/Two", edited.getRemoteFolder());

        shadowOf(host).receiveResult(started.intent, 102, null);
        layout();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("/One", text(row(1), R.id.syncPairRemoteFolder));
        assertEquals(1, FolderPair.getAll().size());
        assertEquals("/One", FolderPair.getAll().get(0).getRemoteFolder());
    }
}
