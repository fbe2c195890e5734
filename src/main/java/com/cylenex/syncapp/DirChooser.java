/*
 * Lets the user walk a directory tree below a fixed root folder and return one folder as the
 * activity result. The launching intent supplies the root, the start folder, the intro text,
 * whether cancelling is allowed, and a semicolon-separated list of folders that other sync pairs
 * already use. Every navigation step rewrites currentDir and calls refreshListing. refreshListing
 * rebuilds the list through listDirectories and marks subfolders that are already in use. It
 * enables Select only when the folder is not already used and isSyncable accepts it, or, outside
 * RemoteDirChooser, when the folder sits on a KitKat/Lollipop SD card. Subclasses can replace the
 * listing, the writability test and the error message.
 */
package com.cylenex.syncapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import common.tools.logging.Logger;

import com.cylenex.onesyncv2.R;
import com.cylenex.sync.FileWritabilityChecker;
import com.cylenex.sync.SyncPairStore;
import com.cylenex.sync.ThemeMode;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;

public class DirChooser extends AppActivity  {

	/**
	 * Navigation boundary. No ".." entry is offered at this exact path, and going up is refused
	 * once the parent path no longer contains this string, compared case-insensitively.
	 */
	String rootDir;
	/**
	 * Folder now shown. It is always updated before refreshListing runs, and doSelect returns it.
	 */
	String currentDir;
	/**
	 * Copied unchanged from the intent extras into the result, so a caller can carry an earlier
	 * local choice through this chooser.
	 */
	private String selectedLocalDir;
	/**
	 * Grows by one on each step down and shrinks by one on each accepted step up; it is never
	 * popped when already empty.
	 */
	Stack<String> dirHistory;
	DirListAdapter adapter;
	/**
	 * Lowercased paths from the usedDirs extra, without the starting folder, compared against
	 * lowercased paths in refreshListing.
	 */
	private List<String> usedDirs;
	private ListView dirListView;
	private TextView currentDirText;
	private TextView errorText;
	private Button selectButton;
	/**
	 * Read from the intent, defaulting to true. When false, the Cancel button is hidden and
	 * doCancel ignores clicks.
	 */
	private boolean cancelable;
	/**
	 * Set to true the first time a shown local folder is detected as an SD card folder; nothing in
	 * this class resets it.
	 */
	private boolean sdCardFound;
	private boolean lollipopSdCardAllowed;

	public DirChooser() {
		super();
		dirHistory = new Stack<String>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts false on each creation; refreshListing only ever raises it.
		lollipopSdCardAllowed = false;
		setContentView(R.layout.dir_chooser);
		
		selectButton = (Button) findViewById(R.id.dirChooserSelect);
		errorText = (TextView) findViewById(R.id.dirChooserErrorText);
		TextView introText = (TextView) findViewById(R.id.dirChooserIntroText);
		currentDirText = (TextView) findViewById(R.id.dirChooserCurrentDir);
		// The icon contrasts with the theme: the dark icon on the light theme, the light icon
		// otherwise.
		boolean isLightTheme = SyncPairStore.getInstance(this).getTheme() == ThemeMode.LIGHT_THEME;
		int icon = isLightTheme ? R.drawable.ic_device_dark : R.drawable.ic_device_light;
		Configuration configuration = getResources().getConfiguration();
        // A missing locale yields an empty language, so the check below falls through and the icon
        // goes on the left.
        String language = (configuration.locale != null) ? configuration.locale.getLanguage() : "";
        if( language.equals("iw")) {    // Hebrew (RTL)
            currentDirText.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
        } else {
            currentDirText.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        }

		dirListView = (ListView) findViewById(R.id.dirChooserDirListing);
		dirListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path;
				// Position indexes the dirs list from listDirectories, so ".." is position 0
				// whenever it is shown.
				String dir = adapter.getEntry(position);
				if (dir.equals("..")) {
					// Up
					path = DirChooser.this.currentDir.replace('\\', '/');
					// Example: "/storage/emulated/0" gives i = 17 and the path
					// "/storage/emulated". "/storage" gives i = 0, and so the path "/". The
					// replace keeps the length, so the index also fits the unreplaced string.
					int i = path.lastIndexOf('/');
					if (i <= 0) path = "/";
					else path = DirChooser.this.currentDir.substring(0, i);
					// Example: with rootDir "/storage/emulated/0", going up to "/storage/emulated"
					// fails the containment test, so the click is ignored and currentDir stays.
					if (! path.toLowerCase(Locale.getDefault()).contains(DirChooser.this.rootDir.toLowerCase(Locale.getDefault())))
						return;
					if (! DirChooser.this.dirHistory.isEmpty()) DirChooser.this.dirHistory.pop();
					DirChooser.this.currentDir = path;
				} else {
					// Down
					DirChooser.this.dirHistory.push(DirChooser.this.currentDir);
					// A separator is added only when missing, so "/" plus "sdcard" becomes
					// "/sdcard", not "//sdcard".
					String c = DirChooser.this.currentDir;
					if (! c.endsWith("/"))
						c += "/";
					DirChooser.this.currentDir = c + dir;
				}
				// Both branches end here, so the listing, the Select state and the error text
				// always match the new currentDir.
				refreshListing(DirChooser.this.currentDir);
			}
		});
		
		Bundle e = getIntent().getExtras();
		introText.setText(e.getString("introText"));
		rootDir = e.getString("rootDir");
		currentDir = e.getString("currentDir");
		selectedLocalDir = e.getString("selectedLocalDir");
		cancelable = e.getBoolean("cancelable", true);

		usedDirs = new ArrayList<String>();
		String dirs = e.getString("usedDirs");
		if (dirs != null) {
			// Example: "/sdcard/A;/sdcard/B" becomes ["/sdcard/a", "/sdcard/b"] unless one of them
			// equals the starting folder.
			for (String d : dirs.split(";")) {
				// The starting folder is skipped, so it is never counted as taken by another pair.
				if (d.equalsIgnoreCase(currentDir)) continue;
				usedDirs.add(d.toLowerCase(Locale.getDefault()));
			}
		}
		
		// Hiding the button is the only way out besides Select, because onBackPressed is empty.
		if (! cancelable) {
			findViewById(R.id.dirChooserCancel).setVisibility(View.GONE);
		}
		
		// The first listing runs only after every field above is set, because refreshListing reads
		// currentDir and usedDirs.
		refreshListing(currentDir);
	}


	/**
	 * Returns the names of readable subfolders that exclude() does not reject, sorted
	 * case-insensitively. ".." comes first unless the path equals rootDir, ignoring case.
	 */
	protected List<String> listDirectories(String path) {
		List<String> dirs = new ArrayList<String>();
		File dir = new File(path);
		File[] dirFiles = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				if (f.isDirectory()) {
					if (! f.canRead()) return false;
					if (exclude(f.getName()))
						return false;
					return true;
				}
				return false;
			}
		});
		// listFiles gives null when the path is not a listable directory. The result is then just
		// ".." below the root, or an empty list at the root.
		if (dirFiles != null) {
			for (File f : dirFiles)
				dirs.add(f.getName());
			Collections.sort(dirs, new Comparator<String>() {
				@Override
				public int compare(String lhs, String rhs) {
					return lhs.compareToIgnoreCase(rhs);
				}
			});
		}
		if (! dir.getPath().equalsIgnoreCase(DirChooser.this.rootDir))
			dirs.add(0, "..");
		return dirs;
	}

	
	protected void refreshListing(String path) {
		List<String> dirs = listDirectories(path);
		// Guards against an override of listDirectories returning null.
		if (dirs == null) dirs = new ArrayList<String>();
		currentDirText.setText(currentDir);
		String cpath = currentDir.toLowerCase(Locale.getDefault());
		// Adding a trailing slash lets names be appended directly and lets the used-folder test
		// match with or without a slash.
		if (! cpath.endsWith("/")) cpath += "/";
		Set<String> usedDirIndices = new HashSet<String>();  // will contain lowercase
		boolean create_enable = true;
		for (String dir : dirs) {
			String p1 = cpath + dir.toLowerCase(Locale.getDefault());
			// Example: cpath "/sdcard/", entry "Photos" and used "/sdcard/photos" mark "photos".
			// With cpath "/sdcard/photos/" and used "/sdcard/photos", the second test matches and
			// Select is blocked.
			for (String usedDir : usedDirs) {
				if (usedDir.equals(p1)) usedDirIndices.add(dir.toLowerCase(Locale.getDefault()));
				if (cpath.equals(usedDir) || cpath.equals(usedDir + "/")) create_enable = false;  // current folder is already used by another sync pair
			}
		}
		
		// Precedence: a folder used by another pair is blocked outright. Writability is checked
		// only after that.
		if (! create_enable) {
			selectButton.setEnabled(false);
			errorText.setVisibility(View.VISIBLE);
			errorText.setText(R.string.message_folder_cannot_be_in_multiple_sync_pairs);
		} else if (isSyncable(currentDir)) {
			selectButton.setEnabled(true);
			errorText.setVisibility(View.GONE);
		} else {
			selectButton.setEnabled(false);
			errorText.setVisibility(View.VISIBLE);
			errorText.setText(getUnwriteableMessage());

			// SD card handling applies only to the local chooser; the remote subclass keeps Select
			// disabled here.
			if (!(this instanceof RemoteDirChooser)) {
				File dir = new File(currentDir);
				if (FileWritabilityChecker.isLollipopSdCardFolder(this, dir) ||
						FileWritabilityChecker.isKitKatSdCardFolder(dir))
				{
					Logger.log("Unwriteable folder but it's on KitKat/Lollipop SD card, allow sync {}", currentDir);
					// Select is re-enabled, but the unwritable message stays visible.
					selectButton.setEnabled(true);
				} else {
					Logger.log("Unwriteable folder and it's not on KitKat/Lollipop SD card, don't allow sync {}", currentDir);
				}

				if (!sdCardFound && SdCardDetector.isSdCardFolder(this, dir)) {
					sdCardFound = true;
				}
				if (!lollipopSdCardAllowed && LollipopSdCardDetector.isSdCardFolder(this, dir)) {
					lollipopSdCardAllowed = true;
				}
			}
		}
		
		// The adapter gets the lowercased used names so it can mark those entries; a new adapter
		// replaces the old one on every refresh.
		adapter = new DirListAdapter(this, R.layout.file_view, dirs, usedDirIndices);
		dirListView.setAdapter(adapter);
	}

	/**
	 * Hook that subclasses override to decide whether Select may be enabled for a path.
	 */
	protected boolean isSyncable(String path) {
		return FileWritabilityChecker.isWriteable(this, new File(path));
	}

	/**
	 * Hook for the error text shown when isSyncable rejects the folder.
	 */
	protected CharSequence getUnwriteableMessage() {
		return getResources().getString(R.string.message_cannot_sync_unwriteable_folder);
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Only a local chooser with a folder already set re-checks. For a Lollipop SD card folder,
		// it refreshes so writability is evaluated again when the activity returns to the
		// foreground.
		if (this instanceof RemoteDirChooser) return;
		if (currentDir == null) return;
		File dir = new File(currentDir);
		if (FileWritabilityChecker.isLollipopSdCardFolder(this, dir))
			refreshListing(currentDir);
	}

	// Disable back button.
	@Override
	public void onBackPressed() {
	}
	

	// Button handlers
	
	public void doSelect(View v) {
		// The result carries the shown folder as "selectedDir" and passes the earlier local choice
		// through when one was given.
		Intent result = new Intent();
		result.putExtra("selectedDir", currentDir);
		if (selectedLocalDir != null)
			result.putExtra("selectedLocalDir", selectedLocalDir);
		setResult(Activity.RESULT_OK, result);
		finish();
	}

	/**
	 * The currentDir parameter shadows the field. The new folder is made inside it, and after a
	 * success its listing is refreshed so the new entry appears.
	 */
	protected void createFolder(String currentDir, String name) {
		File newFolder = new File(currentDir, name);
		if (FileWritabilityChecker.createDirectory(this, newFolder)) {
			Toast.makeText(this, String.format(getString(R.string.message_folder_created), name),
					Toast.LENGTH_SHORT).show();
			refreshListing(currentDir);
			
		} else {
			Toast.makeText(this, R.string.message_cannot_create_new_folder,
					Toast.LENGTH_LONG).show();
		}
	}

	public void doNewDir(View v) {
		// Builds a name dialog; on OK, a valid name goes to createFolder for the current folder.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.dir_chooser_newfolder, null);
		final EditText text = (EditText) view.findViewById(R.id.dirChooserNewDirName);
		builder.setView(view);
		builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = text.getText().toString().trim();
				// The name is trimmed first. Blank input just closes the dialog. Names containing
				// ':', ';', '/' or '\' are refused: ';' separates the usedDirs list, and the
				// slashes would form a nested path.
				if (name.length() == 0) {
					// Empty, ignore
				} else if (name.contains(":") || name.contains(";") || name.contains("/") || name.contains("\\")) {
					// Bad or unsupported characters
					Toast.makeText(DirChooser.this, R.string.message_bad_folder_name, Toast.LENGTH_LONG).show();
				} else {
					createFolder(currentDir, name);
				}
			}
		});
		builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Just dismiss dialog
			}
		});
		final AlertDialog dialog = builder.create();
		// Forces the soft keyboard to show as soon as the name field gains focus.
		text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		});
		dialog.show();
	}

	public void doCancel(View v) {
		// When the chooser is not cancelable, a click does nothing and the activity stays open.
		if (cancelable) {
			setResult(Activity.RESULT_CANCELED, null);
			finish();
		}
	}
}
