/*
 * Edits the global list of exclude patterns held by SyncPairStore. Tapping a row or choosing Edit
 * from its context menu opens a text dialog, Delete removes the row, and the add button opens an
 * empty dialog. After every change the code re-reads the list from the store, changes it, writes
 * it back and puts a new adapter on the ListView, so the screen always mirrors the stored order.
 * List positions are therefore used directly as indexes into the stored list.
 */
package com.cylenex.syncapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cylenex.onesyncv2.R;
import com.cylenex.sync.SyncPairStore;

import java.util.List;

public class ExcludePatternsActivity extends AppActivity {

	ListView patternsListView;
	ArrayAdapter<String> adapter;
	/**
	 * Shared store, fetched once in onCreate, that every edit reads from and writes back to.
	 */
	SyncPairStore settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pattern_list);
		patternsListView = (ListView) findViewById(R.id.patternsListView);
		TextView footer = new TextView(this);
		footer.setPadding(10, 40, 10, 30);
		footer.setTextColor(0xff777777);
		footer.setText(R.string.pattern_usage);
		// A footer that cannot be selected shows the usage hint and ignores clicks, so it never
		// reaches editPattern with an out-of-range position.
		patternsListView.addFooterView(footer, null, false);
		patternsListView.setFooterDividersEnabled(true);

		settings = SyncPairStore.getInstance(this);
		List<String> patterns = settings.getExcludePatterns();
		// The first adapter gets an array copy; later adapters wrap the freshly saved list
		// directly.
		String[] arr = new String[patterns.size()];
		arr = patterns.toArray(arr);
		adapter = new ArrayAdapter<String>(this, R.layout.pattern_item, arr);
		patternsListView.setAdapter(adapter);
		patternsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				editPattern(position);
			}
		});

		registerForContextMenu(patternsListView);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Menu entries appear only for list rows. Item id 1 means edit and 2 means delete,
		// matching the switch in onContextItemSelected.
		if (AdapterView.AdapterContextMenuInfo.class.isInstance(menuInfo)) {
			menu.add(0, 1, 0, getString(R.string.label_edit));
			menu.add(0, 2, 0, getString(R.string.label_delete));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		if (!AdapterView.AdapterContextMenuInfo.class.isInstance(item.getMenuInfo()))
			return false;
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// This matches an index in the stored list because the adapter was built from that same
		// list, in the same order.
		int position = menuInfo.position;
		switch (item.getItemId()) {
			case 1:
				editPattern(position);
				return true;
			case 2:
				// A delete re-reads the list first, so it acts on the stored state and not on the
				// displayed array.
				List<String> patterns = settings.getExcludePatterns();
				patterns.remove(position);
				settings.setExcludePatterns(patterns);
				adapter = new ArrayAdapter<String>(ExcludePatternsActivity.this, R.layout.pattern_item, patterns);
				patternsListView.setAdapter(adapter);
				return true;
		}
		return false;
	}

	/**
	 * Shows an edit dialog, prefilled when defaultValue is not null. Only OK calls the callback
	 * with the field; Cancel just closes.
	 */
	private void showPatternDialog(String defaultValue, final PatternEditCallback callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.pattern_edit, null);
		final EditText edit = (EditText)view.findViewById(R.id.patternEdit);
		builder.setView(view);
		if (defaultValue != null)
			edit.setText(defaultValue);
		builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				callback.onPatternEntered(edit);
			}
		});
		builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing
			}
		});
		builder.show();
	}

	private void editPattern(final int position) {
		// The list is read once, when the dialog opens, and the callback changes that snapshot
		// when OK is pressed.
		final List<String> patterns = settings.getExcludePatterns();
		String s = patterns.get(position);
		showPatternDialog(s, new PatternEditCallback() {
			@Override
			void onPatternEntered(EditText edit) {
				String s = edit.getText().toString().trim();
				// Clearing the text and pressing OK deletes the pattern rather than saving an
				// empty one.
				if (s.length() == 0) {
					patterns.remove(position);
				} else {
					patterns.set(position, s);
				}
				settings.setExcludePatterns(patterns);
				adapter = new ArrayAdapter<String>(ExcludePatternsActivity.this, R.layout.pattern_item, patterns);
				patternsListView.setAdapter(adapter);
			}
		});
	}

	public void doAddPattern(View v) {
		showPatternDialog(null, new PatternEditCallback() {
			@Override
			void onPatternEntered(EditText edit) {
				String s = edit.getText().toString().trim();
				// Blank input is ignored; otherwise the trimmed pattern is added at the end of the
				// stored list.
				if (s.length() != 0) {
					List<String> patterns = settings.getExcludePatterns();
					patterns.add(s);
					settings.setExcludePatterns(patterns);
					adapter = new ArrayAdapter<String>(ExcludePatternsActivity.this, R.layout.pattern_item, patterns);
					patternsListView.setAdapter(adapter);
				}
			}
		});
	}

}
