/*
 * Declares a single callback through which a parent fragment hands over a child fragment to be
 * added.
 */
package com.mivarix.paneslayout;

import android.support.v4.app.Fragment;

public interface FragmentLauncher {
	void addFragment(Fragment parent, Fragment child);
}
