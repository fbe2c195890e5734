/*
 * Runs the first-time setup wizard as a chain of child activities linked by request codes 2 to 5.
 * It picks a local folder with DirChooser, a remote folder with RemoteDirChooser, then a sync
 * method. It saves a single sync pair, shows FirstTimeDoneActivity, and finally opens
 * MainActivity. The folder choices and the firstStepStarted flag live in fields that are kept in
 * the saved instance state, so the chain survives recreation. Results other than RESULT_OK are
 * ignored and start no next step.
 */
package com.cylenex.syncapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.flurry.android.FlurryAgent;
import com.cylenex.onesyncv2.R;
import com.cylenex.sync.SyncFolder;
import com.cylenex.sync.SyncPairStore;
import com.cylenex.util.MessageFormatter;

import java.util.Collections;
import java.util.List;

public class FirstTimeSetupActivity extends Activity {
	
	private SyncPairStore settings;
	/**
	 * Ensures onResume launches the first chooser only once, even when the activity is resumed
	 * again or recreated.
	 */
	private boolean firstStepStarted;
	/**
	 * Stays null until onResume starts the wizard; then it is set to "" and later replaced by the
	 * chosen local folder.
	 */
	private String selectedLocalDir;
	private String selectedDropboxDir;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// State is restored before super.onCreate, so the fields are already set when the
		// following lifecycle callbacks run.
		if (savedInstanceState != null) {
			firstStepStarted = savedInstanceState.getBoolean("firstStepStarted");
			selectedLocalDir = savedInstanceState.getString("selectedLocalDir");
			selectedDropboxDir = savedInstanceState.getString("selectedDropboxDir");
		}
		settings = SyncPairStore.getInstance(this);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// An analytics session opens here and closes in onStop, so each visible period counts as
		// one session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		App.getTracker().a(getClass().getSimpleName());
		App.getTracker().a(new com.google.android.gms.analytics.c_2().a(1, LicenseManager.getLicenseInfo(this)).a());
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		App.getTracker().a((String) null);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("firstStepStarted", firstStepStarted);
		// A null field is left out of the bundle, so after a restore it comes back as null.
		if (selectedLocalDir != null) outState.putString("selectedLocalDir", selectedLocalDir);
		if (selectedDropboxDir != null) outState.putString("selectedDropboxDir", selectedDropboxDir);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		FlurryAgent.onPageView();
		// The first resume starts step one. The local chooser is rooted at "/", opens in external
		// storage and cannot be cancelled.
		if (! firstStepStarted) {
			firstStepStarted = true;
			selectedLocalDir = "";
			selectedDropboxDir = "";
			Intent intent = new Intent(this, DirChooser.class);
			intent.putExtra("introText", MessageFormatter.create(this, R.string.dirchooser_intro_local).
					put("cloud_name", getString(R.string.cloud_name)).build().toString());
			intent.putExtra("rootDir", "/");
			intent.putExtra("currentDir", Environment.getExternalStorageDirectory().getPath());
			intent.putExtra("cancelable", false);
			EventTracker.logEvent(this, "firsttime-local-dir");
			// Request code 2 sends the chosen local folder to the case 2 branch below.
			startActivityForResult(intent, 2);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 2:
				if (resultCode == RESULT_OK) {
					// selected local directory
					selectedLocalDir = data.getStringExtra("selectedDir");
					Intent i = new Intent(this, RemoteDirChooser.class);
					i.putExtra("introText", MessageFormatter.create(this, R.string.dirchooser_intro_dropbox).
							put("local_folder_path", selectedLocalDir).
							put("cloud_name", getString(R.string.cloud_name)).build().toString());
					i.putExtra("rootDir", "/");
					i.putExtra("currentDir", "/");
					i.putExtra("cancelable", false);
					i.putExtra("selectedLocalDir", selectedLocalDir);
					EventTracker.logEvent(this, "firsttime-remote-dir");
					startActivityForResult(i, 3);
				}
				break;
			case 3:
				if (resultCode == RESULT_OK) {
					// selected Dropbox directory
					selectedDropboxDir = data.getStringExtra("selectedDir");
					Intent i = new Intent(this, SyncPairMethodActivity.class);
					i.putExtra("localDir", selectedLocalDir);
					i.putExtra("dropboxDir", selectedDropboxDir);
					// Request code 4 brings back the chosen method as the "syncMethod" extra.
					i.putExtra("syncMethod", 0);  // suggested sync method
					EventTracker.logEvent(this, "firsttime-sync-method");
					startActivityForResult(i, 4);
				}
				break;
			case 4:
				if (resultCode == RESULT_OK) {
					// A missing method is taken as -1.
					int syncMethod = data.getIntExtra("syncMethod", -1);
					SyncFolder syncFolder = new SyncFolder(selectedLocalDir, selectedDropboxDir, true, syncMethod);
					// setSyncPairs gets a one-element list built from the two folders and the
					// method.
					List<SyncFolder> syncFolders = Collections.singletonList(syncFolder);
					settings.setSyncPairs(syncFolders);
					Intent i = new Intent(this, FirstTimeDoneActivity.class);
					i.putExtra("localDir", selectedLocalDir);
					i.putExtra("dropboxDir", selectedDropboxDir);
					i.putExtra("syncMethod", syncMethod);
					EventTracker.logEvent(this, "firsttime-done");
					startActivityForResult(i, 5);
				}
				break;
			case 5:
				if (resultCode == RESULT_OK) {
					// These flags are cleared only after the summary screen returns OK.
					settings.setFirstTimeSetupNeeded(false);
					settings.setShowMainOnLaunch(true);
					EventTracker.logEvent(this, "firsttime-goto-main");
					Intent intent = new Intent(this, MainActivity.class);
					// FLAG_ACTIVITY_CLEAR_TOP with FLAG_ACTIVITY_SINGLE_TOP reuses an existing
					// MainActivity and removes activities above it, and finish then closes this
					// wizard.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
							Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					finish();
				}
				break;
		}
	}
}
