/*
 * Guides the user to grant write access to a removable SD card through the system folder-tree
 * picker, and shows whether that access works. `onCreate` shows the SD card path and its write
 * status when a path is known. `doSdCardAccess` opens the picker. `onActivityResult` matches the
 * chosen tree against each candidate SD card path by writing a test file through the tree URI and
 * looking for it under that path. The first match is saved with its URI in `Settings` and granted
 * a persistable permission; if nothing matches, a hint to select the root folder is shown.
 */
package com.cylenex.sync.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import bundled.libs.common.AppLog;
import bundled.libs.common.DocumentNode;

import com.cylenex.sync.FileAccessChecker;
import com.cylenex.sync.Ids;
import com.cylenex.sync.Layouts;
import com.cylenex.sync.Settings;
import com.cylenex.sync.Strings;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class SdCardAccessActivity extends BaseActivity {
    /**
     * Null when no SD card path is found; replaced by the matched path after a successful grant.
     */
    private String sdCardPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.ttx_sd_card_access);

        ((TextView) findViewById(Ids.sd_card_access_message_view)).setText(
                Html.fromHtml(String.format(getString(Strings.message_sd_card_access), getString(Strings.label_sd_card_access)))
        );

        sdCardPath = FileAccessChecker.getSdCardPath(this);
        // Status is shown only for a known path; otherwise the status view stays as the layout
        // defines it.
        if (sdCardPath != null) {
            boolean ok = FileAccessChecker.canWriteTo(this, new File(sdCardPath));
            updateSdCardStatus(ok);
        }

        TextView onlineHelpView = (TextView) findViewById(Ids.sd_card_online_help_link);
        String html = String.format("<a href=\"%s\">%s</a>", ProUpgrade.getOnlineHelpUrl(), getString(Strings.label_sd_card_online_help_link));
        onlineHelpView.setText(Html.fromHtml(html));
        onlineHelpView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Always fills the path text and makes the status view visible. Only a good status gets a
     * fixed text color and hides the root-folder hint; a bad status leaves the hint's visibility
     * unchanged.
     */
    private void updateSdCardStatus(boolean workable) {
        TextView pathView = (TextView) findViewById(Ids.sd_card_path_view);
        if (sdCardPath != null) {
            pathView.setText(String.format(getString(Strings.message_sd_card_path), sdCardPath));
        } else {
            pathView.setText("");
        }

        TextView statusView = (TextView) findViewById(Ids.sd_card_write_status_view);
        statusView.setVisibility(View.VISIBLE);
        statusView.setText(workable ? Strings.message_sd_card_write_status_good
                : Strings.message_sd_card_write_status_bad);
        if (workable) {
            statusView.setTextColor(Color.parseColor("#ff00aa00"));
            TextView infoView = (TextView) findViewById(Ids.sd_card_must_select_root_folder_view);
            infoView.setVisibility(View.GONE);
        }
    }

    @TargetApi(21)
    public void doSdCardAccess(View view) {
        try {
            // `ACTION_OPEN_DOCUMENT_TREE` needs API 21, hence `@TargetApi`. A device without a
            // picker only gets a log entry.
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 42);
        } catch (ActivityNotFoundException e) {
            AppLog.error(" Can't open system SD card chooser dialog", e);
        }
    }

    @Override
    @TargetApi(21)
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled or failed picks do nothing. A successful pick is handled whatever its request
        // code.
        if (resultCode == Activity.RESULT_OK) {
            Uri sdCardUri = intent.getData();
            AppLog.debug("SD card treeUri = {}", sdCardUri);

            // Candidate paths are tried in order, and the first one whose test succeeds ends the
            // method.
            for (String path : FileAccessChecker.getSdCardPaths(this)) {
                if (testSdCardWrite(path, sdCardUri)) {
                    // A persistable grant keeps access to the tree URI across restarts, so the URI
                    // stored in `Settings` remains usable.
                    getContentResolver().takePersistableUriPermission(sdCardUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    this.sdCardPath = path;
                    AppLog.debug("SD card path = {}", sdCardPath);

                    Settings.getInstance(this).setSdCard(path, sdCardUri);
                    updateSdCardStatus(true);

                    return;
                }
            }

            // None of the known SD card paths matches the chosen folder
            TextView infoView = (TextView) findViewById(Ids.sd_card_must_select_root_folder_view);
            infoView.setVisibility(View.VISIBLE);
        }
    }

    // Checks that sdCardPath and sdCardUri point to the same location by writing a test file
    // through the URI and looking for it under the path
    private boolean testSdCardWrite(String sdCardPath, Uri sdCardUri) {
        // Returns false in each of these cases: the tree cannot be opened, the test file cannot be
        // created, the write throws, or no file of that name exists under the path.
        boolean ok = false;

        // try to create a test file in the granted folder
        DocumentNode sdCardFolder = DocumentNode.fromTreeUri(this, sdCardUri);
        if (sdCardFolder != null) {
            DocumentNode testFile = sdCardFolder.createFile("application/octet-stream", ".#testsdcard");

            if (testFile != null) {
                try {
                    // test if we can write to file
                    OutputStream out = getContentResolver().openOutputStream(testFile.getUri());
                    byte[] bytes = "testing".getBytes();
                    try {
                        out.write(bytes);
                    } finally {
                        out.close();
                    }

                    // The test file is created at the top of the chosen tree, so it appears
                    // directly under the path only if the tree is that card's root. A subfolder or
                    // another volume gives false.
                    File tryThisFile = new File(sdCardPath, ".#testsdcard");
                    if (tryThisFile.exists()) {
                        AppLog.debug("Test file created {}", tryThisFile.getPath());
                        ok = true;
                    } else {
                        AppLog.debug("SD card path and URI do not match: sdCardPath={}, sdCardUri={}", sdCardPath, sdCardUri);
                    }
                } catch (IOException e) {
                    AppLog.error("Failed to test SD card writeability sdCardPath={}, sdCardUri={}", sdCardPath, sdCardUri);
                } finally {
                    // Runs after both success and `IOException`, so a created test file is not
                    // left behind on the card.
                    if (testFile.exists()) {
                        // remove the test file
                        testFile.delete();
                    }
                }
            }
        }

        return ok;
    }
}
