/*
 * Shows one folder as a list pane in a chain of panes: clicking a folder opens a child pane for
 * it, and clicking a file opens a viewer. Each pane has a depth number, 0 for the root, and the
 * root holds the listeners of every pane. fragmentsChanged passes a depth up to the root, which
 * hands it to every listener so each pane can shade its background and highlight by how far it is
 * behind the newest pane. setRetainInstance keeps the adapter and the selection while onCreateView
 * rebuilds the view. A background thread follows the start, resume, pause and destroy calls.
 */
package com.seldatec.sourcecodeviewerfree;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.mivarix.paneslayout.FragmentLauncher;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class FilesFragment extends Fragment implements SearchView.OnQueryTextListener {

	private boolean directoriesOnly = false;
	private boolean isRoot = false;
	/**
	 * Depth of this pane in the chain: 0 for the root, and the parent's number plus one for a
	 * child.
	 */
	private int number = 0;
	/**
	 * Depth of the newest pane as last reported; highestNumber minus number gives the shading.
	 */
	private int highestNumber = 0;
	/**
	 * The root that listener and change calls are forwarded to. It is set by setIsRoot or by the
	 * parent in addFilesFragment and stays null otherwise.
	 */
	private FilesFragment rootFragment = null;
	
	private List<FragmentsChangedListener> fragmentsChangedListeners = new LinkedList<FragmentsChangedListener>();
	
	private FileListAdapter files;
	private int color = -1;
	/**
	 * Volatile because the background thread reads it and the lifecycle methods write it.
	 */
	private volatile boolean paused = true;
	private  File directory;
	
	private View parentView;
	private ListView fileListView;
	private TextView path;
	
	private int selection;
	private boolean isSelected;
	/**
	 * Lets select(File) be called before the adapter exists; onCreateView then turns it into a row
	 * index.
	 */
	private File selectedFile;

	private FragmentsChangedListener fragmentsChangedListener;

	public boolean isDestroyed() {
		return destroyed;
	}

	private volatile boolean destroyed = false;
	
	public FilesFragment() {
		super();
	}
	
	public void setDirectoriesOnly(boolean directoriesOnly) {
		this.directoriesOnly = directoriesOnly;
	}
	
	public void setIsRoot(boolean isRoot) {
		this.isRoot = isRoot;
		if (isRoot) {
			number = 0;
			rootFragment = this;
		}
	}
	
	public boolean isRoot() {
		return isRoot;
	}
	
	private void setRootFragment(FilesFragment rootFragment) {
		this.rootFragment = rootFragment;
	}
	
	/**
	 * Only the root stores listeners. A non-root pane without a root drops the listener.
	 */
	public void addListener(FragmentsChangedListener listener) {
		if (isRoot) {
			this.fragmentsChangedListeners.add(listener);
		} else {
			if (rootFragment != null) {
				rootFragment.addListener(listener);
			}
		}
	}
	
	private void removeListener(FragmentsChangedListener listener) {
		if (isRoot) {
			fragmentsChangedListeners.remove(listener);
		} else {
			if (rootFragment != null) {
				rootFragment.removeListener(listener);
			}
		}
	}
	
	public File getDirectory() {
		return directory;
	}

	private void setNumber(int number) {
		this.number = number;
	}

	public void setDirectory(File directory) {
		this.directory = directory;
	}

	/**
	 * The child gets number + 1, also as its highest number, the same root and the same
	 * directoriesOnly. Listeners are told about the child before it is added. If activity is not a
	 * FragmentLauncher, the child is returned but never added.
	 */
	public FilesFragment addFilesFragment(File directory, Activity activity) {
		FilesFragment newFragment = new FilesFragment();
		newFragment.setDirectoriesOnly(this.directoriesOnly);
		newFragment.setDirectory(directory);
		// Example: from the root (number 0) the child gets 1. Every listener hears 1 before the
		// child is added, so the existing panes darken one step.
		int newHighestNumber = number + 1;
		newFragment.setNumber(newHighestNumber);
		newFragment.highestNumber = newHighestNumber;
		newFragment.setRootFragment(rootFragment);
		fragmentsChanged(newHighestNumber);
		
		if (activity != null && activity instanceof FragmentLauncher) {
			((FragmentLauncher) activity).addFragment(this, newFragment);
		}
		return newFragment;
	}
	
	/**
	 * Reports this pane's own depth as the newest, so this pane gets the lightest shade and
	 * shallower panes shade by their distance from it.
	 */
	public void setAsTopItem() {
		fragmentsChanged(number);
	}
	
	/**
	 * Only an activity that is a SourceCodeViewer receives the viewer; in either case this pane
	 * then becomes the top item.
	 */
	public void addViewerFragment(File file, boolean newTab) {
		Activity activity = getActivity();
		if (activity != null && activity instanceof SourceCodeViewer) {
			((SourceCodeViewer) activity).addFragmentWithTab(this, file, newTab);
		}
		setAsTopItem();
	}
	
	// This fragment has the highestFragmentNumber
	// All the others and this one has to change colors.
	public void fragmentsChanged(int highestFragmentNumber) {
		// Stores the depth on the calling pane, then passes it up to the root, which hands it to
		// every registered listener. A pane's listener is registered only once its view has been
		// created.
		highestNumber = highestFragmentNumber;
		if (isRoot) {
			for (FragmentsChangedListener listener : fragmentsChangedListeners) {
				listener.fragmentsChanged(highestFragmentNumber);
			}
		} else {
			if (rootFragment != null) {
				rootFragment.fragmentsChanged(highestFragmentNumber);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Keeps this object across configuration changes, so the adapter, the selection and the
		// thread survive while only the view is rebuilt.
		this.setRetainInstance(true);
		parentView = inflater.inflate(R.layout.files_fragment, container, false);
		
		// Add a listener to notify when the highest file fragment has changed, in place of the one
		// added for the previous view
		removeListener(fragmentsChangedListener);
		fragmentsChangedListener = new FragmentsChangedListener() {
			@Override
			public void fragmentsChanged(int highestFragmentNumber) {
				// Updates the depth, repaints the background and sets the new highlight gray on
				// the adapter.
				highestNumber = highestFragmentNumber;
				setColor();
				files.setSelectionColor(getSelectionColor());
			}					
		};
		addListener(fragmentsChangedListener);
		
		// Initialize data
		if(files == null) {
			// A pane with no directory set shows external storage.
			if (directory == null) {
				directory = Environment.getExternalStorageDirectory();
			}
			files = new FileListAdapter(parentView.getContext(), directory, getSelectionColor(), directoriesOnly);
		}
		if (color != -1) {
			parentView.setBackgroundColor(color);
		} else {
			setColor();
		}
		
	    fileListView = (ListView) parentView.findViewById(R.id.files);
	    fileListView.setAdapter(files);
	    fileListView.setDivider(null);
	    
	    // A selection made by file before the view existed, such as ProjectActivity calling
	    // select(File) while restoring a project, becomes a row index here.
	    if (selectedFile != null) {
	    	int index = files.indexOf(selectedFile);
	    	if (index != -1) {
	    		isSelected = true;
	    		selection = index;
	    	}
	    }
	    if (isSelected) {
	    	files.setSelected(selection, getSelectionColor());
	    }
		
	    fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int index,
					long id) {
				
				// Selects the row first so the highlight shows. A folder then opens a child pane,
				// and a file opens a viewer without a new tab.
				File file = (File) files.getItem(index);
				select(file, index);
				if (file.isDirectory()) {
					addFilesFragment(file, getActivity());
				} else {
					addViewerFragment(file, false);
				}
			}
		});
	    
	    fileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A long press opens a file in a new tab and only selects a folder. Returning true
				// consumes the press, so the normal click does not also fire.
				File file = (File) files.getItem(position);
				select(file, position);
				if (!file.isDirectory())
					addViewerFragment(file, true);
				return true;
			}
		});
	    
	    return parentView;
	}
	
	private void select(File file, int position) {
		files.setSelected(position, getSelectionColor());
		selection = position;
		selectedFile = file;
		isSelected = true;
	}
	
	public void select(File file) {
		selectedFile = file;
		if (files != null) {
			int index = files.indexOf(selectedFile);
			if (index != -1) {
				isSelected = true;
				selection = index;
				files.setSelected(selection, getSelectionColor());
			}
		}
	}
	
	/**
	 * Needs the adapter, so call it only after onCreateView.
	 */
	public void clearSelection(){
		selectedFile = null;
		isSelected = false;
		files.deselect();
	}
	
	/**
	 * Example: two levels behind gives 200 - 20 = 180. Twenty or more levels behind floors at 0,
	 * which is black.
	 */
	private int getSelectionColor() {
		int levelsBehind = highestNumber - number;
		int colorValue = -levelsBehind * 10 + 200;
		return Math.max(colorValue, 0);
	}
	
	/**
	 * Example: one level behind gives a gray of 220. A negative gap, on a pane deeper than the top
	 * item, is capped at 255. Needs parentView, so call it only after onCreateView.
	 */
	public void setColor() {
		int levelsBehind = highestNumber - number;
		int r = Math.min(-levelsBehind * 10 + 230, 255);
		int g = Math.min(-levelsBehind * 10 + 230, 255);
		int b = Math.min(-levelsBehind * 10 + 230, 255);
		parentView.setBackgroundColor(Color.rgb(r, g, b));
	}
	
	/**
	 * While paused, the thread waits on its own monitor, and onResume and onDestroy notify that
	 * same object to wake it. Otherwise it sleeps about 1000 / fps milliseconds per pass, 1000 ms
	 * with fps at 1, until destroyed is set.
	 */
	private Thread thread = new Thread() {
		private double fps = 1;

		@Override
		public void run() {
			while (!destroyed) {
				if (paused) {
					synchronized (this) {
						try {
							while (paused && !destroyed) {
								this.wait();
							}
						} catch (InterruptedException e) {
						}
					}
				}
				long t1 = System.currentTimeMillis();
				long t2 = System.currentTimeMillis();
				long dTime = t2 - t1;
				try {
					Thread.sleep((long) Math.max((1000 / fps) - dTime, 0));
				} catch (InterruptedException e) {
				}
			}
		}
	};
	
    @Override
    public void onStart() {
        super.onStart();
        // A Thread can be started only once; the isAlive check stops a later onStart from starting
        // it again while it runs.
        if (!thread.isAlive()) {
        	thread.start();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        synchronized (thread) {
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
    	// Setting destroyed and waking the thread ends its loop. Removing the listener stops the
    	// root from calling into this pane after it is gone.
    	destroyed = true;
    	synchronized (thread) {
    		thread.notify();
    	}
    	removeListener(fragmentsChangedListener);
    }
    
	/**
	 * Both query callbacks return false, which leaves the search view's default handling in place.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	public interface FragmentsChangedListener {
		void fragmentsChanged(int highestFragmentNumber);
	}
}
