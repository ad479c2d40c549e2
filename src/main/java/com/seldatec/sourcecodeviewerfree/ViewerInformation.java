/*
 * Carries one viewer's file path, zoom percent and scroll offsets, and builds a File from that
 * path when asked.
 */
package com.seldatec.sourcecodeviewerfree;

import java.io.File;

public class ViewerInformation {
	public String path;
	public float zoom;
	public int scrollX;
	public int scrollY;
	public int position;
	
	public boolean fileExists() {
		File f = new File(path);
		return f.exists();
	}
	
	public File getFile() {
		return new File(path);
	}
}
