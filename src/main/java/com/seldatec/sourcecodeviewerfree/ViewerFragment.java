/*
 * Shows one file in a WebView. Readable png, jpg and gif files are loaded directly, and other
 * readable files under 500000 bytes are read, HTML-escaped and wrapped in a generated page with
 * line numbers that highlight.js colours once loading finishes. The caller sets a file and,
 * optionally, saved zoom and scroll first; onCreateView then inflates the views and loads, and
 * getViewerInformation reads the state back. The same WebView serves action-bar text search and
 * jumps to numbered lines. A background thread waits while the fragment is paused and ends on
 * destroy.
 */
package com.seldatec.sourcecodeviewerfree;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.actionbarsherlock.widget.SearchView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;

public class ViewerFragment extends Fragment implements SearchView.OnQueryTextListener {
	
	private WebView webview = null;
	private View parentView = null;
	private ProgressBar progressBar = null;
	private File file = null;
	private String code = null;
	private String lastSearch = null;
	private String extension = null;
	/**
	 * Starts true so the background thread waits until the first onResume, and is volatile so that
	 * thread sees changes made on the UI thread.
	 */
	private volatile boolean paused = true;
	private volatile boolean destroyed = false;
	/**
	 * Set only when line numbers are rendered; otherwise it stays 0 and goToLine clamps every line
	 * to 0.
	 */
	private int totalLines;
	
	// See setViewerInformation
	private ViewerInformation info = null;
	
	public void setFile(File f) {
		this.file = f;
	}
	
	@Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		
		// The retained instance keeps file and info across configuration changes, so only the view
		// is rebuilt here and the file reloaded.
		setRetainInstance(true);
		
		parentView = inflater.inflate(R.layout.viewer_fragment, container, false);
		webview = (WebView) parentView.findViewById(R.id.webview);
		progressBar = (ProgressBar) parentView.findViewById(R.id.progressBar);
		
		loadFile();
	    
	    return parentView;
	}
	
	/**
	 * file must be set first. Zoom is stored as a percent, so a scale of 1.5 becomes 150, the unit
	 * setInitialScale takes back; without a view, zoom and scroll stay 0.
	 */
	public ViewerInformation getViewerInformation() {
		ViewerInformation info = new ViewerInformation();
		info.path = file.getAbsolutePath();
		
		if(webview != null) {
			info.zoom = webview.getScale()*100;
			info.scrollX = webview.getScrollX();
			info.scrollY = webview.getScrollY();
		}
		return info;
	}
	
	/**
	 * Don't apply immediately, store it until it's available
	 */
	public void setViewerInformation(ViewerInformation info) {
		this.info = info;
	}
	
	@SuppressLint("NewApi")
	private void applyViewerInformation() {
		// Scroll offsets are restored only on API 14 and up, where setScrollX and setScrollY
		// exist.
		if(this.info != null && webview != null) {
			webview.setInitialScale((int) this.info.zoom);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				webview.setScrollX(this.info.scrollX);
				webview.setScrollY(this.info.scrollY);
			}
		}
	}
	
	public void loadFile() {
		if(file != null && file.canRead()) {
			// The extension is the text after the last dot, lowercased: 'Main.JAVA' gives 'java',
			// while a name without a dot such as 'Makefile' gives 'makefile'.
			String filenameArray[] = file.getName().split("\\.");
			String ext = filenameArray[filenameArray.length-1].toLowerCase();
			try {
				webview.getSettings().setBuiltInZoomControls(true);
				webview.getSettings().setSupportZoom(true);
				webview.getSettings().setUseWideViewPort(true);
				
				applyViewerInformation();
				
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					webview.getSettings().setDisplayZoomControls(false);
				}
				
				this.extension = ext;
				
				// Images go straight to the WebView; a non-image of 500000 bytes or more loads
				// nothing, and the progress bar stays visible.
				if(ext.equals("png") || ext.equals("jpg") || ext.equals("gif")) {
					loadImage();
				} else if(file.length() < 500000) {
					// Only files under 500 KB are shown as source code
					loadSourceCode();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure while reading the file or building the page hides the progress bar,
				// since no page-finished callback will do it.
				progressBar.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void loadImage() {
		webview.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.INVISIBLE);
			}
		});

		// The WebView renders the image itself from a file URL, and the client above hides the
		// progress bar when that load finishes.
		webview.loadUrl("file:///" + file.getAbsolutePath());
	}
	
	public String convertStreamToString(InputStream is) throws Exception {
	    // The reader uses the platform default charset and copies up to 4096 chars at a time until
	    // read returns -1; closing it also closes the wrapped stream.
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    Writer writer = new StringWriter();

	    char[] buffer = new char[4096];
	    int n;
	    while ((n = reader.read(buffer)) != -1) {
	        writer.write(buffer, 0, n);
	    }
	    reader.close();
	    return writer.toString();
	}

	/**
	* getStringFromFile
	*
	* Read file in and return it as a string
	*/
	public String getStringFromFile(File fl) throws Exception {
	    FileInputStream fin = new FileInputStream(fl);
	    String ret = convertStreamToString(fin);
	    //Make sure you close all streams.
	    fin.close();        
	    return ret;
	}
	
	private void loadSourceCode() throws Exception {
		String language = LanguageResolver.getInstance().resolveLanguage(extension);
		
		// JavaScript must be on for highlight.js and for the page's goToLine function.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		webview.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.INVISIBLE);
				// Highlighting is started here because the call inside the page is commented out,
				// so it runs only after the page and script have loaded.
				webview.loadUrl("javascript:hljs.initHighlighting();");
			}
		});
		
		// The whole file is read into memory, then HTML-escaped so source text like 'a<b' shows as
		// text ('a&lt;b') rather than markup.
		code = getStringFromFile(file);

		//escape html characters
		code = TextUtils.htmlEncode(code);
        
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        
        // Defaults apply when a preference was never saved: tab width 4, 9 pt font, the monokai
        // stylesheet, line numbers shown.
        int tabWidth = sharedPref.getInt("pref_tab_width", 4);
		int fontsize = sharedPref.getInt("pref_font_size", 9);
		String style = sharedPref.getString("pref_style", "monokai");
		boolean showLines = sharedPref.getBoolean("pref_lines", true);
		
		// The page's goToLine first resets the hash to '#', so jumping to the same line twice
		// still changes the location and scrolls.
		StringBuilder writer = new StringBuilder("<html><head>");
		//Script and style
		writer	.append("<script type='text/javascript'>")
				.append("function goToLine(line) {")
				.append("var elem = document.getElementById('line'+line); var x=0; var y=0;")
				.append("location.href = '#';")
				.append("location.href = '#line'+line;")
				.append("}")
				.append("</script>");
		writer	.append("<link rel='stylesheet' href='file:///android_asset/styles/")
				.append(style)
				.append(".css'/>")
				.append("<style>")
				
				.append("@font-face")
				.append("{")
				.append("font-family: Meslo LG S;")
				.append("src: url(file:///android_asset/fonts/MesloLGS-Regular.ttf);")
				.append("}")
				.append("body\t\t{padding: 0; margin: 0;}")
				.append("pre\t\t{float: left; min-width:100%; margin: 0; padding: 0;}")
				.append("code\t\t{min-height:100%;margin: 0; padding: 0 !important;")
				.append("}")
				.append("table \t\t{font-size: ").append(fontsize).append("pt; font-family: monospace;}")
				.append(".lines span \t{display: block; color: #888}")
				.append(".frame\t\t{padding:0.5em;}")
				.append("</style>");
		//JS HighlightJS
		writer.append("<script type='text/javascript' src='file:///android_asset/highlight.pack.js'></script>");
		//Languages; highlighting itself starts once the page has finished loading
		writer	.append("<script type='text/javascript'>")
				.append(language != null ? "hljs.configure({languages:['" + language + "']});" : "")
				.append("//hljs.initHighlighting();</script></head>");
		//Body
		writer.append("<body class='code hljs'>")
		//table with lines and code
				.append("<table><tr><td class='lines'>");
		//Lines
		if(showLines) {
			// split drops trailing empty strings, so two lines that each end in a newline count 2,
			// and an empty file counts 1.
			int linesCount = code.split("\n").length;
			for(int i = 1; i <= linesCount; i++) {
				// Each number is a block span with id lineN, one per code line; these ids are the
				// anchors goToLine jumps to.
				writer.append("<span id='line").append(i).append("'>").append(i).append("</span>");
			}
			
			totalLines = linesCount;
		}
		
		// Numbers and code sit in adjacent cells sharing the table's font size, which keeps each
		// number level with its code line.
		writer	.append("</td><td>")
					//code
				.append("<pre style='tab-size: "+tabWidth+";'><code class='code hljs'><div class='frame'>"+ code +"</div></code></pre>")
				.append("</td></tr></table>")
				.append("</body>")
				.append("</html>");
				
		
		webview.loadDataWithBaseURL("file:///android_asset", writer.toString(), "text/html", "utf-8", null);
	}
	
	public void goToLine(int line) {
		// Requests past the last line are clamped to totalLines.
		if(line >= totalLines) {
			line = totalLines;
		}
		webview.loadUrl("javascript:goToLine(" + line + ")");
	}
	
	@SuppressLint("NewApi")
	private void find(String str) {
		if(webview != null) {
			// Repeating the last query, as when typed text is then submitted, moves to the next
			// match instead of starting a new search.
			if(str.equals(lastSearch)) {
				webview.findNext(true);
			} else {
				// findAllAsync exists from API 16 on; older versions use the blocking findAll.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					webview.findAllAsync(str);
				} else {
					webview.findAll(str);
				}
				lastSearch = str;
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The retained fragment outlives its view, so the WebView is destroyed here and a new one
		// is made by the next onCreateView.
		webview.destroy();
	}
	
	/**
	 * Each pass waits while paused, then sleeps 1000/fps ms, which is 1000 ms with fps at 1;
	 * onPause only sets the flag, so the loop notices it at its next pass.
	 */
	private Thread thread = new Thread() {
		private double fps = 1;
		@Override
		public void run() {
			while(!destroyed) {
				if(paused) {
					synchronized(this) {
						try {
							// Woken by the notify in onResume or onDestroy, which hold the same
							// monitor; the flags are read again under it so no notify is missed.
							while(paused && !destroyed) {
								this.wait();
							}
						} catch (InterruptedException e) {
						}
					}
				}
				long time1 = System.currentTimeMillis();
				long time2 = System.currentTimeMillis();
				long dTime = time2-time1;
				try {
					Thread.sleep((long) Math.max((1000/fps) - dTime, 0));
				} catch (InterruptedException e) {
				}
			}
		}
	};
	
	@Override
	public void onStart() {
		super.onStart();
		// A started thread cannot be started again, so later onStart calls skip it.
		if(!thread.isAlive()) {			
			thread.start();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared before the notify so the woken loop leaves its wait.
		paused = false;
		synchronized(thread) {
			thread.notify();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Setting the flag and notifying ends the loop even while the thread is waiting.
		destroyed = true;
		synchronized(thread) {
			thread.notify();
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		find(query);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Searching on every change gives live results; returning false leaves the SearchView to
		// its default handling, while submit returns true as handled.
		find(newText);
		return false;
	}
}
