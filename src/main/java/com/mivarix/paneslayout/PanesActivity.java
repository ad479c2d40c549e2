package com.mivarix.paneslayout;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows its fragments as panes side by side in one row that scrolls sideways. Pane i lives in a
 * container with the id i + 1, so that the fragment manager puts the panes back after the activity
 * is recreated. The widths come from the PaneSizer each time the row is measured.
 */
public class PanesActivity extends SherlockFragmentActivity implements FragmentLauncher {

	private static final String PANE_COUNT = "paneCount";

	private final List<Fragment> panes = new ArrayList<Fragment>();
	private PanesSizer.PaneSizer sizer;
	private LinearLayout row;
	private boolean scrollPending = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HorizontalScrollView scroller = new HorizontalScrollView(this) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				sizePanes(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}

			@Override
			protected void onLayout(boolean changed, int l, int t, int r, int b) {
				super.onLayout(changed, l, t, r, b);
				if (changed || scrollPending) {
					scrollToTopPane(this);
				}
			}
		};
		row = new LinearLayout(this);
		scroller.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(scroller);

		if (savedInstanceState != null) {
			int count = savedInstanceState.getInt(PANE_COUNT);
			for (int i = 0; i < count; i++) {
				addContainer(i);
				panes.add(getSupportFragmentManager().findFragmentById(i + 1));
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(PANE_COUNT, panes.size());
	}

	public void setPaneSizer(PanesSizer.PaneSizer sizer) {
		this.sizer = sizer;
	}

	/**
	 * The fragment becomes the first and only pane.
	 */
	public void setMenuFragment(Fragment fragment) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		removePanesFrom(0, transaction);
		addPane(fragment, transaction);
		transaction.commit();
	}

	/**
	 * The panes after parent go and child is appended; a parent that is no pane just appends.
	 */
	@Override
	public void addFragment(Fragment parent, Fragment child) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		int index = panes.indexOf(parent);
		if (index != -1) {
			removePanesFrom(index + 1, transaction);
		}
		addPane(child, transaction);
		transaction.commit();
	}

	public Fragment getTopFragment() {
		return panes.isEmpty() ? null : panes.get(panes.size() - 1);
	}

	private void removePanesFrom(int index, FragmentTransaction transaction) {
		while (panes.size() > index) {
			int last = panes.size() - 1;
			transaction.remove(panes.remove(last));
			row.removeViewAt(last);
		}
	}

	private void addPane(Fragment fragment, FragmentTransaction transaction) {
		int index = panes.size();
		addContainer(index);
		transaction.add(index + 1, fragment);
		panes.add(fragment);
		scrollPending = true;
	}

	private void addContainer(int index) {
		FrameLayout container = new FrameLayout(this);
		container.setId(index + 1);
		row.addView(container, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private void sizePanes(int width, int height) {
		for (int i = 0; i < panes.size(); i++) {
			int type = sizer.getType(panes.get(i));
			row.getChildAt(i).getLayoutParams().width = sizer.getWidth(i, type, width, height);
		}
	}

	/**
	 * Shows the last focused pane, else the last pane: its right edge at the row's right edge, or
	 * its left edge at the row's left edge when it is wider than the row.
	 */
	private void scrollToTopPane(HorizontalScrollView scroller) {
		scrollPending = false;
		int target = panes.size() - 1;
		for (int i = 0; i < panes.size(); i++) {
			if (sizer.getFocused(panes.get(i))) {
				target = i;
			}
		}
		if (target < 0) {
			return;
		}
		View pane = row.getChildAt(target);
		scroller.scrollTo(Math.min(pane.getLeft(), pane.getRight() - scroller.getWidth()), 0);
	}
}
