package com.cylenex.autosync.syncpairs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.cylenex.autosync.R;
import com.cylenex.autosync.TestHost;
import com.cylenex.autosync.databinding.FolderPairEditActivityBinding;
import com.cylenex.autosync.dirchooser.LocalDirChooser;
import com.cylenex.autosync.dirchooser.RemoteDirChooser;
import com.cylenex.autosync.setup.SetupFolderPairFragment;
import com.cylenex.autosync.sync.FolderPair;
import com.cylenex.autosync.sync.SyncMethod;
import com.cylenex.autosync.util.AppContext;
import com.cylenex.onedrive.OneDriveAccount;
import com.cylenex.onedrive.stub.GraphStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Collections;
import java.util.List;

/** The folder-pair editor as the app starts it: choosers' results, sync method, save, leave, errors. */
@RunWith(RobolectricTestRunner.class)
public class SyncPairEditActivityTest {
    private final File base = new File("target/teditor-" + System.nanoTime()).getAbsoluteFile();
    private GraphStandIn graph;
    private OneDriveAccount account;
    private File local;

    @Before
    public void setUp() throws Exception {
        TestHost.phone();
        graph = TestHost.graph(base);
        account = TestHost.connect();
        local = new File(base, "local/Photos");
        assertTrue(local.mkdirs());
    }

    @After
    public void tearDown() {
        TestHost.cleanUp(graph, base);
    }

    private static SyncPairEditActivity start(Intent intent) {
        SyncPairEditActivity editor = Robolectric.buildActivity(SyncPairEditActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return editor;
    }

    private static FolderPairEditActivityBinding binding(Activity editor) {
        ViewGroup content = editor.findViewById(android.R.id.content);
        return DataBindingUtil.getBinding(content.getChildAt(0));
    }

    /** Clicks a folder field and answers the chooser it starts with the given result. */
    private static void choose(SyncPairEditActivity editor, boolean remote, Intent result) {
        FolderPairEditActivityBinding b = binding(editor);
        (remote ? b.thirdEdit : b.pathEdit).performClick();
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals((remote ? RemoteDirChooser.class : LocalDirChooser.class).getName(),
                started.intent.getComponent().getClassName());
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
    }

    private void chooseLocal(SyncPairEditActivity editor) {
        choose(editor, false, new Intent().putExtra("selectedDir", local.getPath()));
    }

    private void chooseRemote(SyncPairEditActivity editor, String dir) {
        choose(editor, true, new Intent().putExtra("selectedDir", dir)
                .putExtra("currentAccountId", account.getAccountId()));
    }

    @Test
    public void addPairFromSetupIsReturnedAndStored() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Fragment setup = new SetupFolderPairFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, setup).commitNow();
        setup.requireView().findViewById(R.id.button1).performClick(); // "my own folder pair"
        ShadowActivity.IntentForResult startedEditor = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(SyncPairEditActivity.class.getName(), startedEditor.intent.getComponent().getClassName());

        SyncPairEditActivity editor = start(startedEditor.intent);
        chooseLocal(editor);
        chooseRemote(editor, "/Backup/Photos");
        binding(editor).eighthSpinner.setSelection(SyncMethod.toPosition(SyncMethod.UPLOAD_ONLY, true));

        shadowOf(editor).clickMenuItem(R.id.syncPairSave);
        assertTrue(editor.isFinishing());
        assertEquals(101, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();

        shadowOf(host).receiveResult(startedEditor.intent, 101, result);
        ShadowLooper.idleMainLooper();
        List<FolderPair> all = FolderPair.getAll();
        assertEquals(1, all.size());
        FolderPair pair = all.get(0);
        assertEquals(local.getPath(), pair.getLocalFolder());
        assertEquals("/Backup/Photos", pair.getRemoteFolder());
        assertEquals(account.getAccountId(), pair.getRemoteAccountId());
        assertEquals(SyncMethod.UPLOAD_ONLY, pair.getSyncMethod());
        assertTrue(pair.isEnabled());
        assertTrue(AppContext.getDefaultPreferences().getString("PREF_SYNC_FOLDERS", "").contains("/Backup/Photos"));

        // The same folders again: the fields say which is which, and Save shows the duplicate warning
        SyncPairEditActivity again = start(new Intent(AppContext.get(), SyncPairEditActivity.class));
        FolderPairEditActivityBinding b = binding(again);
        assertEquals(again.getString(R.string.label_select_local_folder), String.valueOf(b.pathEdit.getHint()));
        assertEquals(again.getString(R.string.title_select_remote_folder), String.valueOf(b.thirdEdit.getHint()));
        assertEquals(View.GONE, b.thirteenthLabel.getVisibility());
        chooseLocal(again);
        chooseRemote(again, "/Backup/Photos");
        shadowOf(again).clickMenuItem(R.id.syncPairSave);
        assertFalse(again.isFinishing());
        assertEquals(View.VISIBLE, b.thirteenthLabel.getVisibility());
        assertEquals(again.getString(R.string.message_duplicate_folder_pair), b.thirteenthLabel.getText().toString());
    }

    @Test
    public void editExistingPairsMethod() {
        FolderPair pair = new FolderPair(account);
        pair.setLocalFolder(local.getPath());
        pair.setRemoteFolder("/Photos");
        pair.setSyncMethod(SyncMethod.TWO_WAY);
        FolderPair.Companion.saveFolderPairs(Collections.singletonList(pair));

        SyncPairEditActivity editor = start(new Intent(AppContext.get(), SyncPairEditActivity.class)
                .putExtra("folderPair", pair.toJson2()));
        FolderPairEditActivityBinding b = binding(editor);
        assertEquals(SyncMethod.toPosition(SyncMethod.TWO_WAY, true), b.eighthSpinner.getSelectedItemPosition());
        b.eighthSpinner.setSelection(SyncMethod.toPosition(SyncMethod.DOWNLOAD_MIRROR, true));
        shadowOf(editor).clickMenuItem(R.id.syncPairSave);

        assertEquals(101, shadowOf(editor).getResultCode());
        FolderPair edited = FolderPair.Companion.fromJson(shadowOf(editor).getResultIntent().getStringExtra("folderPair"));
        assertEquals(pair.getId(), edited.getId());
        assertEquals(SyncMethod.DOWNLOAD_MIRROR, edited.getSyncMethod());
        assertEquals("/Photos", edited.getRemoteFolder());
    }

    @Test
    public void leavingWithUnsavedChangesAsksFirst() {
        // Unchanged: back leaves at once.
        SyncPairEditActivity editor = start(new Intent(AppContext.get(), SyncPairEditActivity.class));
        editor.onBackPressed();
        assertTrue(editor.isFinishing());

        editor = start(new Intent(AppContext.get(), SyncPairEditActivity.class));
        chooseLocal(editor);
        editor.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(editor.isFinishing());
        DialogFragment dialog = (DialogFragment) editor.getSupportFragmentManager().getFragments().get(0);
        assertTrue(dialog instanceof SyncPairEditActivity.LeaveConfirmDialog);
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        assertEquals(editor.getString(R.string.message_warn_leave_without_save),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Discard
        ShadowLooper.idleMainLooper();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }

    @Test
    public void savingWithoutRemoteFolderShowsError() {
        SyncPairEditActivity editor = start(new Intent(AppContext.get(), SyncPairEditActivity.class));
        chooseLocal(editor);
        shadowOf(editor).clickMenuItem(R.id.syncPairSave);

        FolderPairEditActivityBinding b = binding(editor);
        assertEquals(editor.getString(R.string.message_field_cannot_be_blank), String.valueOf(b.thirdEdit.getError()));
        assertNull(b.pathEdit.getError());
        assertFalse(editor.isFinishing());
        assertNull(shadowOf(editor).getResultIntent());
    }
}
