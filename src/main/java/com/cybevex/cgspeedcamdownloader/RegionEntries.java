package com.cybevex.cgspeedcamdownloader;

/**
 * Entries and entry values of a list file, in the form ListPreference takes them.
 */
public class RegionEntries extends FilterEntries {
}
