package com.cybevex.cgspeedcamdownloader;

import java.util.ArrayList;

/**
 * Entries and entry values of a list file, in the form ListPreference takes them.
 */
public class FilterEntries {

	private CharSequence[] entries = new CharSequence[0];

	private CharSequence[] entryValues = new CharSequence[0];

	public CharSequence[] getEntries() {
		return entries;
	}

	public CharSequence[] getEntryValues() {
		return entryValues;
	}

	public void setEntries(ArrayList<String> entries) {
		this.entries = entries.toArray(new CharSequence[0]);
	}

	public void setEntryValues(ArrayList<String> entryValues) {
		this.entryValues = entryValues.toArray(new CharSequence[0]);
	}
}
