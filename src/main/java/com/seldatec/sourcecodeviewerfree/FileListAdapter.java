/*
 * Lists the entries of one folder for a ListView, with folders first and then names compared in
 * lower case, and highlights at most one row. The constructor loads and sorts the entries through
 * createFiles, and the constructor is the only caller shown. getView fills recycled rows through a
 * ViewHolder. The selection methods only change the selected index, the flag or the gray level,
 * then call notifyDataSetChanged so the visible rows are drawn again.
 */
package com.seldatec.sourcecodeviewerfree;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class FileListAdapter extends BaseAdapter {

	protected List<File> files;
	protected File directory; 
	protected String path;
	
	private boolean isSelected = false;
	private View currentSelectedView;
	private int selected;
	private LayoutInflater inflater;
	/**
	 * Gray level used for red, green and blue alike when a row is highlighted.
	 */
	private int selectionColor = 0;
	
	private boolean directoriesOnly = false;
	
	public FileListAdapter(Context context, File directory, int selectionColor, boolean directoriesOnly) {
		this.selectionColor = selectionColor;
		this.directoriesOnly = directoriesOnly;
		this.directory = directory;
		createFiles();
		inflater = (LayoutInflater)context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * The index is not checked against the list; an index outside it matches no position in
	 * getView, so no row is highlighted.
	 */
	public void setSelected(int position, int selectionColor) {
		isSelected = true;
		selected = position;
		notifyDataSetChanged();
	}
	
	/**
	 * indexOf uses File.equals, which compares paths. A file that is not in the list leaves the
	 * current selection unchanged.
	 */
	public void setSelected(File file, int selectionColor) {
		int index = files.indexOf(file);
		if (index == -1)
			return;
		setSelected(index, selectionColor);
	}
	
	public void deselect() {
		isSelected = false;
		notifyDataSetChanged();
	}
	
	public int indexOf(File file){
		return files.indexOf(file);
	}
	
	public void setSelectionColor(int selectionColor){
		this.selectionColor = selectionColor;
		notifyDataSetChanged();
	}
	
	protected void createFiles() {
		 File[] fileArray = directory.listFiles();
		 files = new LinkedList<File>();
		 // A folder that can't be read, or storage that isn't there, lists nothing.
		 for (File f : fileArray != null ? fileArray : new File[0]) {
			 if (!directoriesOnly || f.isDirectory()) {
				 files.add(f);
			 }
		 }
		 
		// Sort files
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				// Example: the folder "src" and the file "a.txt" are of different kinds, so "src"
				// comes first. "Beta" and "alpha" are of the same kind, so "alpha" sorts before
				// "Beta".
				boolean sameKind = lhs.isDirectory() == rhs.isDirectory();
				if (!sameKind) {
					// A folder is more important
					return lhs.isDirectory() ? -1 : rhs.isDirectory() ? 1 : 0;
				} else {
					String left = lhs.getName();
					String right = rhs.getName();
					String leftLow = left.toLowerCase();
					String rightLow = right.toLowerCase();
					return leftLow.compareTo(rightLow);
				}
			}
		});
	}
	
	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0; the click listeners in FilesFragment work from the position
		// instead.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		try {
			ViewHolder holder;
			if (convertView == null) {
				vi = inflater.inflate(R.layout.file_list_item, null);
				holder = new ViewHolder();
				holder.filename = (TextView) vi.findViewById(R.id.filenameView);
				holder.icon = (ImageView) vi.findViewById(R.id.icon);
				vi.setTag(holder);
			} else {
				holder = (ViewHolder) vi.getTag();
			}

			// Recycled rows keep the background they had last, so every row is set explicitly to
			// highlighted or transparent.
			if (position == selected && isSelected)
				highlightCurrentRow(vi);
			else
				unhighlightCurrentRow(vi);

			File f = files.get(position);
			
			if (f.isDirectory()) {
				holder.icon.setVisibility(View.VISIBLE);
			} else {
				holder.icon.setVisibility(View.INVISIBLE);
			}
			holder.filename.setText(f.getName());
			return vi;
		} catch (Exception e) {
			return vi;
		}
    }

    private void unhighlightCurrentRow(View rowView){
    	 rowView.setBackgroundColor(Color.TRANSPARENT);
    }
    
    private void highlightCurrentRow(View rowView) {
    	// Example: a selectionColor of 200 gives rgb(200, 200, 200), a light gray.
    	rowView.setBackgroundColor(Color.rgb(selectionColor, selectionColor, selectionColor));
    }

    private static class ViewHolder {
    	protected TextView filename;
    	protected ImageView icon;
    }
}
