package com.mivarix.paneslayout;

/**
 * Sizes the panes of a PanesActivity.
 */
public class PanesSizer {

	public interface PaneSizer {
		/** A focused pane is kept in view. */
		boolean getFocused(Object fragment);

		/** The width of pane number index, of the given type, in a row of the given size. */
		int getWidth(int index, int type, int parentWidth, int parentHeight);

		int getType(Object fragment);
	}
}
