/*
 * An activity that lets the user browse local folders, create folders and return the chosen one.
 * Browsing starts at currentDir and is kept within rootDir. onCreate reads its settings from the
 * intent extras, lets saved state override them, and lists the start folder. Item clicks go
 * through changeDir to showDir, and showDir calls listDirs. showDir builds a new adapter each
 * time, marks child folders found in usedDirs, and enables Select depending on whether the folder
 * is writable. doSelect returns currentDir as the "selectedDir" extra with RESULT_OK. When
 * currentDirExist is false, onResume offers to create the folder once.
 */
package com.cylenex.autosync.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.thirdparty.lib.AppLog;

import com.cylenex.onesyncv2.R;
import com.cylenex.sync.SdCardUtils;
import com.cylenex.sync.SyncSettings;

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

    protected String currentDir;
    /**
     * While false, onResume offers to create currentDir; after one prompt it is set to true and
     * saved that way.
     */
    protected boolean currentDirExist;
    private String defaultNewFolderName;
    /**
     * Full paths in lowercase, compared in showDir against the current folder joined with each
     * child name.
     */
    private List<String> usedDirs;
    /**
     * Pushed when entering a child and popped when going up.
     */
    private Stack<String> dirHistory = new Stack<>();
    /**
     * The upper bound for browsing: ".." is left out when listing it, and changeDir will not move
     * to a path that does not contain it.
     */
    private String rootDir;

    private DirListAdapter adapter;
    private Button selectButton;
    private TextView errorText;
    private TextView currentDirText;
    private ListView dirListing;
    private View progressFooter;
    private View loadingProgress;
    private boolean sdCardFound;
    private boolean sdCardWritable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ttx_ic_action_cancel);

        setTitle(R.string.label_select_local_folder);
        setContentView(R.layout.ttx_dir_chooser);

        sdCardWritable = false;

        selectButton = (Button) findViewById(R.id.dirChooserSelect);
        errorText = (TextView) findViewById(R.id.dirChooserErrorText);

        // Set current directory text view drawable icon and make it align with text.
        currentDirText = (TextView) findViewById(R.id.dirChooserCurrentDir);
        {
            // The dark icon goes with the light theme and the light icon with any other theme.
            boolean isLightTheme = SyncSettings.getInstance().getTheme() == SyncSettings.Theme.LIGHT_THEME;
            int drawable = isLightTheme ? R.drawable.ttx_ic_device_dark : R.drawable.ttx_ic_device_light;

            Configuration config = getResources().getConfiguration();
            String lang = (config.locale != null) ? config.locale.getLanguage() : "";
            // Locale.getLanguage reports Hebrew as "iw", so the icon goes on the right side for it
            // and on the left for every other language.
            if (lang.equals("iw")) {
                currentDirText.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawable, 0);
            } else currentDirText.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
        }

        dirListing = (ListView) findViewById(R.id.dirChooserDirListing);
        dirListing.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or past the adapter count belong to the progress footer, which has
                // no folder name.
                if (position >= adapter.getCount()) return;  // ignore progress footer

                String newPath = adapter.getDirName(position);
                changeDir(newPath);
            }
        });

        progressFooter = getLayoutInflater().inflate(R.layout.ttx_progress_footer, null);
        loadingProgress = progressFooter.findViewById(R.id.ttx_footerLoadingProgress);
        // The footer is added as not selectable; it holds the spinner that showProgress and
        // hideProgress toggle.
        dirListing.addFooterView(progressFooter, null, false);

        String usedDirList = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            rootDir = extras.getString("rootDir", "/");
            currentDir = extras.getString("currentDir");
            currentDirExist = extras.getBoolean("currentDirExist", true);
            defaultNewFolderName = extras.getString("defaultNewFolderName", null);
            usedDirList = extras.getString("usedDirs");
        }
        // Saved state overrides the intent values, and each key falls back to the value read from
        // the extras.
        if (savedInstanceState != null) {
            rootDir = savedInstanceState.getString("rootDir", rootDir);
            currentDir = savedInstanceState.getString("currentDir", currentDir);
            currentDirExist = savedInstanceState.getBoolean("currentDirExist", currentDirExist);
            defaultNewFolderName = savedInstanceState.getString("defaultNewFolderName", defaultNewFolderName);
            usedDirList = savedInstanceState.getString("usedDirs", usedDirList);
        }

        usedDirs = new ArrayList<>();
        if (usedDirList != null) {
            String[] dirs = usedDirList.split(";");
            for (String dir : dirs) {
                // The current folder is never kept as used. The rest are lowercased with the
                // default locale, the same as in showDir: "/sdcard/A;/sdcard/B" with currentDir
                // "/sdcard/a" keeps only "/sdcard/b".
                if (!dir.equalsIgnoreCase(currentDir))
                    usedDirs.add(dir.toLowerCase(Locale.getDefault()));
            }
        }

        showDir(currentDir);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("rootDir", rootDir);
        outState.putString("currentDir", currentDir);
        outState.putBoolean("currentDirExist", currentDirExist);
        outState.putString("defaultNewFolderName", defaultNewFolderName);
        // Rejoined with ';' so onCreate can split it again; the current folder dropped earlier
        // stays dropped.
        outState.putString("usedDirs", TextUtils.join(";", usedDirs));
    }

    private void showProgress() {
        loadingProgress.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        loadingProgress.setVisibility(View.GONE);
    }

    /**
     * Returns the child folder names of path, sorted case-insensitively. A null listFiles result
     * (path unreadable or not a folder) yields no children. On M and later, "0" is inserted under
     * /storage/emulated, and ".." is inserted unless path equals rootDir. For example,
     * "/storage/emulated" with rootDir "/" can give ["..", "0"].
     */
    protected List<String> listDirs(String path) {
        List<String> dirs = new ArrayList<>();
        File cd = new File(path);
        File[] files = cd.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });

        if (files != null) {
            for (File file : files) {
                dirs.add(file.getName());
            }
            Collections.sort(dirs, new Comparator() {
                public int compare(Object lhs, Object rhs) {
                    return compareNames((String) lhs, (String) rhs);
                }

                public int compareNames(String lhs, String rhs) {
                    // A null left name sorts first; names from getName are not null.
                    return lhs == null ? -1 : lhs.compareToIgnoreCase(rhs);
                }
            });
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // on Android M and later, add directory 0 to list but only if it exists
            if (cd.getPath().equalsIgnoreCase("/storage/emulated") != false) { // be aware that cd.getPath() is removing trailing "/" if exist ;)
                String fakeDir = "0";
                // "0" is added only when the listing lacks it and /storage/emulated/0 is a folder,
                // which keeps the main storage reachable.
                if (!dirs.contains(fakeDir)) {
                    File d = new File("/storage/emulated/0");
                    if (d.isDirectory()) {
                        dirs.add(0, fakeDir);
                    }
                }
            }
        }

        if (!cd.getPath().equalsIgnoreCase(rootDir))
            dirs.add(0, "..");

        return dirs;
    }

    protected void showDir(String path) {
        Set<String> usedDirsMatched = new HashSet<>();

        List<String> dirs = listDirs(path);

        if (dirs == null) {
            dirs = new ArrayList<>();
            if (!path.equalsIgnoreCase(rootDir)) {
                dirs.add(0, "..");
            }
            showProgress();
        } else {
            hideProgress();
        }

        // The label always shows currentDir; every caller passes currentDir or the same value as
        // parent.
        currentDirText.setText(currentDir);

        String path1 = currentDir.toLowerCase(Locale.getDefault());
        if (!path1.endsWith("/"))
            path1 += "/";

        // For currentDir "/sdcard" and child "Music", the key is "/sdcard/music"; on a match,
        // "music" goes into the set the adapter receives.
        for (String dir : dirs) {
            String dir1 = path1 + dir.toLowerCase(Locale.getDefault());
            for (String usedDir : usedDirs) {
                if (usedDir.equals(dir1))
                    usedDirsMatched.add(dir.toLowerCase(Locale.getDefault()));
            }
        }

        // Select is enabled only for writable folders; otherwise the error text explains why.
        if (isWritable(currentDir)) {
            // dir is writable
            selectButton.setEnabled(true);
            errorText.setVisibility(View.GONE);
        } else {
            // dir is not writable
            // If current dir is not writeable, enable sync anyway if it is on an SD card

            selectButton.setEnabled(false);
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(getUnwriteableMessage());

            // An exact class check, so subclasses skip the SD card handling here and the SD card
            // refresh in onResume.
            if (getClass() == DirChooser.class) {
                File currentDirFile = new File(currentDir);
                // Select is re-enabled for a folder on an SD card even though it was reported
                // unwritable.
                if (SdCardUtils.isOnSdCard(this, currentDirFile) || SdCardUtils.isOnKitKatSdCard(currentDirFile)) {
                    AppLog.debug("Unwriteable folder but it's on KitKat/Lollipop SD card, allow sync {}", currentDir);
                    selectButton.setEnabled(true);
                } else {
                    AppLog.debug("Unwriteable folder and it's not on KitKat/Lollipop SD card, don't allow sync {}", currentDir);
                }

                // Each flag is set once when its helper reports access, and this class never sets
                // it back to false.
                if (!sdCardFound && SdCardPermissionHelper.checkAccess(this, currentDirFile)) {
                    sdCardFound = true;
                }
                if (!sdCardWritable && SdCardHelper.checkAccess(this, currentDirFile))
                    sdCardWritable = true;
            }
        }

        // A new adapter replaces the old one on every call, so the list always matches the latest
        // listing.
        adapter = new DirListAdapter(this, R.layout.ttx_file_view, dirs, usedDirsMatched);
        dirListing.setAdapter(adapter);
    }

    /**
     * Protected, so a subclass can change the writability test and the message that goes with it.
     */
    protected boolean isWritable(String parent) {
        File parentFile = new File(parent);
        return SdCardUtils.isWritable(this, parentFile);
    }

    protected CharSequence getUnwriteableMessage() {
        return getResources().getString(R.string.message_cannot_sync_unwriteable_folder);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!currentDirExist) {
            showCreateFolderDialog();
            // Set after the prompt is shown, so later resumes do not ask again, whatever the user
            // answers.
            currentDirExist = true;
        }

        // Relists an SD card folder on each resume, so writability and the access flags are
        // checked again when the user returns.
        if (getClass() == DirChooser.class
                && currentDir != null
                && SdCardUtils.isOnSdCard(this, new File(currentDir)))
            showDir(currentDir);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.ttx_dirchooser_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.dirChooserNewDir:
                doNewDir(null);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    public void doCancel(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void doSelect(View v) {
        Intent result = new Intent();
        result.putExtra("selectedDir", currentDir);
        setResult(RESULT_OK, result);
        finish();
    }

    private void changeDir(String newPath) {
        if (newPath.equals("..")) {
            // Backslashes are turned into slashes only to find the split point; the substring is
            // taken from currentDir itself. "/sdcard/Music" gives "/sdcard", and "/sdcard" (index
            // 0) gives "/".
            String parent = currentDir.replace('\\', '/');
            int idx = parent.lastIndexOf('/');
            String newDir;
            if (idx > 0)
                newDir = currentDir.substring(0, idx);
            else
                newDir = "/";

            // A case-insensitive substring test: with rootDir "/sdcard", going up from "/sdcard"
            // gives "/", which does not contain it, so nothing changes.
            if (!newDir.toLowerCase(Locale.getDefault()).contains(rootDir.toLowerCase(Locale.getDefault()))) {
                return;
            }
            if (!dirHistory.isEmpty())
                dirHistory.pop();
            currentDir = newDir;
        } else {
            dirHistory.push(currentDir);

            // Only one separator is added: "/" plus "Music" gives "/Music", and "/sdcard" plus
            // "Music" gives "/sdcard/Music".
            if (!currentDir.endsWith("/"))
                currentDir += "/";

            currentDir += newPath;
        }
        showDir(currentDir);
    }

    /**
     * With a null child name, parent itself is created and relisted, as the missing-folder dialog
     * needs. Otherwise the child is created and then entered. Success shows the folder name;
     * failure shows a long error toast.
     */
    protected void createFolder(String parent, String newChildFolder) {
        File f;
        if (newChildFolder == null) {
            f = new File(parent);
        } else {
            f = new File(parent, newChildFolder);
        }

        if (SdCardUtils.mkdirs(this, f)) {
            Toast.makeText(this, String.format(getString(R.string.message_folder_created), f.getName()), Toast.LENGTH_SHORT).show();

            if (newChildFolder != null)
                changeDir(newChildFolder);
            else
                showDir(parent);
        } else {
            Toast.makeText(this, R.string.message_cannot_create_new_folder, Toast.LENGTH_LONG).show();
        }
    }

    public void doNewDir(View v) {
        final EditText newDirEditText;
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        View newFolderView = inflater.inflate(R.layout.ttx_dir_chooser_newfolder, null);
        newDirEditText = (EditText) newFolderView.findViewById(R.id.dirChooserNewDirName);

        if (defaultNewFolderName != null) {
            // do not set default new folder name if it already exists in the current directory
            int i;
            // The adapter's entries include ".." and "0", so those names also count as taken.
            for (i = 0; i < adapter.getCount(); i++) {
                if (defaultNewFolderName.equalsIgnoreCase(adapter.getDirName(i)))
                    break;
            }
            if (i >= adapter.getCount()) {
                // the default new folder name doesn't conflict with existing folders
                newDirEditText.setText(defaultNewFolderName);
                newDirEditText.selectAll();
            }
        }

        alert.setView(newFolderView);
        alert.setTitle(R.string.label_new_folder_name);

        alert.setPositiveButton(R.string.label_create, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String newFolderName = newDirEditText.getText().toString().trim();
                // Empty names are ignored without a message. Names containing ':', ';', '/' or '\'
                // are rejected; ';' is also the separator of the usedDirs list.
                if (newFolderName.length() == 0) return;
                if (newFolderName.contains(":") || newFolderName.contains(";") || newFolderName.contains("/") || newFolderName.contains("\\")) {
                    Toast.makeText(DirChooser.this, R.string.message_bad_folder_name, Toast.LENGTH_LONG).show();
                    return;
                }
                createFolder(currentDir, newFolderName);
            }
        });
        alert.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // canceled.
            }
        });

        final AlertDialog dialog = alert.create();
        newDirEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Asks for the soft keyboard to stay visible once the name field has focus.
                if (hasFocus) dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams
                        .SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        dialog.show();
    }

    private void showCreateFolderDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setMessage(R.string.message_folder_does_not_exist);
        alert.setPositiveButton(R.string.label_create, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Passing null as the child name makes createFolder create currentDir itself.
                createFolder(currentDir, null);
            }
        });
        alert.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // canceled
            }
        });
        alert.show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are registered in onStart and unregistered in onStop before super, so they are
        // active only while the activity is started.
        registerListeners();
    }

    @Override
    public void onStop() {
        unregisterListeners();

        super.onStop();
    }

}
