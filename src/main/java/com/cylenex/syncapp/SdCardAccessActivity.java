/*
 * Guides the user to grant write access to the removable SD card through the system folder-tree
 * picker, then checks that the grant works. On creation it shows the detected card path and
 * whether that path is writable. When the picker returns, each known card path is tested in turn:
 * a file is written through the chosen tree, then looked for directly under that path. The first
 * path that matches gets a persisted permission and is stored in SyncPairStore. If none matches,
 * the user is asked to pick the card's root folder.
 */
package com.cylenex.syncapp;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import c.t.t.sh;
import c.t.t.x;

import com.cylenex.onesyncv2.R;
import com.cylenex.sync.FileWritabilityChecker;
import com.cylenex.sync.SyncPairStore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class SdCardAccessActivity extends BaseActivity {
  private String sdCardPath;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.sd_card_access);

    TextView sdCardAccessMessageView = (TextView) findViewById(R.id.sd_card_access_message_view);
    sdCardAccessMessageView.setText(Html.fromHtml(
        String.format(getString(R.string.message_sd_card_access), getString(R.string.label_sd_card_access))));

    sdCardPath = FileWritabilityChecker.getSdCardPath(this);
    // With no card detected, the path and status views keep whatever the layout defines.
    if (sdCardPath != null) {
      boolean sdCardWriteStatus = FileWritabilityChecker.isWritable(this, new File(sdCardPath));
      updateSdCardStatus(sdCardWriteStatus);
    }

    TextView help = (TextView) findViewById(R.id.sd_card_online_help_link);
    help.setText(Html.fromHtml(String.format("<a href=\"%s\">%s</a>",
        "https://sync.example/docs/sdcard-on-lollipop/",
        getString(R.string.label_sd_card_online_help_link))));
    help.setMovementMethod(LinkMovementMethod.getInstance());
  }

  private void updateSdCardStatus(boolean sdCardWriteStatus) {
    TextView sdCardPathView = (TextView) findViewById(R.id.sd_card_path_view);
    if (sdCardPath != null) {
      sdCardPathView.setText(String.format(getString(R.string.message_sd_card_path), sdCardPath));
    } else {
      sdCardPathView.setText("");
    }

    TextView sdCardWriteStatusView = (TextView) findViewById(R.id.sd_card_write_status_view);
    sdCardWriteStatusView.setVisibility(View.VISIBLE);
    sdCardWriteStatusView.setText(sdCardWriteStatus ?
        R.string.message_sd_card_write_status_good : R.string.message_sd_card_write_status_bad);
    // Only the good case recolors the text and hides the root-folder hint; the bad case keeps the
    // layout's defaults.
    if (sdCardWriteStatus) {
      sdCardWriteStatusView.setTextColor(Color.parseColor("#ff00aa00"));
      TextView mustSelectRootFolderView = (TextView) findViewById(R.id.sd_card_must_select_root_folder_view);
      mustSelectRootFolderView.setVisibility(View.GONE);
    }
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public void doSdCardAccess(View view) {
    // If no app can handle the tree picker intent, the failure is only logged and the user sees
    // nothing.
    try {
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
      startActivityForResult(intent, 42);
    } catch (ActivityNotFoundException e) {
      sh.e(" Can't open system SD card chooser dialog", e);
    }
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
    // A cancelled picker leaves the screen unchanged.
    if (resultCode == RESULT_OK) {
      Uri treeUri = resultData.getData();
      sh.b("SD card treeUri = {}", treeUri);

      for (String path : FileWritabilityChecker.getSdCardPaths(this)) {
        // The first candidate path whose write test passes is taken, and later paths are not
        // tried.
        if (testSdCardWrite(path, treeUri)) {
          // Persisting the grant keeps read and write access to the tree after the app restarts.
          getContentResolver().takePersistableUriPermission(treeUri,
              Intent.FLAG_GRANT_READ_URI_PERMISSION |
                  Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
          this.sdCardPath = path;

          SyncPairStore store = SyncPairStore.getInstance(this);
          store.setSdCardUri(path, treeUri);
          updateSdCardStatus(true);
          return;
        }
      }

      // Reached when no candidate path matched the picked tree, for example when a subfolder was
      // chosen instead of the card root.
      TextView mustSelectRootFolderView = (TextView) findViewById(R.id.sd_card_must_select_root_folder_view);
      mustSelectRootFolderView.setVisibility(View.VISIBLE);
    }
  }

  private boolean testSdCardWrite(String sdCardPath, Uri sdCardUri) {
    x dir = x.a(this, sdCardUri);
    if (dir == null) return false;

    x file = dir.a("application/octet-stream", ".#testsdcard");
    if (file == null) return false;

    try {
      OutputStream out = getContentResolver().openOutputStream(file.a());
      try {
        out.write("testing".getBytes());
      } finally {
        out.close();
      }

      // The file was written through the tree URI, so finding it directly under the candidate path
      // shows the tree is that path's root. If the picked tree is one folder deeper, the file
      // lands elsewhere and this check fails.
      File testfile = new File(sdCardPath, ".#testsdcard");
      if (testfile.exists()) {
        sh.b("Test file created {}", testfile.getPath());
        return true;
      } else {
        sh.b("SD card path and URI do not match: sdCardPath={}, sdCardUri={}",
            sdCardPath, sdCardUri);
        return false;
      }
    } catch (IOException e) {
      sh.e("Failed to test SD card writeability sdCardPath={}, sdCardUri={}",
          sdCardPath, sdCardUri);
      return false;
    } finally {
      // Runs on every outcome once the test file exists, including the IOException and mismatch
      // cases.
      if (file.d()) file.c();
    }
  }
}
