/*
 * Lists the exclude patterns stored in Settings and lets the user add, edit and delete them. Every
 * change re-reads the list from Settings, changes it by index, writes it back and sets a new
 * adapter over the saved list. A list position must therefore match the same index in the Settings
 * list; this holds because no header view is added. A single tap opens the same context menu as a
 * long press.
 */
package com.cylenex.sync.app;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cylenex.sync.R;
import com.cylenex.sync.Settings;

import java.util.List;

public class ExcludePatternsActivity extends BaseActivity {
    Settings settings;
    ListView patternList;
    ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        setContentView(R.layout.ttx_pattern_list);

        patternList = (ListView) findViewById(R.id.patternsListView);
        TextView footer = new TextView(this);
        int horizPadding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        // The vertical padding of 30 is in raw pixels, while the horizontal padding comes from a
        // dimension resource.
        footer.setPadding(horizPadding, 30, horizPadding, 30);
        footer.setTextColor(0xff777777);
        footer.setText(R.string.pattern_usage);
        // The usage footer is added as unselectable, so it sits below the patterns without acting
        // as a row.
        patternList.addFooterView(footer, null, false);
        patternList.setFooterDividersEnabled(true);

        settings = Settings.get(this);
        List<String> lines = settings.getExcludePatterns();
        String[] patterns = lines.toArray(new String[lines.size()]);
        // The first adapter wraps an array copy; later changes build fresh adapters over the saved
        // list instead of modifying this one.
        adapter = new ArrayAdapter<String>(this, R.layout.ttx_pattern_item, patterns);
        patternList.setAdapter(adapter);

        patternList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A tap shows the row's context menu; this only works because the list is
                // registered for context menus below.
                view.showContextMenu();
            }
        });

        registerForContextMenu(patternList);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Item ids 1 (edit) and 2 (delete) are added only when the menu comes from an adapter row,
        // and onContextItemSelected matches on those ids.
        if (AdapterView.AdapterContextMenuInfo.class.isInstance(menuInfo)) {
            menu.add(0, 1, Menu.NONE, getString(R.string.label_edit));
            menu.add(0, 2, Menu.NONE, getString(R.string.label_delete));
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        super.onContextItemSelected(item);

        boolean result = false;
        if (AdapterView.AdapterContextMenuInfo.class.isInstance(item.getMenuInfo())) {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // position indexes the Settings list directly, since the footer comes after every
            // pattern row.
            final int index = menuInfo.position;

            switch (item.getItemId()) {
                case 1:
                    editPattern(index);
                    result = true;
                    break;
                case 2:
                    // Deleting re-reads the list rather than using the adapter's data, removes the
                    // entry at index, saves, and rebinds the list.
                    List<String> patterns = settings.getExcludePatterns();
                    patterns.remove(index);
                    settings.setExcludePatterns(patterns);
                    adapter = new ArrayAdapter<String>(this, R.layout.ttx_pattern_item, patterns);
                    patternList.setAdapter(adapter);
                    result = true;
                    break;
            }
        }
        return result;
    }

    /**
     * A null defaultValue leaves the field empty for adding. The callback runs only on OK and
     * receives the EditText, so each caller reads, trims and validates the text itself.
     */
    private void showPatternDialog(String defaultValue, final PatternEditCallback callback) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.ttx_pattern_edit, null);
        final EditText patternEdit = (EditText) view.findViewById(R.id.patternEdit);
        alert.setView(view);

        alert.setTitle(R.string.label_name_pattern);
        if (defaultValue != null) {
            patternEdit.setText(defaultValue);
        }
        alert.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                callback.applyEdit(patternEdit);
            }
        });
        alert.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // do nothing
            }
        });
        final AlertDialog dialog = alert.create();

        // Show the keyboard automatically when the dialog is shown
        patternEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The keyboard is forced visible once the pattern field gains focus.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        dialog.show();
    }

    private void editPattern(final int index) {
        // The list and index are captured now and used when OK is pressed, with no second read
        // from Settings.
        final List<String> lines = settings.getExcludePatterns();
        final String currentPattern = lines.get(index);

        showPatternDialog(currentPattern, new PatternEditCallback() {
            @Override
            void applyEdit(EditText patternEdit) {
                String newPattern = patternEdit.getText().toString().trim();
                // Clearing the text deletes the pattern instead of storing an empty one.
                if (newPattern.length() == 0) {
                    lines.remove(index);
                } else {
                    lines.set(index, newPattern);
                }
                settings.setExcludePatterns(lines);
                adapter = new ArrayAdapter<String>(ExcludePatternsActivity.this, R.layout.ttx_pattern_item, lines);
                patternList.setAdapter(adapter);
            }
        });
    }

    /**
     * Callback for the "Add" button.
     * <p>
     * Asks for a new name pattern and appends it to the exclude patterns.
     *
     * @param ignored not used
     */
    public void doAddPattern(View ignored) {
        // Empty input adds nothing; a non-empty pattern is appended even if it is already present.
        showPatternDialog(null, new PatternEditCallback() {
            @Override
            void applyEdit(EditText nameEdit) {
                String newPattern = nameEdit.getText().toString().trim();
                if (newPattern.length() != 0) {
                    List<String> lines = settings.getExcludePatterns();
                    lines.add(newPattern);
                    settings.setExcludePatterns(lines);
                    adapter = new ArrayAdapter<String>(ExcludePatternsActivity.this, R.layout.ttx_pattern_item, lines);
                    patternList.setAdapter(adapter);
                }
            }
        });
    }
}
