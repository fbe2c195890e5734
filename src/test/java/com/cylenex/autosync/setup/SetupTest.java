package com.cylenex.autosync.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;

import com.cylenex.autosync.R;
import com.cylenex.autosync.TestHost;
import com.cylenex.autosync.app.Brand;
import com.cylenex.autosync.app.MainActivity;
import com.cylenex.autosync.databinding.FolderPairEditActivityBinding;
import com.cylenex.autosync.dirchooser.LocalDirChooser;
import com.cylenex.autosync.dirchooser.RemoteDirChooser;
import com.cylenex.autosync.sync.FolderPair;
import com.cylenex.autosync.sync.SyncMethod;
import com.cylenex.autosync.sync.SyncSettings;
import com.cylenex.autosync.sync.remote.RemoteAccount;
import com.cylenex.autosync.syncpairs.SyncPairEditActivity;
import com.cylenex.onedrive.stub.GraphStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The first-run setup, from a fresh install: MainActivity sends the user to SetupActivity. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    private final File base = new File("target/tsetup-" + System.nanoTime()).getAbsoluteFile();
    private final List<ActivityController<?>> started = new ArrayList<>();
    private GraphStandIn graph;

    @Before
    public void setUp() throws Exception {
        TestHost.phone();
        graph = TestHost.graph(base);
        TestHost.freshInstall();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : started) c.close();
        TestHost.freshInstall();
        TestHost.cleanUp(graph, base);
    }

    @Test
    public void testFolderPairIsCreatedOnBothSidesAndListed() throws Exception {
        SetupActivity setup = connectedSetup();
        click(setup, R.id.setupSyncPair);
        click(setup, R.id.button3);
        waitFor(() -> setup.findViewById(R.id.layout2).getVisibility() == View.VISIBLE);
        click(setup, R.id.button);

        String name = Brand.INSTANCE.getButtonText2();
        assertTrue(new File(Environment.getExternalStorageDirectory(), name).isDirectory());
        assertTrue(graph.fileAt("/" + name).isDirectory());
        List<FolderPair> pairs = FolderPair.Companion.getAll();
        assertEquals(1, pairs.size());
        assertEquals(SyncMethod.TWO_WAY, pairs.get(0).getSyncMethod());
        assertEquals("/" + name, pairs.get(0).getRemoteFolder());

        MainActivity main = landOnMain(setup);
        main.findViewById(R.id.navFolderPairs).performClick();
        ShadowLooper.idleMainLooper();
        waitFor(() -> shows(main, pairs.get(0).getLocalFolder()));
    }

    @Test
    public void failedTestFolderPairSaysSoAndStillLandsOnMain() throws Exception {
        SetupActivity setup = connectedSetup();
        click(setup, R.id.setupSyncPair);
        graph.failNext(10, 403);
        click(setup, R.id.button3);
        waitFor(() -> setup.findViewById(R.id.layout2).getVisibility() == View.VISIBLE);
        assertTrue(shows(setup, setup.getString(R.string.setup_test_folder_pair_failed)));
        click(setup, R.id.button);
        landOnMain(setup);
        assertTrue(FolderPair.Companion.getAll().isEmpty());
    }

    @Test
    public void skipLandsOnMainWithNoPair() throws Exception {
        SetupActivity setup = connectedSetup();
        click(setup, R.id.setupSyncPair);
        click(setup, R.id.button2);
        landOnMain(setup);
        assertTrue(FolderPair.Companion.getAll().isEmpty());
    }

    @Test
    public void cancelledSignInStaysOnTheConnectStep() throws Exception {
        SetupActivity setup = startSetup();
        ShadowDialog.getLatestDialog().findViewById(R.id.acceptButton).performClick();
        System.setProperty("msal.standin.interactive", "cancel");
        try {
            click(setup, R.id.connectAccount);
        } finally {
            System.clearProperty("msal.standin.interactive");
        }
        ShadowLooper.idleMainLooper();
        assertTrue(setup.findViewById(R.id.connectAccount).isEnabled());
        assertNull(setup.findViewById(R.id.setupSyncPair));
        assertNull(RemoteAccount.Companion.getFirstAccount());
    }

    @Test
    public void decliningTheTermsClosesTheApp() {
        SetupActivity setup = startSetup();
        Dialog legal = ShadowDialog.getLatestDialog();
        legal.findViewById(R.id.declineButton).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(setup.isFinishing());
        assertNull(shadowOf(setup).getNextStartedActivity());
        assertTrue(SyncSettings.getInstance().isFirstTime());
    }

    @Test
    public void myOwnFolderPairIsPickedInTheEditorAndListed() throws Exception {
        SetupActivity setup = connectedSetup();
        click(setup, R.id.setupSyncPair);
        click(setup, R.id.button1);
        ShadowActivity.IntentForResult edit = shadowOf(setup).getNextStartedActivityForResult();
        assertEquals(SyncPairEditActivity.class.getName(), edit.intent.getComponent().getClassName());
        SyncPairEditActivity editor = start(SyncPairEditActivity.class, edit.intent);

        File local = new File(Environment.getExternalStorageDirectory(), "Photos");
        assertTrue(local.mkdirs());
        FolderPairEditActivityBinding form = DataBindingUtil.getBinding(((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0));
        form.pathEdit.performClick();
        choose(editor, LocalDirChooser.class, new Intent().putExtra("selectedDir", local.getPath()));
        form.thirdEdit.performClick();
        choose(editor, RemoteDirChooser.class, new Intent().putExtra("selectedDir", "/Backup/Photos")
                .putExtra("currentAccountId", RemoteAccount.Companion.getFirstAccount().getAccountId()));
        shadowOf(editor).clickMenuItem(R.id.syncPairSave);
        assertTrue(editor.isFinishing());
        shadowOf(setup).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        ShadowLooper.idleMainLooper();

        MainActivity main = landOnMain(setup);
        List<FolderPair> pairs = FolderPair.Companion.getAll();
        assertEquals(1, pairs.size());
        assertEquals(local.getPath(), pairs.get(0).getLocalFolder());
        assertEquals("/Backup/Photos", pairs.get(0).getRemoteFolder());
        main.findViewById(R.id.navFolderPairs).performClick();
        waitFor(() -> shows(main, local.getPath()));
    }

    private static void choose(Activity editor, Class<?> chooser, Intent result) {
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(chooser.getName(), pick.intent.getComponent().getClassName());
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
    }

    /** Fresh install: the launcher starts MainActivity, which sends the user to setup. */
    private SetupActivity startSetup() {
        MainActivity main = start(MainActivity.class, null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
        return start(SetupActivity.class, next);
    }

    /** Accepts the terms and connects the account through the connect button (MSAL stand-in). */
    private SetupActivity connectedSetup() throws Exception {
        SetupActivity setup = startSetup();
        Dialog legal = ShadowDialog.getLatestDialog();
        assertNotNull(legal);
        legal.findViewById(R.id.acceptButton).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(legal.isShowing());
        assertFalse(setup.isFinishing());

        assertNull(setup.findViewById(R.id.setupSyncPair));
        click(setup, R.id.connectAccount);
        waitFor(() -> setup.findViewById(R.id.setupSyncPair) != null);
        RemoteAccount account = RemoteAccount.Companion.getFirstAccount();
        assertEquals("user@example.com", account.getUsername());
        return setup;
    }

    private MainActivity landOnMain(SetupActivity setup) {
        assertTrue(setup.isFinishing());
        assertFalse(SyncSettings.getInstance().isFirstTime());
        Intent next = shadowOf(setup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = start(MainActivity.class, next);
        assertFalse(main.isFinishing());
        return main;
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static void click(Activity activity, int id) throws Exception {
        waitFor(() -> activity.findViewById(id) != null);
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static boolean shows(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** Idles the main looper until the condition holds; background AsyncExec work runs on real threads. */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }
}
