/*
 * Checks ProjectActivity, the folder chooser: which folders its panes list, the panes it opens for
 * the saved projectPath, the grey shades that mark depth and the chosen path, how its two menu
 * items write the preference and the dirtySettings flag, and the pane widths FilePaneSizer gives
 * per screen size and orientation. Each test builds the same tree in a fresh storage root.
 */
package com.seldatec.sourcecodeviewerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProjectActivityTest extends Panes {

	/**
	 * Folders a/b/c, Zeta and apple plus two files; the files show that the panes list folders
	 * only.
	 */
	private File makeTree() throws Exception {
		File root = root();
		new File(root, "a/b/c").mkdirs();
		new File(root, "Zeta").mkdir();
		new File(root, "apple").mkdir();
		write(new File(root, "notes.txt"), "x");
		write(new File(root, "a/Main.java"), "x");
		return root;
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static List<String> names(Fragment pane) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list(pane).getCount(); i++) {
			names.add(((File) list(pane).getItemAtPosition(i)).getName());
		}
		return names;
	}

	@Test
	public void choosesAProjectInPanes() throws Exception {
		File root = makeTree();
		ProjectActivity first = Robolectric.buildActivity(ProjectActivity.class).setup().get();
		// Only folders, sorted without regard to case: apple before Zeta, notes.txt left out.
		assertEquals("[a, apple, Zeta]", names(first.getTopFragment()).toString());

		prefs().edit().putString("projectPath", new File(root, "a/b").getPath()).commit();
		ProjectActivity activity = Robolectric.buildActivity(ProjectActivity.class).setup().get();
		// With projectPath a/b the chooser opens one pane per level: index 0 the storage root, 1
		// a, 2 b.
		FilesFragment a = pane(activity, 1);
		FilesFragment b = pane(activity, 2);
		assertEquals(new File(root, "a/b"), b.getDirectory());
		assertEquals(b, activity.getTopFragment());
		// The row on the path to the project is marked: 180 for a in the first pane, 190 for b in
		// the second and for c in the third.
		assertEquals(180, rowShade(pane(activity, 0), "a"));
		assertEquals(190, rowShade(a, "b"));

		tap(b, "c");
		FilesFragment c = (FilesFragment) activity.getTopFragment();
		assertEquals(new File(root, "a/b/c"), c.getDirectory());
		// List backgrounds get 10 lighter per pane: 200, 210, 220 and 230 for depths 0 to 3.
		assertEquals(200, shade(list(pane(activity, 0))));
		assertEquals(210, shade(list(a)));
		assertEquals(220, shade(list(b)));
		assertEquals(230, shade(list(c)));
		assertEquals(190, rowShade(b, "c"));

		// Reset first, because the flag is static and keeps its value between tests.
		SourceCodeViewer.dirtySettings = false;
		shadowOf(activity).clickMenuItem(R.id.menu_select_project);
		// Selecting stores the top pane's folder, sets the flag that SourceCodeViewer.onResume
		// checks, and finishes.
		assertEquals(c.getDirectory().getPath(), prefs().getString("projectPath", null));
		assertTrue(SourceCodeViewer.dirtySettings);
		assertTrue(activity.isFinishing());

		// With the preferences cleared, the null below shows that closing leaves no path behind.
		prefs().edit().clear().commit();
		SourceCodeViewer.dirtySettings = false;
		shadowOf(first).clickMenuItem(R.id.menu_close_project);
		assertTrue(first.isFinishing());
		assertNull(prefs().getString("projectPath", null));
		// Closing does not mark the settings dirty.
		assertFalse(SourceCodeViewer.dirtySettings);
	}

	@Test
	public void startsAtTheRootWhenTheProjectIsOutsideOrStorageIsGone() throws Exception {
		File root = makeTree();
		// apple lies outside the storage root a, so the saved path is ignored.
		prefs().edit().putString("projectPath", new File(root, "apple").getPath()).commit();
		ShadowEnvironment.setExternalStorageDirectory(new File(root, "a").toPath());
		ProjectActivity activity = Robolectric.buildActivity(ProjectActivity.class).setup().get();
		// Only the root pane is open, and it lists a's single folder, b.
		assertEquals(pane(activity, 0), activity.getTopFragment());
		assertEquals("[b]", names(activity.getTopFragment()).toString());

		prefs().edit().clear().commit();
		// A storage root that does not exist gives an empty list.
		ShadowEnvironment.setExternalStorageDirectory(new File(root, "gone").toPath());
		activity = Robolectric.buildActivity(ProjectActivity.class).setup().get();
		assertEquals(0, list(activity.getTopFragment()).getCount());
	}

	private static int width(Fragment pane) {
		return ((View) pane.getView().getParent()).getWidth();
	}

	/**
	 * Sets the qualifiers, opens project a (panes root and a) and compares each container's width
	 * to the fraction of the content width cast to int, e.g. 480 wide and 0.8 gives 384.
	 */
	private void checkWidths(String qualifiers, double first, double second) throws Exception {
		RuntimeEnvironment.setQualifiers(qualifiers);
		File root = makeTree();
		prefs().edit().putString("projectPath", new File(root, "a").getPath()).commit();
		ActivityController<ProjectActivity> controller = Robolectric.buildActivity(ProjectActivity.class).setup();
		// Lets the layout pass run so the widths are set.
		idle();
		View row = controller.get().findViewById(android.R.id.content);
		assertEquals((int) (row.getWidth() * first), width(pane(controller.get(), 0)));
		assertEquals((int) (row.getWidth() * second), width(pane(controller.get(), 1)));
	}

	@Test
	public void sizesPanesBySmallScreen() throws Exception {
		// Small screens give each pane 0.8 of the width, so two panes overflow and the row
		// scrolls.
		checkWidths("normal-port", 0.8, 0.8);
	}

	@Test
	public void sizesPanesByLargePortrait() throws Exception {
		// Large portrait gives 0.4 to the first pane and 0.6 to the second, the full width
		// together.
		checkWidths("large-port", 0.4, 0.6);
	}

	@Test
	public void sizesPanesByLargeLandscapeAfterRotation() throws Exception {
		File root = makeTree();
		prefs().edit().putString("projectPath", new File(root, "a/b").getPath()).commit();
		// Starts in large portrait with panes root, a and b, then taps c for a fourth pane before
		// rotating.
		RuntimeEnvironment.setQualifiers("large-port");
		ActivityController<ProjectActivity> controller = Robolectric.buildActivity(ProjectActivity.class).setup();
		tap(pane(controller.get(), 2), "c");
		RuntimeEnvironment.setQualifiers("+land");
		// Recreates the activity; the panes come back from saved state under the same container
		// ids.
		controller.configurationChange();
		idle();
		ProjectActivity rotated = controller.get();
		int rowWidth = rotated.findViewById(android.R.id.content).getWidth();
		// In large landscape all four panes get a quarter of the width each.
		for (int i = 0; i < 4; i++) {
			assertEquals((int) (rowWidth * 0.25), width(pane(rotated, i)));
		}
		// The top pane is still c after recreation.
		assertEquals(new File(root, "a/b/c"), ((FilesFragment) rotated.getTopFragment()).getDirectory());
	}

	@Test
	public void paneSizerRefusesUnknownPanes() {
		// An activity that was built but not set up is enough to construct the sizer.
		FilePaneSizer sizer = new FilePaneSizer(Robolectric.buildActivity(ProjectActivity.class).get());
		// A fragment that is neither a files nor a viewer pane gets type -1, and asking the width
		// for that type throws IllegalStateException.
		assertEquals(-1, sizer.getType(new Fragment()));
		// The viewer is the focused pane that PanesActivity scrolls into view.
		assertTrue(sizer.getFocused(new ViewerFragment()));
		assertFalse(sizer.getFocused(new FilesFragment()));
		try {
			sizer.getWidth(0, -1, 400, 800);
			throw new AssertionError("no exception");
		} catch (IllegalStateException expected) {
		}
	}
}
