/*
 * Shows a summary of the sync pair just created (local folder, remote folder, sync method), taken
 * from the intent extras. The back button is disabled. The single button loads the stored pairs
 * into the App object and returns RESULT_OK to the caller.
 */
package com.cylenex.syncapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cylenex.onesyncv2.R;
import com.cylenex.sync.SyncMethods;
import com.cylenex.sync.SyncPairStore;
import com.cylenex.util.MessageFormatter;

public class FirstTimeDoneActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.firsttime_done);
		TextView localView = (TextView) findViewById(R.id.syncPairLocalFolder);
		TextView remoteView = (TextView) findViewById(R.id.syncPairDropboxFolder);
		TextView methodView = (TextView)findViewById(R.id.syncPairMethod);
		Intent i = getIntent();
		localView.setText(i.getStringExtra("localDir"));

		// If Dropbox folder is root "/", show "the whole Dropbox".
		String rootFolderName = i.getStringExtra("dropboxDir");
		// A remote folder of "/" is shown as the whole-cloud label with the cloud name filled in,
		// instead of a bare slash.
		if (rootFolderName.equals("/")) {
			remoteView.setText(MessageFormatter.create(this,R.string.label_the_whole_dropbox).
					put("cloud_name", getString(R.string.cloud_name)).build());
		} else
			remoteView.setText(rootFolderName);
		// A missing syncMethod extra is passed on as -1.
		methodView.setText(SyncMethods.getSyncMethodName(this, i.getIntExtra("syncMethod", -1)));
	}

	@Override
	public void onBackPressed() {
		// Do nothing - disable back button
	}

	/**
	 * Loads the pairs from the store into the App object before finishing, so that object holds
	 * the pair saved during setup.
	 */
	public void doButton(View v) {
		final SyncPairStore store = SyncPairStore.getInstance(this);
		App app = (App)getApplication();
		app.setSyncPairs(store.getSyncPairs());
		setResult(Activity.RESULT_OK);
		finish();
	}
}
