/*
 * Shared base for the Robolectric tests: JUnit gives each test a fresh temporary folder, which
 * root() installs as external storage, and the static helpers find panes by container id, find
 * list rows by file name and click them. tap and longPress drain the main looper afterwards, so
 * the panes they open exist when the next line runs.
 */
package com.seldatec.sourcecodeviewerfree;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** Helpers for the tests: a storage root of their own, and taps on the rows of a pane. */
public abstract class Panes {

	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	protected File root() {
		// Storage has to be set before an activity starts, because the default project path is
		// read from it then.
		ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
		return storage.getRoot();
	}

	protected static File write(File file, String text) throws IOException {
		// Creates missing folders, so a path like src/Main.java can be written in one call.
		file.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
		return file;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Pane index of a PanesActivity: its container's id is index + 1. */
	protected static FilesFragment pane(FragmentActivity activity, int index) {
		return (FilesFragment) activity.getSupportFragmentManager().findFragmentById(index + 1);
	}

	protected static ListView list(Fragment pane) {
		return (ListView) pane.getView().findViewById(R.id.files);
	}

	protected static int row(Fragment pane, String name) {
		// Linear search over the list's File items by name; a missing name fails the test with an
		// AssertionError instead of returning -1.
		ListView list = list(pane);
		for (int i = 0; i < list.getCount(); i++) {
			if (((File) list.getItemAtPosition(i)).getName().equals(name)) {
				return i;
			}
		}
		throw new AssertionError(name + " is not listed");
	}

	protected static void tap(Fragment pane, String name) {
		ListView list = list(pane);
		int row = row(pane, name);
		list.performItemClick(null, row, 0);
		idle();
	}

	protected static void longPress(Fragment pane, String name) {
		ListView list = list(pane);
		// Calls the long-click listener directly, with a null view.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row(pane, name), 0);
		idle();
	}

	protected static int shade(View view) {
		// Low byte of the colour, the blue channel; for greys this is the grey level, e.g.
		// 0xffb4b4b4 gives 180.
		return ((ColorDrawable) view.getBackground()).getColor() & 0xff;
	}

	/** The background grey of a row, drawn as the list draws it. */
	protected static int rowShade(Fragment pane, String name) {
		ListView list = list(pane);
		// Builds a new row view from the adapter, so the shade is the one the adapter sets for
		// that row.
		return shade(list.getAdapter().getView(row(pane, name), null, list));
	}
}
