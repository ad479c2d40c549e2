/*
 * Maps a file extension to a language key: "cpp" and "h" to "cpp", and "java", "xml" and "cs" to
 * themselves. The map is static and filled by every constructor call, so getInstance and directly
 * built instances share it. resolveLanguage returns null for an extension that is not listed, and
 * the lookup is case-sensitive.
 */
package com.seldatec.sourcecodeviewerfree;

import java.util.HashMap;
import java.util.Map;

public class LanguageResolver {
	private static LanguageResolver instance;
	public static LanguageResolver getInstance() {
		if (instance == null)
			instance = new LanguageResolver();
		return instance;
	}
	
	// fileExtension to language
	private static Map<String, String> languages = new HashMap<String, String>();
	
	public LanguageResolver() {
		String[] cppFileTypes = {"cpp", "h"};
		this.addLanguage(cppFileTypes, "cpp");
		this.addLanguage("java", "java");
		this.addLanguage("xml", "xml");
		this.addLanguage("cs", "cs");
	}
	
	private void addLanguage(String[] fileTypes, String language) {
		for (String fileType : fileTypes) {
			languages.put(fileType, language);
		}
	}
	
	private void addLanguage(String fileType, String language) {
		languages.put(fileType, language);
	}
	
	public String resolveLanguage(String fileExtension) {
		return languages.get(fileExtension);
	}
}
