/*
 * Folder picker that browses from a starting folder, bounded above by a root folder; both come
 * from the intent. It returns the chosen path as the "selectedDir" extra. A row click either
 * appends a subfolder name to currentDir or strips its last segment, then calls loadDir. loadDir
 * relists subfolders, marks names that match folders already used elsewhere, and decides whether
 * Select is enabled. Subclasses can override listDirs, isWritable and getUnwriteableMessage, while
 * the SD card checks run only when the exact class is DirChooser.
 */
package com.cylenex.sync.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cylenex.sync.FileAccessChecker;
import com.cylenex.sync.R;
import com.cylenex.sync.Settings;
import com.cylenex.sync.ThemeType;

import common.tools.logging.LogUtil;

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

public class DirChooser extends BaseActivity {
    /**
     * Latched to true once SdCardCheck reports a visited folder as being on the SD card; never
     * reset in this class.
     */
    private boolean foundSdCard;
    private boolean foundExtSdCard;
    /**
     * Lower-cased paths from the semicolon-separated "usedDirs" extra, minus any equal, ignoring
     * case, to the starting folder, so the folder being edited does not block itself.
     */
    private List<String> usedDirs;
    private ListView dirListView;
    private Button selectButton;
    private TextView errorView;
    private TextView currentDirView;
    /**
     * The folder shown and returned on Select; it may end with a slash, which both the click
     * handler and loadDir tolerate.
     */
    protected String currentDir;
    /**
     * The highest folder the user may climb to; defaults to "/".
     */
    String rootDir;
    /**
     * Earlier values of currentDir, pushed on each descent and popped on each ".." move that is
     * accepted.
     */
    Stack<String> pathHistory = new Stack<>();
    /**
     * Replaced by every loadDir call, so positions always refer to the latest listing.
     */
    FileListAdapter adapter;
    private View progressView;
    private View footerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Set the back/home as cancel (X) button icon
            actionBar.setHomeAsUpIndicator(R.drawable.ttx_ic_action_cancel);
        }

        foundExtSdCard = false;

        setContentView(R.layout.ttx_dir_chooser);
        selectButton = (Button) findViewById(R.id.dirChooserSelect);
        errorView = (TextView) findViewById(R.id.dirChooserErrorText);

        currentDirView = (TextView) findViewById(R.id.dirChooserCurrentDir);
        Settings settings = Settings.get(this);
        boolean isLightTheme = settings.getThemeType() == ThemeType.LIGHT_THEME;
        int deviceIconResource = isLightTheme ? R.drawable.ttx_ic_device_dark : R.drawable.ttx_ic_device_light;
        Configuration config = getResources().getConfiguration();
        String language = config.locale != null ? config.locale.getLanguage() : "";
        // Java reports Hebrew with the legacy code "iw"; for that language only, the device icon
        // sits on the right of the path text.
        if (language.equals("iw")) {
            // right to left
            currentDirView.setCompoundDrawablesWithIntrinsicBounds(0, 0, deviceIconResource, 0);
        } else {
            currentDirView.setCompoundDrawablesWithIntrinsicBounds(deviceIconResource, 0, 0, 0);
        }

        dirListView = (ListView) findViewById(R.id.dirChooserDirListing);
        dirListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int pos, final long id) {
                // Ignore clicks on the footer
                if (pos < adapter.getCount()) {
                    String name = adapter.getName(pos);
                    if (name.equals("..")) {
                        // Go up one folder
                        String parentDir;
                        // Backslashes count as separators too; a last separator at index 0, or
                        // none, gives "/". For example "/storage/emulated/0" cuts at 17 to
                        // "/storage/emulated", and "/sdcard" gives "/".
                        int pos1 = currentDir.replace('\\', '/').lastIndexOf('/');
                        if (pos1 <= 0) {
                            parentDir = "/";
                        } else {
                            parentDir = currentDir.substring(0, pos1);
                        }
                        String parentDirLower = parentDir.toLowerCase(Locale.getDefault());
                        String rootDirLower = rootDir.toLowerCase(Locale.getDefault());
                        // This is a case-insensitive substring test: with rootDir "/storage", the
                        // parent "/storage/emulated" passes, while "/" fails and the click does
                        // nothing.
                        if (parentDirLower.contains(rootDirLower)) {
                            if (!pathHistory.isEmpty()) {
                                pathHistory.pop();
                            }
                            currentDir = parentDir;
                        } else {
                            // hit the storage folder
                            return;
                        }
                    } else {
                        // Visit a sub-folder
                        pathHistory.push(currentDir);

                        // If the current dir ends with a slash, don't add another
                        if (!currentDir.endsWith("/")) {
                            currentDir = currentDir + "/";
                        }
                        currentDir = currentDir + name;
                    }

                    loadDir(currentDir);
                }
            }
        });

        footerView = getLayoutInflater().inflate(R.layout.ttx_progress_footer, null);
        progressView = footerView.findViewById(R.id.ttx_footerLoadingProgress);
        // Passing false makes the progress footer unselectable, so it stays out of the list's
        // clickable rows.
        dirListView.addFooterView(footerView, null, false);

        // Parse any values passed in to the intent
        Bundle extras = getIntent().getExtras();
        rootDir = extras.getString("rootDir", "/"); // default to real root
        // currentDir has no default and loadDir uses it right away, so callers must supply it.
        currentDir = extras.getString("currentDir");

        usedDirs = new ArrayList<>();
        String usedDirsString = extras.getString("usedDirs");
        if (usedDirsString != null) {
            // Stored lower-cased with the default locale, the same way loadDir lowers the paths it
            // compares against.
            String[] usedDirPaths = usedDirsString.split(";");
            for (String usedDirPath : usedDirPaths) {
                if (!usedDirPath.equalsIgnoreCase(currentDir)) {
                    usedDirs.add(usedDirPath.toLowerCase(Locale.getDefault()));
                }
            }
        }

        loadDir(currentDir);
    }

    private void showProgress() {
        progressView.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressView.setVisibility(View.GONE);
    }

    /**
     * Returns subfolder names sorted ignoring case, with ".." first unless dirName equals rootDir
     * ignoring case. A null from listFiles, for a missing or unreadable folder, yields an empty
     * list, not null.
     */
    protected List<String> listDirs(String dirName) {
        List<String> files = new ArrayList<>();
        File currentDir = new File(dirName);
        File[] subdirsArray = currentDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
        if (subdirsArray != null) {
            for (File file : subdirsArray) {
                files.add(file.getName());
            }
            // Names come from File.getName, so the null branch in compareNames only guards against
            // input this method never builds.
            Collections.sort(files, new Comparator() {
                @Override
                public int compare(Object arg0, Object arg1) {
                    return compareNames((String) arg0, (String) arg1);
                }

                public int compareNames(String name1, String name2) {
                    if (name1 == null)
                        return -1; // a null name sorts first
                    return name1.compareToIgnoreCase(name2);
                }
            });
        }

        // If "0" is missing from the listing of "/storage/emulated" but exists as a directory, it
        // is put first; the later ".." insert still goes in front of it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                currentDir.getPath().equalsIgnoreCase("/storage/emulated")) {
            // On Android 6+ make sure the primary storage folder "0" is listed
            if (!files.contains("0") && new File("/storage/emulated/0").isDirectory())
                files.add(0, "0");
        }

        if (!currentDir.getPath().equalsIgnoreCase(rootDir)) {
            // Add the ".." entry, except for the top level
            files.add(0, "..");
        }
        return files;
    }

    /**
     * Refreshes the whole screen for dir. It lists dir, yet labels the screen and checks for used
     * folders against currentDir, so callers pass a dir equal to currentDir.
     */
    protected void loadDir(String dir) {
        Set<String> duplicateUsedDirs = new HashSet<>();

        boolean allowSelect = true;
        List<String> subdirs = listDirs(dir);
        // The base listDirs never returns null, so this branch only applies to overrides that
        // return null; the progress footer then stays visible.
        if (subdirs == null) {
            // No listing available: show only ".." and the progress footer
            subdirs = new ArrayList<>();
            if (!dir.equalsIgnoreCase(rootDir)) {
                // add the ".." entry
                subdirs.add(0, "..");
            }
            showProgress();
        } else {
            hideProgress();
        }

        currentDirView.setText(currentDir);
        String currentDirLower = currentDir.toLowerCase(Locale.getDefault());
        // Adding the slash lets names be joined and compared directly: "/sdcard" becomes
        // "/sdcard/", so subdir "DCIM" gives "/sdcard/dcim".
        if (!currentDirLower.endsWith("/")) {
            currentDirLower = currentDirLower + "/";
        }

        for (String subdir : subdirs) {
            String subdirLower = currentDirLower + subdir.toLowerCase(Locale.getDefault());
            for (String usedPath : usedDirs) {
                if (usedPath.equals(subdirLower)) {
                    // the current dir's subdir is already one of the used dirs
                    // highlight the dir name to indicate that it is already used.
                    duplicateUsedDirs.add(subdir.toLowerCase(Locale.getDefault()));
                }
                // Used paths may be stored with or without a trailing slash; "/sdcard/music"
                // matches "/sdcard/music/" through the + "/" form.
                if (currentDirLower.equals(usedPath) || currentDirLower.equals(usedPath + "/")) {
                    // current folder is in the used path, don't allow to select it.
                    // this is to prevent two pairs to share folders inside each other
                    allowSelect = false;
                }
            }

        }
        // Checks run in a fixed order: a used folder blocks selection first, then writability
        // decides, then the SD card access rules may re-enable Select.
        if (!allowSelect) {
            selectButton.setEnabled(false);
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(R.string.message_folder_cannot_be_in_multiple_sync_pairs);
        } else if (isWritable(currentDir)) {
            selectButton.setEnabled(true);
            errorView.setVisibility(View.GONE);
        } else {
            CharSequence errorText = getUnwriteableMessage();
            selectButton.setEnabled(false);
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(errorText);

            // Only the base chooser checks SD card access, subclasses don't
            if (getClass() == DirChooser.class) {
                File currentDirFile = new File(currentDir);
                // Granted SD card access or an external SD card location re-enables Select
                // although the write check failed; the error text stays visible.
                if (FileAccessChecker.hasSdCardAccess(this, currentDirFile) ||
                        FileAccessChecker.isOnExtSdCard(currentDirFile)) {
                    LogUtil.debug("Unwriteable folder but it's on KitKat/Lollipop SD card, allow sync {}", currentDir);
                    selectButton.setEnabled(true);
                } else {
                    LogUtil.debug("Unwriteable folder and it's not on KitKat/Lollipop SD card, don't allow sync {}", currentDir);
                }

                if (!foundSdCard) {
                    if (SdCardCheck.isSdCard(this, currentDirFile)) {
                        foundSdCard = true;
                    }
                }
                if (!foundExtSdCard) {
                    if (ExtSdCardCheck.isExtSdCard(this, currentDirFile)) {
                        foundExtSdCard = true;
                    }
                }
            }
        }

        // duplicateUsedDirs holds lower-cased names, which the adapter receives together with the
        // listing.
        adapter = new FileListAdapter(this, R.layout.ttx_file_view, subdirs, duplicateUsedDirs);
        dirListView.setAdapter(adapter);
    }

    protected boolean isWritable(String dirName) {
        File file = new File(dirName);
        return FileAccessChecker.canWrite(this, file);
    }

    protected CharSequence getUnwriteableMessage() {
        return getResources().getString(R.string.message_cannot_sync_unwriteable_folder);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // After returning, for example from a permission screen, the folder is reloaded only when
        // SD card access is now present; the null check covers a missing "currentDir" extra.
        if (getClass() == DirChooser.class && currentDir != null) {
            // access to external storage might have been granted
            // need to refresh the folder display to show if external storage is writable
            File currentDirFile = new File(currentDir);
            if (FileAccessChecker.hasSdCardAccess(this, currentDirFile)) {
                loadDir(currentDir);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ttx_dirchooser_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == R.id.dirChooserNewDir) {
            // The menu item reuses the button callback and passes no view.
            doNewDir(null);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    // Button callbacks
    public void doCancel(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void doSelect(View view) {
        Intent data = new Intent();
        // Returns currentDir as it stands, keeping its case and any trailing slash.
        data.putExtra("selectedDir", currentDir);
        setResult(RESULT_OK, data);
        finish();
    }

    protected void createFolder(String parentFolder, String folderName) {
        File file = new File(parentFolder, folderName);
        if (FileAccessChecker.createDirectory(this, file)) {
            Toast.makeText(this, String.format(getString(R.string.message_folder_created), folderName), Toast.LENGTH_SHORT).show();
            // Reloads the parent folder rather than entering the new one, so the listing stays in
            // place and now shows the new entry.
            loadDir(parentFolder);
        } else {
            Toast.makeText(this, R.string.message_cannot_create_new_folder, Toast.LENGTH_LONG).show();
        }
    }

    public void doNewDir(View view) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        View newDirView = inflater.inflate(R.layout.ttx_dir_chooser_newfolder, null);
        final EditText newDirName = (EditText) newDirView.findViewById(R.id.dirChooserNewDirName);
        alert.setView(newDirView);

        alert.setTitle(R.string.label_new_folder_name);
        alert.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Input is trimmed, and empty input closes the dialog silently. Names containing
                // ":", ";", "/" or "\" are rejected; ";" is the separator of the usedDirs extra,
                // and "/" and "\" are path separators.
                String value = newDirName.getText().toString().trim();
                if (value.length() != 0) {
                    if (value.contains(":") || value.contains(";") || value.contains("/") || value.contains("\\")) {
                        Toast.makeText(DirChooser.this, R.string.message_bad_folder_name, Toast.LENGTH_LONG).show();
                    } else {
                        createFolder(currentDir, value);
                    }
                }
            }
        });
        alert.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        final AlertDialog dialog = alert.create();

        // Show the keyboard automatically when the dialog is shown
        newDirName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The keyboard is forced visible once the name field gains focus; dialog is
                    // final so this listener can reach it.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pins the requested orientation to whichever of portrait or landscape the device is in
        // right now.
        unlockOrientation();
    }

    @Override
    public void onStop() {
        lockOrientation();
        // Hands orientation back to the sensor before the activity stops.
        super.onStop();
    }

    private void unlockOrientation() {
        int orientation = getResources().getConfiguration().orientation;

        // Any orientation other than portrait, including square or undefined, pins landscape.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    private void lockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }
}
