/*
 * Parses a resources XML into the static currentEntries. Each <resources> start creates a fresh
 * ResourceEntries. Each <string> start adds its name attribute as an entry, and its end adds the
 * collected text as the matching value.
 */
package com.cybevex.cgspeedcamdownloader;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ResourcesHandler extends DefaultHandler {

	public static ResourceEntries currentEntries;       
	String currentValue = null;
	Boolean inString = false; 

	@Override 
	public void characters(char[] ch, int start, int length) 
	throws SAXException { 

		if(inString){ 
			// Text can arrive in several calls, so it is appended; startElement resets it for each
			// new element.
			currentValue += new String(ch, start, length); 
		} 
	} 

	@Override 
	public void endElement(String uri, String localName, String name) 
	throws SAXException { 
		inString = false; 
        if (localName.equalsIgnoreCase("string")) {
            currentEntries.addEntryValue(currentValue);
        }
	} 

	@Override 
	public void startElement(String uri, String localName, String name,  
			Attributes atts) throws SAXException { 
		
		inString = true; 
		currentValue = "";
		if (localName.equals("resources")) { 
	           currentEntries = new ResourceEntries();
	    } else if (localName.equals("string")) {
	           String entry = atts.getValue("name");
	           currentEntries.addEntry(entry);
	       }
	} 
}
