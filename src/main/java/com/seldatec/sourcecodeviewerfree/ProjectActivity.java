/*
 * Lets the user pick a project folder by browsing folders-only panes that start at external
 * storage, and stores the choice in the default shared preferences under "projectPath". On a fresh
 * start it builds the root pane. It then reopens one pane for each folder between the storage root
 * and the saved path, selecting each folder in its parent pane. The select-project item saves the
 * top pane's folder and sets SourceCodeViewer.dirtySettings before finishing; the close item only
 * finishes.
 */
package com.seldatec.sourcecodeviewerfree;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.mivarix.paneslayout.PanesActivity;

import java.io.File;
import java.util.Stack;

public class ProjectActivity extends PanesActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setPaneSizer(new FilePaneSizer(this));
		
		// Only a fresh start builds panes; with saved state, nothing is added here.
		if (savedInstanceState == null) {
			// Create FilesFragment to select file
			File rootDir = Environment.getExternalStorageDirectory();
			FilesFragment rootFragment = new FilesFragment();
			rootFragment.setIsRoot(true);
			rootFragment.setDirectoriesOnly(true);
			rootFragment.setDirectory(rootDir);
			this.setMenuFragment(rootFragment);

			// Restore the last selected project
			SharedPreferences sharedPref = PreferenceManager
					.getDefaultSharedPreferences(this);


			String projectPath = sharedPref.getString("projectPath", Environment.getExternalStorageDirectory().getAbsolutePath());
			File project = new File(projectPath);
			if (project.exists()) {
				if (project.isDirectory()) {
					// Restore FilesFragments
					Stack<File> files = new Stack<File>();
					File file = project;
					// Walks up from project to rootDir, pushing so the root-side folder pops
					// first. A project outside rootDir adds no panes beyond the root.
					while (file != null && !rootDir.equals(file)) {
						files.push(file);
						file = file.getParentFile();
					}
					if (file == null) {
						files.clear();
					}
					FilesFragment lastFragment = rootFragment;
					// Example: with rootDir /sdcard and the project /sdcard/a/b, a pops first. The
					// root selects a and opens a pane for it, and that pane selects b and opens
					// b's pane.
					while (!files.isEmpty()) {
						file = files.pop();
						lastFragment.select(file);
						lastFragment = lastFragment.addFilesFragment(file, this);
					}
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.project_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		FilesFragment topFragment;
		 switch (item.getItemId()) {
	        case R.id.menu_select_project:
	        	// Save current project UI state as default
				topFragment = (FilesFragment) getTopFragment();
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("projectPath", topFragment
						.getDirectory().getAbsolutePath());
				editor.commit();
				SourceCodeViewer.dirtySettings = true;
	        	finish();
	            break;
	        case R.id.menu_close_project:
	        	finish();
	        	break;
	        default:
	            break;
	    }
		// Both menu items also pass on to the superclass handler.
		return super.onOptionsItemSelected(item);
	}
}
