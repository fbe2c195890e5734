/*
 * Lets the user view, add, edit and delete the exclude name patterns stored in SyncSettings. The
 * list is filled from settings.getExcludePatterns(). Tapping a row opens a context menu whose Edit
 * and Delete items are handled in onContextItemSelected. Adding and editing both go through
 * showPatternDialog with a PatternEditCallback. Every change reads the pattern list from settings,
 * changes it, writes it back with setExcludePatterns and installs a new adapter over that list, so
 * the screen shows what was stored.
 */
package com.cylenex.autosync.app;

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

import com.cylenex.onesyncv2.R;
import com.cylenex.sync.SyncSettings;

import java.util.List;

public class ExcludePatternsActivity extends BaseActivity {
  private SyncSettings settings;
  private ListView listView;

  private ArrayAdapter<String> adapter;

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(R.string.label_exclude_name_patterns);
    setContentView(R.layout.ttx_pattern_list);

    listView = (ListView) findViewById(R.id.patternsListView);

    // The usage hint is a footer added as not selectable, so it takes no clicks. Because it sits
    // after the items, a row's position equals its index in the pattern list.
    TextView usageView = new TextView(this);
    int paddingH = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
    usageView.setPadding(paddingH, 30, paddingH, 30);
    usageView.setTextColor(0xff777777);
    usageView.setText(R.string.pattern_usage);
    listView.addFooterView(usageView, null, false);
    listView.setFooterDividersEnabled(true);

    settings = SyncSettings.getInstance();
    List<String> patterns = settings.getExcludePatterns();
    String[] patternArray = patterns.toArray(new String[patterns.size()]);
    adapter = new ArrayAdapter<>(this, R.layout.ttx_pattern_item, patternArray);
    listView.setAdapter(adapter);
    // A plain tap opens the same context menu as a long press, so editing does not need a long
    // press.
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        view.showContextMenu();
      }
    });

    registerForContextMenu(listView);
  }

  public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
    super.onCreateContextMenu(contextMenu, view, contextMenuInfo);

    // Items are added only for adapter rows. Menu.FIRST is Edit and Menu.FIRST + 1 is Delete, the
    // same ids that onContextItemSelected matches.
    if (AdapterView.AdapterContextMenuInfo.class.isInstance(contextMenuInfo)) {
      contextMenu.add(Menu.NONE, Menu.FIRST, Menu.NONE, getString(R.string.label_edit));
      contextMenu.add(Menu.NONE, Menu.FIRST + 1, Menu.NONE, getString(R.string.label_delete));
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    super.onContextItemSelected(item);

    if (!AdapterView.AdapterContextMenuInfo.class.isInstance(item.getMenuInfo())) {
      return false;
    }

    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    // The row position is used directly as the list index: for example, the third row (position 2)
    // edits or removes patterns.get(2).
    int patternIndex = info.position;

    switch(item.getItemId()) {
      case Menu.FIRST:
        editPattern(patternIndex);
        return true;
      case Menu.FIRST + 1:
        // Delete re-reads the list from settings, removes the entry by position, stores the list
        // and rebuilds the adapter on it.
        List<String> patterns = settings.getExcludePatterns();
        patterns.remove(patternIndex);
        settings.setExcludePatterns(patterns);
        adapter = new ArrayAdapter<>(this, R.layout.ttx_pattern_item, patterns);
        listView.setAdapter(adapter);
        return true;
      default:
        return false;
    }
  }

  /**
   * Shows a dialog with one text field, prefilled when pattern is not null. OK hands the EditText
   * to callback and Cancel does nothing, so the callback alone decides how the text is used.
   */
  private void showPatternDialog(String pattern, PatternEditCallback callback) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    LayoutInflater inflater = LayoutInflater.from(this);
    View view = inflater.inflate(R.layout.ttx_pattern_edit, null);
    final EditText editText = (EditText) view.findViewById(R.id.patternEdit);
    builder.setView(view);
    builder.setTitle(R.string.label_name_pattern);

    if (pattern != null) {
      editText.setText(pattern);
    }

    builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialogInterface, int i) {
        callback.onPatternEntered(editText);
      }
    });
    builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialogInterface, int i) {}
    });

    final AlertDialog dialog = builder.create();
    // Once the field gets focus, the dialog window is told to keep the soft keyboard visible.
    editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
      }
    });

    dialog.show();
  }

  /**
   * The list and index are captured when the dialog opens, and the OK callback changes that
   * captured list. Trimmed text replaces the entry, while blank text such as "  " deletes it.
   */
  private void editPattern(final int index) {
    final List<String> patterns = settings.getExcludePatterns();
    showPatternDialog(patterns.get(index), new PatternEditCallback() {
      @Override
      void onPatternEntered(EditText editText) {
        String pattern = editText.getText().toString().trim();
        if (pattern.length() == 0) {
          patterns.remove(index);
        } else {
          patterns.set(index, pattern);
        }

        settings.setExcludePatterns(patterns);
        adapter = new ArrayAdapter<>(ExcludePatternsActivity.this, R.layout.ttx_pattern_item, patterns);
        listView.setAdapter(adapter);
      }
    });
  }

  /**
   * Click handler for adding a pattern. The dialog starts empty, blank input after trimming is
   * ignored, and any other text is appended to the end of the list.
   */
  public void doAddPattern(View view) {
    showPatternDialog(null, new PatternEditCallback() {
      @Override
      void onPatternEntered(EditText editText) {
        String pattern = editText.getText().toString().trim();
        if (pattern.length() == 0)
          return;

        List<String> patterns = settings.getExcludePatterns();
        patterns.add(pattern);
        settings.setExcludePatterns(patterns);
        adapter = new ArrayAdapter<>(ExcludePatternsActivity.this, R.layout.ttx_pattern_item, patterns);
        listView.setAdapter(adapter);
      }
    });
  }


  /**
   * Receives the dialog's EditText when OK is pressed; each implementation reads and trims the
   * text itself.
   */
  private static abstract class PatternEditCallback {
    abstract void onPatternEntered(EditText editText);
  }
}
