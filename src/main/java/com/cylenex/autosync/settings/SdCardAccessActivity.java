package com.cylenex.autosync.settings;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;

import com.cylenex.autosync.app.AppConfig;
import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.autosync.util.StorageUtils;

import app.auth.ui.AuthContract;
import app.auth.ui.AuthLauncher;
import app.auth.ui.AuthResult;
import app.auth.ui.HtmlCompat;
import app.auth.ui.Logger2;
import app.auth.ui.ResourceIds2;
import app.auth.ui.SdCardBinding;
import app.auth.ui.SdCardPaths;

/**
 * Asks for storage access to the SD card, matches the returned tree URI to a candidate path, and
 * persists the grant.
 */
public final class SdCardAccessActivity extends BaseActivity {
    private SdCardBinding binding;
    private AuthLauncher safWriteRequestResultLauncher;
    private String sdCardPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(ResourceIds2.title_sd_card_access);

        binding = SdCardBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        binding.instructionsText.setText(HtmlCompat.fromHtml(String.format(getString(ResourceIds2.sd_card_access_instructions), getString(ResourceIds2.sd_card_access_instructions_detail)), 0));

        binding.helpLinkText.setText(HtmlCompat.fromHtml(String.format("<a href=\"%s\">%s</a>", AppConfig.INSTANCE.getSdCardHelpUrl(), getString(ResourceIds2.sd_card_access_help)), 0));
        binding.helpLinkText.setMovementMethod(LinkMovementMethod.getInstance());

        // show the status of the currently known SD card path
        sdCardPath = SdCardPaths.INSTANCE.getSdCardPath();
        if (sdCardPath != null) {
            updateStatus(SdCardPaths.INSTANCE.isAccessGranted(sdCardPath));
        }

        // registerForActivityResult has to be called before the activity is started, so it stays
        // in onCreate.
        safWriteRequestResultLauncher = registerForActivityResult(new AuthContract(), result -> onSafResult(SdCardAccessActivity.this, result));
    }

    private static void onSafResult(SdCardAccessActivity this$0, AuthResult result) {
        assert result != null;
        this$0.handleSafResult(result);
    }

    private void handleSafResult(AuthResult result) {
        // On cancel or any other result code nothing changes and the denied view stays hidden.
        if (result.getResultCode() != Activity.RESULT_OK) {
            return;
        }

        Intent intent = result.getData();
        Uri treeUri = intent != null ? intent.getData() : null;
        Logger2.debug("SD card treeUri = {}", treeUri);
        if (treeUri != null) {
            // The first matching candidate wins. takePersistableUriPermission keeps read and write
            // access across restarts.
            for (String path : SdCardPaths.INSTANCE.getCandidatePaths()) {
                Logger2.debug("Testing possible SD card path: {}", path);
                if (StorageUtils.INSTANCE.isTreeUriForPath(path, treeUri)) {
                    ContentResolver cr = getContentResolver();
                    cr.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    // we found matching SD card path and took persistable URI permission to it
                    sdCardPath = path;
                    Logger2.debug("SD card path matched: {}", path);

                    // save SD card path and treeUri
                    getSettings().saveSdCardAccess(path, treeUri);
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
     * done == false leaves accessDeniedView as it is; only a granted state hides it. "#ff00aa00"
     * is opaque green in #AARRGGBB form.
     */
    private void updateStatus(boolean done) {
        if (sdCardPath != null) {
            binding.sdCardPathText.setText(String.format(getString(ResourceIds2.format_sd_card_path), sdCardPath));
        } else {
            binding.sdCardPathText.setText("");
        }

        binding.statusText.setVisibility(View.VISIBLE);
        if (done) {
            binding.statusText.setText(ResourceIds2.sd_card_access_granted);
            binding.statusText.setTextColor(Color.parseColor("#ff00aa00"));
            binding.accessDeniedView.setVisibility(View.GONE);
        } else {
            binding.statusText.setText(ResourceIds2.sd_card_access_not_granted);
        }
    }

    /**
     * The result is delivered to handleSafResult through the launcher registered in onCreate.
     */
    public void doSdCardAccess(View view) {
        StorageUtils.INSTANCE.requestSdCardAccess(this, safWriteRequestResultLauncher, getString(ResourceIds2.sd_card_access_prompt));
    }
}
