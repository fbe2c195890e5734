/*
 * Shows one sync pair's local folder, remote folder and sync method from the launching intent. The
 * user can change only the enabled flag, and the choice is handed back as the activity result.
 */
package com.cylenex.syncapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cylenex.onesyncv2.R;
import com.cylenex.sync.SyncMethods;
import com.cylenex.util.MessageFormatter;

public class SyncPairEnabledActivity extends BaseActivity2 {
  private CheckBox enabledCheckBox;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.syncpair_active);

    TextView localDir = (TextView) findViewById(R.id.syncPairLocalFolder);
    TextView dropboxDir = (TextView) findViewById(R.id.syncPairDropboxFolder);
    TextView syncMethod = (TextView) findViewById(R.id.syncPairMethod);
    enabledCheckBox = (CheckBox) findViewById(R.id.syncPairEnabled);

    Intent data = getIntent();
    localDir.setText(data.getStringExtra("localDir"));
    String dir = data.getStringExtra("dropboxDir");
    // The remote root "/" is shown as a whole-account label instead of a bare slash.
    if (dir.equals("/"))
      dropboxDir.setText(MessageFormatter.from(this, R.string.label_the_whole_dropbox)
          .putOptional("cloud_name", getString(R.string.cloud_name))
          .format());
    else
      dropboxDir.setText(dir);

    // A missing method extra reaches getLabel as -1.
    syncMethod.setText(SyncMethods.getLabel(this, data.getIntExtra("syncMethod", -1)));

    // Defaults to enabled when the caller passes no flag.
    boolean enabled = data.getBooleanExtra("enabled", true);
    enabledCheckBox.setChecked(enabled);
  }

  public void doOK(View view) {
    Intent data = new Intent();
    // OK returns RESULT_OK with the checkbox state under "enabled"; doCancel returns
    // RESULT_CANCELED with no data, so the caller can tell the two apart.
    data.putExtra("enabled", enabledCheckBox.isChecked());
    setResult(RESULT_OK, data);
    finish();
  }

  public void doCancel(View view) {
    setResult(RESULT_CANCELED);
    finish();
  }
}
