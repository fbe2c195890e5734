/*
 * Lets the user grant write access to the SD card through the system folder-tree picker, and shows
 * whether that access works. onCreate shows the detected SD card path and its current write
 * status, and doSdCardAccess opens the picker. onActivityResult tries the returned tree URI
 * against each candidate path with testSdCardWrite. The first path where a file written through
 * the URI appears on disk gets a persistable permission and is saved with the URI in SyncSettings.
 * If no path matches, a hint to pick the card's root folder is shown.
 */
package com.cylenex.autosync.app;

import android.annotation.TargetApi;
import android.app.Activity;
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

import shaded.lib.util.DocFile;
import shaded.lib.util.LogUtil;

import com.cylenex.onesyncv2.R;
import com.cylenex.sync.SdCardUtils;
import com.cylenex.sync.SyncSettings;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class SdCardAccessActivity extends BaseActivity {
  private String sdCardPath;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(R.string.title_sd_card_access);
    setContentView(R.layout.ttx_sd_card_access);

    TextView messageView = (TextView) findViewById(R.id.sd_card_access_message_view);
    messageView.setText(Html.fromHtml(String.format(getString(R.string.message_sd_card_access), getString(R.string.label_sd_card_access))));

    // updateStatus runs here only when an SD card path is detected, so without a path no status is
    // filled in at startup.
    sdCardPath = SdCardUtils.getSdCardPath(this);
    if (sdCardPath != null) {
      File sdCard = new File(sdCardPath);
      boolean writable = SdCardUtils.checkWritable(this, sdCard);
      updateStatus(writable);
    }

    TextView helpLink = (TextView) findViewById(R.id.sd_card_online_help_link);
    SyncSettings.Theme theme = SyncSettings.getInstance().getTheme();
    boolean lightTheme = theme == SyncSettings.Theme.LIGHT_THEME;
    int drawableId = lightTheme ? R.drawable.ttx_ic_help_dark : R.drawable.ttx_ic_help_light;
    helpLink.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
    // The help text is an HTML link, and LinkMovementMethod makes it open when tapped.
    helpLink.setText(Html.fromHtml(String.format("<a href=\"%s\">%s</a>", HelpLinks.getSdCardHelpUrl(), getString(R.string.label_sd_card_online_help_link))));
    helpLink.setMovementMethod(LinkMovementMethod.getInstance());
  }

  /**
   * Shows the path and a good or bad status. Only a writable card turns the text green and hides
   * the root-folder hint; a bad status leaves the hint's visibility as it was.
   */
  private void updateStatus(boolean writable) {
    TextView pathView = (TextView) findViewById(R.id.sd_card_path_view);
    if (sdCardPath != null) {
      pathView.setText(String.format(getString(R.string.message_sd_card_path), sdCardPath));
    } else {
      pathView.setText("");
    }

    TextView statusView = (TextView) findViewById(R.id.sd_card_write_status_view);
    statusView.setVisibility(View.VISIBLE);
    statusView.setText(writable ? R.string.message_sd_card_write_status_good : R.string.message_sd_card_write_status_bad);

    if (writable) {
      statusView.setTextColor(Color.parseColor("#ff00aa00"));
      TextView mustSelectRootFolder = (TextView) findViewById(R.id.sd_card_must_select_root_folder_view);
      mustSelectRootFolder.setVisibility(View.GONE);
    }
  }

  @SuppressWarnings("unused")
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public void doSdCardAccess(View view) {
    // Opens the system folder-tree picker. If no app handles the action, the error is logged and
    // nothing else happens.
    Intent intent = new Intent( "android.intent.action.OPEN_DOCUMENT_TREE" );
    try {
      startActivityForResult(intent, 42);
    } catch (ActivityNotFoundException e) {
      LogUtil.error(" Can't open system SD card chooser dialog", e);
    }
  }

  @Override
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
    // A cancelled or failed pick leaves the shown status untouched.
    if (resultCode != Activity.RESULT_OK) {
      return;
    }

    Uri sdCardUri = resultData.getData();
    LogUtil.debug("SD card treeUri = {}", sdCardUri);

    List<String> candidatePaths = SdCardUtils.getCandidatePaths(this);
    // Candidate paths are tried in order and the first one that passes wins. Its read and write
    // permission on the URI is made persistable before the path and URI are saved.
    for (String path : candidatePaths) {
      boolean success = testSdCardWrite(path, sdCardUri);
      if (success) {
        getContentResolver().takePersistableUriPermission(sdCardUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        sdCardPath = path;
        LogUtil.debug("SD card path = {}", sdCardPath);
        SyncSettings.getInstance().setSdCardUri(sdCardPath, sdCardUri);
        updateStatus(true);
        return;
      }
    }

    TextView mustSelectRootFolder = (TextView) findViewById(R.id.sd_card_must_select_root_folder_view);
    mustSelectRootFolder.setVisibility(View.VISIBLE);
  }

  /**
   * Writes a small file named .#testsdcard through the tree URI, then looks for a file of that
   * name directly under sdCardPath; finding it means the picked tree is the folder at that path.
   * If the user picked a subfolder, the file lands there and the check fails. A null tree, a
   * failed create or an IOException also give false.
   */
  private boolean testSdCardWrite(String sdCardPath, Uri sdCardUri) {
    DocFile tree = DocFile.fromTreeUri(this, sdCardUri);
    if (tree == null) {
      return false;
    }
    DocFile testFile = tree.createFile("application/octet-stream", ".#testsdcard");
    if (testFile == null) {
      return false;
    }
    try {
      OutputStream stream = getContentResolver().openOutputStream(testFile.getUri());
      try {
        stream.write("testing".getBytes());
      } finally {
        stream.close();
      }

      File file = new File(sdCardPath, ".#testsdcard");
      if (file.exists()) {
        LogUtil.debug("Test file created {}", file.getPath());
        return true;
      } else {
        LogUtil.debug("SD card path and URI do not match: sdCardPath={}, sdCardUri={}", sdCardPath, sdCardUri);
        return false;
      }
    } catch (IOException e) {
      LogUtil.error("Failed to test SD card writeability sdCardPath={}, sdCardUri={}", sdCardPath, sdCardUri, e);
      return false;
    } finally {
      // Once the test file was created, it is deleted through the URI whether the check passed,
      // failed or threw.
      if (testFile.exists()) testFile.delete();
    }
  }

}
