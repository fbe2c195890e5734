/*
 * Shows the welcome screen, fills three of its texts with the cloud service name, and sends its
 * button either to first-time setup or to login. Which one depends on whether AccountStore reports
 * a logged-in account when the button is pressed.
 */
package com.cylenex.syncapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import shared.core.util.AccountStore;

import com.cylenex.onedrive.OneDriveLoginActivity;
import com.cylenex.onesyncv2.R;
import com.cylenex.util.MessageFormatter;

public class WelcomeActivity extends BaseActivity {

  @Bind(R.id.welcome_subtitle_select_local_folder) TextView mSubtitleLocalFolder;
  @Bind(R.id.welcome_title_select_remote_folder) TextView mTitleRemoteFolder;
  @Bind(R.id.welcome_subtitle_select_remote_folder) TextView mSubtitleRemoteFolder;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.welcome);
    ButterKnife.bind(this);

    // Each of the three strings carries a "cloud_name" placeholder, which MessageFormatter
    // replaces with the cloud_name resource before the text is set.
    mSubtitleLocalFolder.setText(
        MessageFormatter.from(this, R.string.welcome_subtitle_select_local_folder)
            .putName("cloud_name", getString(R.string.cloud_name))
            .format()
    );
    
    mTitleRemoteFolder.setText(
        MessageFormatter.from(this, R.string.welcome_title_select_remote_folder)
            .putName("cloud_name", getString(R.string.cloud_name))
            .format()
    );
    
    mSubtitleRemoteFolder.setText(
      MessageFormatter.from(this, R.string.welcome_subtitle_select_remote_folder)
          .putName("cloud_name", getString(R.string.cloud_name))
          .format()
    );
  }
  
  /**
   * Login state is read on each click rather than cached in onCreate, so a login completed after
   * this screen opened is seen on the next click.
   */
  public void doButton(View view) {
    boolean isLoggedIn = AccountStore.getInstance().isLoggedIn();
    if (isLoggedIn) {
      Intent intent = new Intent(this, FirstTimeSetupActivity.class);
      startActivity(intent);
    } else {
      Intent intent = new Intent(this, OneDriveLoginActivity.class);
      startActivity(intent);
    }
  }
}
