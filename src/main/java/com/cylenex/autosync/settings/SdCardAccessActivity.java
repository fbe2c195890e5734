/*
 * Guides the user through granting write access to a removable storage volume through the Storage
 * Access Framework. onCreate fills in the instructions and help link, shows the status for the
 * path FsUtils finds, and registers the result launcher. doSdCardAccess launches the system picker
 * through that launcher, and handleSafResult processes what comes back. It matches the returned
 * tree URI against the storage roots, takes a persistable permission, stores the path and URI in
 * settings, and updates the status. sdCardPath is shared by the initial lookup and the match, so
 * the status line names the path that was actually granted.
 */
package com.cylenex.autosync.settings;

import com.cylenex.autosync.R;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;

import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.autosync.util.FsUtils;
import com.cylenex.autosync.util.StorageUtils;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.text.HtmlCompat;
import com.cylenex.logging.L;

public final class SdCardAccessActivity extends BaseActivity {
    private SdCardBinding binding;
    private ActivityResultLauncher<Intent> safWriteRequestResultLauncher;
    private String sdCardPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_sd_card_access);

        binding = SdCardBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        binding.instructionsText.setText(HtmlCompat.fromHtml(String.format(getString(R.string.sd_card_access_instructions), getString(R.string.sd_card_access_instructions_detail)), 0));

        // The link is built as an HTML anchor, and LinkMovementMethod is what makes it respond to
        // taps.
        binding.helpLinkText.setText(HtmlCompat.fromHtml(String.format("<a href=\"%s\">%s</a>", getString(R.string.url_sd_card_help), getString(R.string.sd_card_access_help)), 0));
        binding.helpLinkText.setMovementMethod(LinkMovementMethod.getInstance());

        // show the status of the currently known SD card path
        sdCardPath = FsUtils.INSTANCE.findSdCardPath();
        // With no detected path the status view is left as the layout defines it.
        if (sdCardPath != null) {
            updateStatus(getSettings().getSdCardUri(sdCardPath) != null);
        }

        // The launcher is registered during onCreate because result launchers must be registered
        // before the activity reaches the started state.
        safWriteRequestResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onSafResult(SdCardAccessActivity.this, result));
    }

    private static void onSafResult(SdCardAccessActivity this$0, ActivityResult result) {
        assert result != null;
        this$0.handleSafResult(result);
    }

    private void handleSafResult(ActivityResult result) {
        // A cancelled picker returns here silently, so the access-denied view only appears after
        // an actual but unusable choice.
        if (result.getResultCode() != Activity.RESULT_OK) {
            return;
        }

        Intent intent = result.getData();
        Uri treeUri = intent != null ? intent.getData() : null;
        L.debug("SD card treeUri = {}", treeUri);
        if (treeUri != null) {
            // The first root whose path matches the tree URI wins, and the method returns right
            // after saving it.
            for (String path : FsUtils.INSTANCE.getStorageRoots()) {
                L.debug("Testing possible SD card path: {}", path);
                if (StorageUtils.INSTANCE.isTreeUriForPath(path, treeUri)) {
                    ContentResolver cr = getContentResolver();
                    // A persistable read and write grant keeps access across restarts; without it
                    // the URI would stop working once this activity's grant ended.
                    cr.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    // we found matching SD card path and took persistable URI permission to it
                    sdCardPath = path;
                    L.debug("SD card path matched: {}", path);

                    // save SD card path and treeUri
                    getSettings().addSdCardAccess(path, treeUri);
                    updateStatus(true);

                    // we have found a matching SD card path and treeUri. No need to continue checking other paths
                    return;
                }
            }
        }

        // We are here only when access cannot be granted
        binding.accessDeniedView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the path, or blank if none is known, and sets the status text. Success also hides the
     * access-denied view, while failure leaves its visibility unchanged.
     */
    private void updateStatus(boolean done) {
        if (sdCardPath != null) {
            binding.sdCardPathText.setText(String.format(getString(R.string.format_sd_card_path), sdCardPath));
        } else {
            binding.sdCardPathText.setText("");
        }

        binding.statusText.setVisibility(View.VISIBLE);
        if (done) {
            binding.statusText.setText(R.string.sd_card_access_granted);
            // A fixed ARGB color parsed from a string marks the granted state.
            binding.statusText.setTextColor(Color.parseColor("#ff00aa00"));
            binding.accessDeniedView.setVisibility(View.GONE);
        } else {
            binding.statusText.setText(R.string.sd_card_access_not_granted);
        }
    }

    /**
     * Starts the folder picker through the launcher from onCreate; the chosen tree comes back
     * through onSafResult to handleSafResult.
     */
    public void doSdCardAccess(View view) {
        StorageUtils.INSTANCE.requestSdCardAccess(this, safWriteRequestResultLauncher, getString(R.string.sd_card_access_prompt));
    }
}
