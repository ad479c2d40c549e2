/*
 * Runs the main screen: a root files pane for the chosen project, plus one action-bar tab per open
 * file, where selecting a tab builds a new viewer pane after the pane held in viewerParent. Each
 * tab's tag holds that file's ViewerInformation, and keepViewerInformation copies the live
 * viewer's copy back into the tag before a tab is left or the activity pauses. onPause writes all
 * tags as a JSON array into the default preferences. A fresh start reads them back in reopenFiles,
 * after showProject has put up the root pane that the reopened viewer is appended after.
 */
package com.seldatec.sourcecodeviewerfree;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.mivarix.paneslayout.PanesActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * The launcher: the project's folders in panes, and the open files in tabs, each shown in the
 * viewer pane after the files pane that opened it.
 */
public class SourceCodeViewer extends PanesActivity implements ActionBar.TabListener {

	/** Set when another project was chosen; the project is shown again on return. */
	public static boolean dirtySettings = false;

	/**
	 * Preference key under which onPause stores the open tabs as a JSON array of objects with
	 * path, zoom, scrollX, scrollY and position.
	 */
	private static final String OPEN_FILES = "openFiles";

	/**
	 * The last viewer built by showFile; it counts as shown only while isAdded is true, see
	 * shownViewer.
	 */
	private ViewerFragment viewer;
	/**
	 * The pane the viewer is appended after; addFragment drops every pane to its right first, so a
	 * file opened from the root pane closes the folder panes.
	 */
	private Fragment viewerParent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The sizer has to be set before the first measure, because PanesActivity's sizePanes asks
		// it for every pane.
		setPaneSizer(new FilePaneSizer(this));
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Only on a fresh start; after recreation PanesActivity rebuilds its pane list from the
		// restored fragments.
		if (savedInstanceState == null) {
			showProject();
			// Runs after showProject so that viewerParent is the new root pane when the first
			// reopened tab is selected and shown.
			reopenFiles();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set when another project was chosen; showProject clears it and replaces all panes with
		// the new root, while the tabs stay.
		if (dirtySettings) {
			showProject();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		ActionBar bar = getSupportActionBar();
		// Stores the live viewer's state in the selected tab first, so the saved JSON holds the
		// current zoom and scroll rather than the state the tab was opened with.
		keepViewerInformation(bar.getSelectedTab());
		JSONArray open = new JSONArray();
		try {
			for (int i = 0; i < bar.getTabCount(); i++) {
				ViewerInformation info = (ViewerInformation) bar.getTabAt(i).getTag();
				// Records each tab's place, so position follows the tab order at pause time.
				info.position = i;
				open.put(new JSONObject().put("path", info.path).put("zoom", info.zoom)
						.put("scrollX", info.scrollX).put("scrollY", info.scrollY)
						.put("position", info.position));
			}
		} catch (JSONException e) {
			// On a JSON error the loop stops, and the tabs already written are still saved below.
			e.printStackTrace();
		}
		// commit writes synchronously, so the list is stored before the activity goes on.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putString(OPEN_FILES, open.toString()).commit();
	}

	private void showProject() {
		dirtySettings = false;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// With no project chosen, the external storage root is the project.
		String projectPath = sharedPref.getString("projectPath",
				Environment.getExternalStorageDirectory().getAbsolutePath());
		FilesFragment rootFragment = new FilesFragment();
		rootFragment.setIsRoot(true);
		rootFragment.setDirectory(new File(projectPath));
		// setMenuFragment removes every pane, the viewer included, and makes this root the only
		// one.
		setMenuFragment(rootFragment);
		// Files opened later go after the root, since the folder pane the old viewerParent pointed
		// to is gone.
		viewerParent = rootFragment;
	}

	private void reopenFiles() {
		// "[]" when nothing was saved, so the loop runs zero times.
		String open = PreferenceManager.getDefaultSharedPreferences(this).getString(OPEN_FILES, "[]");
		try {
			JSONArray files = new JSONArray(open);
			for (int i = 0; i < files.length(); i++) {
				JSONObject file = files.getJSONObject(i);
				ViewerInformation info = new ViewerInformation();
				info.path = file.getString("path");
				info.zoom = (float) file.getDouble("zoom");
				info.scrollX = file.getInt("scrollX");
				info.scrollY = file.getInt("scrollY");
				info.position = file.getInt("position");
				// Files deleted since the last pause are skipped, so their tabs are gone.
				if (info.fileExists()) {
					// Only the first tab actually added is selected, which shows its file; e.g. if
					// the first saved file is missing, the second becomes the selected tab.
					addTab(info, getSupportActionBar().getTabCount() == 0);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows file in the viewer pane after parent: in the current tab, or in a new, selected tab.
	 */
	public void addFragmentWithTab(Fragment parent, File file, boolean newTab) {
		// A new ViewerInformation with only its path set, so the file starts without saved zoom or
		// scroll.
		ViewerInformation info = new ViewerInformation();
		info.path = file.getAbsolutePath();
		viewerParent = parent;
		ActionBar.Tab tab = getSupportActionBar().getSelectedTab();
		// With no tab yet there is nothing to reuse, so even a tap makes the first tab.
		if (newTab || tab == null) {
			addTab(info, true);
		} else {
			// The current tab is reused: its tag is replaced, dropping the state of the file it
			// showed, and showFile is called directly because no tab selection takes place.
			tab.setText(file.getName()).setTag(info);
			showFile(info);
		}
	}

	/**
	 * With select true the action bar calls onTabSelected, which shows the file.
	 */
	private void addTab(ViewerInformation info, boolean select) {
		ActionBar bar = getSupportActionBar();
		bar.addTab(bar.newTab().setText(info.getFile().getName()).setTag(info).setTabListener(this), select);
	}

	/**
	 * Each call builds a new viewer whose state comes from info, so switching tabs restores zoom
	 * and scroll from the tag.
	 */
	private void showFile(ViewerInformation info) {
		viewer = new ViewerFragment();
		viewer.setFile(info.getFile());
		viewer.setViewerInformation(info);
		addFragment(viewerParent, viewer);
	}

	/**
	 * Returns null once the viewer has been removed, e.g. after showProject, so callers skip a
	 * stale fragment.
	 */
	private ViewerFragment shownViewer() {
		return viewer != null && viewer.isAdded() ? viewer : null;
	}

	/**
	 * The tag gets the viewer's own ViewerInformation whatever tab is passed; callers pass the tab
	 * that viewer was showing.
	 */
	private void keepViewerInformation(ActionBar.Tab tab) {
		if (tab != null && shownViewer() != null) {
			tab.setTag(viewer.getViewerInformation());
		}
	}

	/**
	 * The tab's stored state is shown in a new viewer after viewerParent; ft is not used,
	 * addFragment commits its own transaction.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		showFile((ViewerInformation) tab.getTag());
	}

	/**
	 * Saves the state of the tab being left before the next tab's onTabSelected replaces the
	 * viewer.
	 */
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		keepViewerInformation(tab);
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.viewer_menu, menu);
		SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Queries go to the rightmost pane, which has to implement
				// SearchView.OnQueryTextListener for the cast to succeed.
				return ((SearchView.OnQueryTextListener) getTopFragment()).onQueryTextSubmit(query);
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return ((SearchView.OnQueryTextListener) getTopFragment()).onQueryTextChange(newText);
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_go_to_line:
			askLine();
			return true;
		case R.id.menu_project:
			startActivity(new Intent(this, ProjectActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Asks for a line number in a field that takes digits only.
	 */
	private void askLine() {
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		new AlertDialog.Builder(this).setTitle(R.string.go_to_line).setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String line = input.getText().toString();
						// An empty field or no shown viewer does nothing; the range is left to
						// goToLine, which in the tests turns 99 into the last line.
						if (line.length() > 0 && shownViewer() != null) {
							viewer.goToLine(Integer.parseInt(line));
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
