package com.cybevex.cgspeedcamdownloader;

import java.util.ArrayList;

/**
 * Holds the names and values of the string resources read from a list file.
 */
public class ResourceEntries {
	
	/** The entry names. */
	private ArrayList<String> entries; 
	
	/** The entry values. */
	private ArrayList<String> entryValues; 
	
	/**
	 * Creates empty entry lists.
	 */
	public ResourceEntries(){ 
		entries = new ArrayList<String>(); 
		entryValues = new ArrayList<String>(); 
	}
	
	/**
	 * Gets the entries.
	 * 
	 * @return the entries
	 */
	public ArrayList<String> getEntries(){ 
		return entries; 
	}
	
	/**
	 * Gets the entry values.
	 * 
	 * @return the entry values
	 */
	public ArrayList<String> getEntryValues(){ 
		return entryValues; 
	}
	
	/**
	 * Adds the entry.
	 * 
	 * @param entry the entry
	 */
	public void addEntry(String entry){ 
		entries.add(entry); 
	}
	
	/**
	 * Adds the entry value.
	 * 
	 * @param entryValue the entry value
	 */
	public void addEntryValue(String entryValue){ 
		entryValues.add(entryValue); 
	}
}
