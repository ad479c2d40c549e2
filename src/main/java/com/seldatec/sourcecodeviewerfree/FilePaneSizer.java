/*
 * Tells the panes layout how wide each pane is and which pane takes focus, sorting fragments into
 * a file-list type and a viewer type. getType maps a fragment to one of these types. getWidth then
 * picks a fraction of the parent width from the screen size class, the orientation, the type and
 * the pane index. A viewer fragment is the focused pane.
 */
package com.seldatec.sourcecodeviewerfree;

import android.app.Activity;
import android.content.res.Configuration;

import com.mivarix.paneslayout.PanesSizer;

class FilePaneSizer implements PanesSizer.PaneSizer {
	private static final int FILE_PANE_TYPE = 0;
	private static final int VIEWER_PANE_TYPE = 1;
	private static final int UNKNOWN_PANE_TYPE = -1;
	
	private Activity activity;
	
	public FilePaneSizer(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean getFocused(Object fragment) {
		return fragment instanceof ViewerFragment;
	}
	
	@Override
	public int getWidth(int i, int type, int parentWidth, int parentHeight) {
		int width;
		// Masking screenLayout leaves only the size class, so only large and xlarge screens get
		// the split widths below.
		int screensize = activity.getResources().getConfiguration().screenLayout
		        & Configuration.SCREENLAYOUT_SIZE_MASK;
		if (screensize == Configuration.SCREENLAYOUT_SIZE_LARGE
				|| screensize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			// Landscape on a large screen: each file pane takes a quarter and a viewer 80%.
			// Example: a parent 1280 wide gives 320 and 1024.
			if (parentWidth > parentHeight) {
				if (type == FILE_PANE_TYPE && i == 0) {
					width = (int) (parentWidth * 0.25);
				} else if (type == FILE_PANE_TYPE) {
					width = (int) (parentWidth * 0.25);
				} else if (type == VIEWER_PANE_TYPE) {
					width = (int) (parentWidth * 0.8);
				} else {
					// A fragment that getType maps to UNKNOWN_PANE_TYPE ends up here.
					throw new IllegalStateException("Pane has unknown type");
				}
			} else {
				// Portrait on a large screen: the first file pane takes 40%, later file panes 60%
				// and a viewer the full width.
				if (type == FILE_PANE_TYPE && i == 0) {
					width = (int) (parentWidth * 0.4);
				} else if (type == FILE_PANE_TYPE) {
					width = (int) (parentWidth * 0.6);
				} else if (type == VIEWER_PANE_TYPE) {
					width = parentWidth;
				} else {
					throw new IllegalStateException("Pane has unknown type");
				}
			}
		} else {
			// Smaller screens give file panes 80% and a viewer the full width in both
			// orientations.
			if (parentWidth > parentHeight) {
				if (type == FILE_PANE_TYPE && i == 0) {
					width = (int) (parentWidth * 0.8);
				} else if (type == FILE_PANE_TYPE) {
					width = (int) (parentWidth * 0.8);
				} else if (type == VIEWER_PANE_TYPE) {
					width = parentWidth;
				} else {
					throw new IllegalStateException("Pane has unknown type");
				}
			} else {
				if (type == FILE_PANE_TYPE && i == 0) {
					width = (int) (parentWidth * 0.8);
				} else if (type == FILE_PANE_TYPE) {
					width = (int) (parentWidth * 0.8);
				} else if (type == VIEWER_PANE_TYPE) {
					width = parentWidth;
				} else {
					throw new IllegalStateException("Pane has unknown type");
				}
			}
		}
		return width;
	}

	@Override
	public int getType(Object fragment) {
		if (fragment instanceof FilesFragment) {
			return FILE_PANE_TYPE;
		} else if (fragment instanceof ViewerFragment) {
			return VIEWER_PANE_TYPE;
		}
		
		return UNKNOWN_PANE_TYPE;
	}
}
