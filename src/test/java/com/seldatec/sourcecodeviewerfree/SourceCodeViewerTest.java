/*
 * Drives SourceCodeViewer end to end on a small project in temporary storage: browsing folders,
 * opening files in the same or a new tab, the generated HTML page, search and go-to-line through
 * the menu, choosing another project, page options from the preferences, and reopening tabs after
 * the activity is destroyed. The WebView shadow records the calls the tests check, and the helpers
 * read the page from the top pane, which must be a viewer.
 */
package com.seldatec.sourcecodeviewerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;

/**
 * The Config line installs RecordingWebView for every WebView these tests create.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SourceCodeViewerTest.RecordingWebView.class)
public class SourceCodeViewerTest extends Panes {

	/** Records what Robolectric's WebView leaves out: the find calls, the zoom and the scale. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Last query passed to findAllAsync, i.e. what typing in the search field sends.
		 */
		String found;
		/**
		 * Number of findNext calls, one per submitted search.
		 */
		int nexts;
		int initialScale;

		@Implementation
		protected void findAllAsync(String find) {
			found = find;
		}

		@Implementation
		protected void findNext(boolean forward) {
			nexts++;
		}

		@Implementation
		protected float getScale() {
			// Fixed zoom of 1.5, which the viewer saves and a reopened tab turns into an initial
			// scale of 150.
			return 1.5f;
		}

		@Implementation
		protected void setInitialScale(int scale) {
			// Records the scale, in percent, given when a viewer is built.
			initialScale = scale;
		}
	}

	/**
	 * Holds <, & and > to check escaping, and three lines whose trailing newline must not add a
	 * fourth line number.
	 */
	private static final String MAIN = "class Main {\n\tboolean b = 1 < 2 && 3 > 2;\n}\n";

	private File project;

	private File makeProject() throws Exception {
		project = new File(root(), "project");
		write(new File(project, "src/Main.java"), MAIN);
		write(new File(project, "src/util.h"), "int f();\n");
		write(new File(project, "a.png"), "png");
		write(new File(project, "b.txt"), "one\ntwo\n");
		StringBuilder big = new StringBuilder();
		// Lines are 17 characters, so the loop stops at 614414 characters, just past 600 * 1024 =
		// 614400; the test expects this file not to be loaded.
		while (big.length() < 600 * 1024) {
			big.append("0123456789abcdef\n");
		}
		write(new File(project, "big.txt"), big.toString());
		return project;
	}

	private static ActivityController<SourceCodeViewer> start() {
		// setup runs create, start and resume; idle then runs what the panes posted to the main
		// looper.
		ActivityController<SourceCodeViewer> controller = Robolectric.buildActivity(SourceCodeViewer.class).setup();
		idle();
		return controller;
	}

	private static WebView webView(SourceCodeViewer activity) {
		// Valid only while a viewer is the rightmost pane; the cast fails otherwise.
		return (WebView) ((ViewerFragment) activity.getTopFragment()).getView().findViewById(R.id.webview);
	}

	private static String page(SourceCodeViewer activity) {
		ShadowWebView.LoadDataWithBaseURL data = shadowOf(webView(activity)).getLastLoadDataWithBaseURL();
		// null when nothing was loaded with loadDataWithBaseURL, as for an image or the big file.
		return data == null ? null : data.data;
	}

	private static RecordingWebView recorded(SourceCodeViewer activity) {
		return (RecordingWebView) Shadow.extract(webView(activity));
	}

	/** The fragment's background thread, once it waits for the fragment to resume. */
	private static Thread waiting(Fragment fragment) throws Exception {
		// Reads the private field named thread by reflection, so the fragment classes have to keep
		// that field name.
		Field field = fragment.getClass().getDeclaredField("thread");
		field.setAccessible(true);
		Thread thread = (Thread) field.get(fragment);
		// Polls every 10 ms until the thread reports WAITING, i.e. it has paused along with its
		// fragment.
		while (thread.getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}
		return thread;
	}

	private static ActionBar bar(SourceCodeViewer activity) {
		return activity.getSupportActionBar();
	}

	@Test
	public void browsesShowsSearchesAndChangesProject() throws Exception {
		makeProject();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("projectPath", project.getPath()).commit();
		ActivityController<SourceCodeViewer> controller = start();
		SourceCodeViewer activity = controller.get();
		// With projectPath set, the only pane is the project's root.
		Fragment root = activity.getTopFragment();
		assertEquals(project, ((FilesFragment) root).getDirectory());
		// Folders come before files: src first, then a.png.
		assertEquals(0, row(root, "src"));
		assertEquals(1, row(root, "a.png"));

		tap(root, "src");
		Fragment src = activity.getTopFragment();
		tap(src, "Main.java");
		// The viewer opened from the src pane is the third pane, container id 3.
		assertEquals(activity.getTopFragment(), activity.getSupportFragmentManager().findFragmentById(3));
		ViewGroup row = (ViewGroup) activity.findViewById(android.R.id.content);
		// The scroll view is the content's first child; scrollX equals the viewer's left edge,
		// which scrollToTopPane picks when the focused pane is at least as wide as the row.
		assertEquals(activity.findViewById(3).getLeft(), row.getChildAt(0).getScrollX());
		String page = page(activity);
		// Code goes into the page HTML-escaped, with tabs and newlines kept.
		assertTrue(page.contains("<div class='frame'>class Main {\n\tboolean b = 1 &lt; 2 &amp;&amp; 3 &gt; 2;\n}\n</div>"));
		assertTrue(page.contains("<span id='line3'>3</span></td>"));
		assertFalse(page.contains("id='line4'"));
		// The .java extension selects java highlighting, and the style defaults to monokai.
		assertTrue(page.contains("hljs.configure({languages:['java']});"));
		assertTrue(page.contains("href='file:///android_asset/styles/monokai.css'"));
		assertTrue(page.contains("src='file:///android_asset/highlight.pack.js'"));
		// Opening each asset shows that the files the page links to are packaged.
		for (String asset : new String[] {"highlight.pack.js", "styles/monokai.css", "fonts/MesloLGS-Regular.ttf"}) {
			activity.getAssets().open(asset).close();
		}

		// A tap reuses the selected tab, so there is still one tab, now showing util.h as cpp.
		tap(src, "util.h");
		assertEquals(1, bar(activity).getTabCount());
		assertTrue(page(activity).contains("languages:['cpp']"));
		// A long press opens a new tab; the viewer now follows the root pane, replacing src, so it
		// has id 2.
		longPress(root, "b.txt");
		assertEquals(2, bar(activity).getTabCount());
		assertEquals(activity.getTopFragment(), activity.getSupportFragmentManager().findFragmentById(2));
		assertEquals("b.txt", bar(activity).getSelectedTab().getText());
		// .txt gets no language, so the page has no hljs.configure call.
		assertFalse(page(activity).contains("hljs.configure"));
		// Going back to tab 0 builds a new viewer for util.h, the file that tab last held.
		bar(activity).selectTab(bar(activity).getTabAt(0));
		idle();
		assertTrue(page(activity).contains("int f();"));

		tap(root, "a.png");
		// Images are loaded by URL instead of as generated HTML.
		assertTrue(shadowOf(webView(activity)).getLastLoadedUrl().endsWith(new File(project, "a.png").getPath()));
		tap(root, "big.txt");
		// The big file loads nothing at all.
		assertNull(page(activity));
		assertNull(shadowOf(webView(activity)).getLastLoadedUrl());

		tap(root, "b.txt");
		MenuBuilder menu = new MenuBuilder(activity);
		// Calls onCreateOptionsMenu on a bare menu to reach the SearchView that forwards to the
		// top pane.
		activity.onCreateOptionsMenu(menu);
		SearchView search = (SearchView) menu.findItem(R.id.menu_search).getActionView();
		// Typing without submitting starts a find for the text.
		search.setQuery("two", false);
		assertEquals("two", recorded(activity).found);
		// Submitting the same text moves to the next match once.
		search.setQuery("two", true);
		assertEquals(1, recorded(activity).nexts);

		shadowOf(activity).clickMenuItem(R.id.menu_go_to_line);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("99");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("javascript:goToLine(2)", shadowOf(webView(activity)).getLastLoadedUrl());
		shadowOf(activity).clickMenuItem(R.id.menu_go_to_line);
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("javascript:goToLine(2)", shadowOf(webView(activity)).getLastLoadedUrl());

		// A sibling of the project, so the chooser's storage-root pane lists it.
		new File(project.getParentFile(), "other").mkdir();
		shadowOf(activity).clickMenuItem(R.id.menu_project);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Pause and stop, as when ProjectActivity covers this activity.
		controller.pause().stop();
		ProjectActivity chooser = Robolectric.buildActivity(ProjectActivity.class, intent).setup().get();
		tap(pane(chooser, 0), "other");
		shadowOf(chooser).clickMenuItem(R.id.menu_select_project);
		// On return, onResume sees dirtySettings and shows the new project as the top pane.
		controller.restart().resume();
		idle();
		assertEquals(new File(project.getParentFile(), "other"),
				((FilesFragment) activity.getTopFragment()).getDirectory());
	}

	@Test
	public void pageFollowsThePreferencesAndLanguages() throws Exception {
		makeProject();
		// Turns off line numbers and sets style, font size in points and tab width, each checked
		// in the page of b.txt.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("projectPath", project.getPath()).putBoolean("pref_lines", false)
				.putString("pref_style", "github").putInt("pref_font_size", 12)
				.putInt("pref_tab_width", 8).commit();
		SourceCodeViewer activity = start().get();
		tap(activity.getTopFragment(), "b.txt");
		String page = page(activity);
		assertFalse(page.contains("id='line"));
		assertTrue(page.contains("styles/github.css"));
		assertTrue(page.contains("font-size: 12pt"));
		assertTrue(page.contains("tab-size: 8;"));
		// Known names map to themselves; the lookup is case sensitive, so JAVA resolves to null.
		assertEquals("cs", LanguageResolver.getInstance().resolveLanguage("cs"));
		assertEquals("xml", LanguageResolver.getInstance().resolveLanguage("xml"));
		assertNull(LanguageResolver.getInstance().resolveLanguage("JAVA"));
	}

	@Test
	public void reopensTheFilesLeftOpen() throws Exception {
		makeProject();
		ActivityController<SourceCodeViewer> controller = start();
		Fragment root = controller.get().getTopFragment();
		// No projectPath is saved, so the project is the storage root, the parent of project.
		assertEquals(project.getParentFile(), ((FilesFragment) root).getDirectory());
		tap(root, "project");
		Fragment folder = controller.get().getTopFragment();
		tap(folder, "src");
		tap(controller.get().getTopFragment(), "Main.java");
		// Main.java stays in tab 0 and b.txt opens in tab 1.
		longPress(folder, "b.txt");
		controller.pause().stop();
		// Pausing saved the open tabs; the root pane's and the viewer's background threads have to
		// be waiting before destroy.
		Thread[] threads = {waiting(root), waiting(controller.get().getTopFragment())};
		// Destroying has to end both threads within three seconds each.
		controller.destroy();
		for (Thread thread : threads) {
			thread.join(3000);
			assertFalse(thread.isAlive());
		}

		// A new activity with no saved state reads the tabs back from the preferences.
		controller = start();
		assertEquals(2, bar(controller.get()).getTabCount());
		assertEquals("Main.java", bar(controller.get()).getTabAt(0).getText());
		assertEquals("b.txt", bar(controller.get()).getTabAt(1).getText());
		assertTrue(page(controller.get()).contains("class Main"));
		// The saved zoom 1.5 comes back as an initial scale of 150.
		assertEquals(150, recorded(controller.get()).initialScale);
		// Selecting the second tab builds its viewer with the same saved zoom.
		bar(controller.get()).selectTab(bar(controller.get()).getTabAt(1));
		idle();
		assertEquals(150, recorded(controller.get()).initialScale);
		controller.pause().stop().destroy();

		// A file gone since the last save loses its tab, and b.txt becomes the first, selected
		// tab.
		new File(project, "src/Main.java").delete();
		SourceCodeViewer activity = start().get();
		assertEquals(1, bar(activity).getTabCount());
		assertTrue(page(activity).contains("two"));
	}
}
