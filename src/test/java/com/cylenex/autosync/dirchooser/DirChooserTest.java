package com.cylenex.autosync.dirchooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cylenex.autosync.R;
import com.cylenex.autosync.TestHost;
import com.cylenex.autosync.util.AppContext;
import com.cylenex.onedrive.OneDriveAccount;
import com.cylenex.onedrive.stub.GraphStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The folder choosers as the folder pair editor starts them: browse, create a folder, select. */
@RunWith(RobolectricTestRunner.class)
public class DirChooserTest {
    private final File base = new File("target/tchooser-" + System.nanoTime()).getAbsoluteFile();
    private GraphStandIn graph;

    @After
    public void tearDown() {
        TestHost.cleanUp(graph, base);
    }

    @Test
    public void localChooserListsVolumesEntersGoesUpCreatesAndSelects() throws Exception {
        File volume = new File(base, "card");
        new File(volume, "Music").mkdirs();
        new File(volume, "DCIM/Camera").mkdirs();
        TestHost.phone();
        StorageManager sm = AppContext.get().getSystemService(StorageManager.class); // as the app asks for it
        shadowOf(sm).resetStorageVolumeList();
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("card", volume, "SD card",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(false).setIsRemovable(true).build());

        Activity chooser = Robolectric.buildActivity(LocalDirChooser.class,
                new Intent().putExtra("defaultNewFolderName", "Photos")).setup().get();
        assertEquals(List.of("SD card"), labels(chooser, 1));
        assertFalse(view(chooser, R.id.selectButton).isEnabled()); // the volume list itself

        click(chooser, "SD card");
        assertEquals(List.of("..", "DCIM", "Music"), names(chooser, 3));
        assertEquals(volume.getPath(), this.<TextView>view(chooser, R.id.currentDir).getText().toString());
        click(chooser, "DCIM");
        assertEquals(List.of("..", "Camera"), names(chooser, 2));
        click(chooser, "..");
        assertEquals(List.of("..", "DCIM", "Music"), names(chooser, 3));

        shadowOf(chooser).clickMenuItem(1); // New folder, offering the default name
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Photos", find(dialog.getWindow().getDecorView(), EditText.class).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        File created = new File(volume, "Photos");
        assertTrue(created.isDirectory());
        labels(chooser, 1); // entered the new folder: only ".."

        assertTrue(view(chooser, R.id.selectButton).isEnabled());
        view(chooser, R.id.selectButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(created.getPath(), shadowOf(chooser).getResultIntent().getStringExtra("selectedDir"));
    }

    @Test
    public void remoteChooserBrowsesAccountCreatesSubfolderAndSelects() throws Exception {
        TestHost.phone();
        graph = TestHost.graph(base);
        OneDriveAccount account = TestHost.connect();
        File drive = new File(base, "graph/drive");
        new File(drive, "Docs/Work").mkdirs();
        new File(drive, "Pictures").mkdirs();
        TestHost.write(new File(drive, "notes.txt"), "a file, not listed");

        Activity chooser = Robolectric.buildActivity(RemoteDirChooser.class,
                new Intent().putExtra("defaultNewFolderName", "Music")).setup().get();
        assertEquals(List.of("Docs", "Pictures"), names(chooser, 2));

        click(chooser, "Docs");
        assertEquals(List.of("..", "Work"), names(chooser, 2));
        shadowOf(chooser).clickMenuItem(1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Music", find(dialog.getWindow().getDecorView(), EditText.class).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> new File(drive, "Docs/Music").isDirectory());
        names(chooser, 1); // in the new, empty folder

        view(chooser, R.id.selectButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals("/Docs/Music", result.getStringExtra("selectedDir"));
        assertEquals(account.getAccountId(), result.getStringExtra("currentAccountId"));
    }

    @Test
    public void remoteRootCannotBeSelectedWithoutPremium() throws Exception {
        TestHost.phone();
        graph = TestHost.graph(base);
        TestHost.connect();
        Activity remote = Robolectric.buildActivity(RemoteDirChooser.class).setup().get();
        names(remote, 0);
        assertFalse(view(remote, R.id.selectButton).isEnabled()); // "/" is for premium only
        assertEquals(View.VISIBLE, view(remote, R.id.errorText).getVisibility());
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }

    /** Waits for the listing (it runs off the main thread) to show count rows; returns their item strings. */
    private List<String> names(Activity chooser, int count) throws Exception {
        ListView list = view(chooser, R.id.dirList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count
                && view(chooser, R.id.progressBar).getVisibility() != View.VISIBLE);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) names.add(list.getAdapter().getItem(i).toString());
        return names;
    }

    /** Like names, but the texts the rows show. */
    private List<String> labels(Activity chooser, int count) throws Exception {
        names(chooser, count);
        ListView list = view(chooser, R.id.dirList);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            View row = list.getAdapter().getView(i, null, list);
            labels.add(find(row, TextView.class).getText().toString());
        }
        return labels;
    }

    private void click(Activity chooser, String label) throws Exception {
        ListView list = view(chooser, R.id.dirList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String item = list.getAdapter().getItem(i).toString();
            if (item.equals(label) || find(row, TextView.class).getText().toString().equals(label)) {
                list.performItemClick(row, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && (!(view instanceof TextView) || ((TextView) view).length() > 0
                || type == EditText.class)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private interface Condition {
        boolean met() throws Exception;
    }

    private static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.met()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
