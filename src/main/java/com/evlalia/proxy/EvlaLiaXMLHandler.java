package com.evlalia.proxy;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler implementation for processing EvlaLia component manifest.
 *
 * To parse a manifest:<br/>
 * <code>saxParserFactory.newSAXParser().parse(anInputStream, new EvlaLiaXMLHandler());</code>
 * <br/><br/>
 *
 * After parsing is complete, result can be obtained from {@link #getMap()}
 */
class EvlaLiaXMLHandler extends DefaultHandler {
	private static String PROPVAL = "SCI:PROPVAL";
	private static String MPROPVAL= "SCI:MPROPVAL";
	private static String VALUE   = "SCI:VALUE";
	String propName = null;
	/**
	 * Text is collected only while saveChars is set and is cleared at every start tag. A value is
	 * therefore the text after the last opening tag within it. characters may arrive in several
	 * calls, hence append.
	 */
	StringBuilder nextValue = new StringBuilder();
	boolean saveChars = false;
	/**
	 * Values are either a String from PROPVAL or an unmodifiable Set of Strings from MPROPVAL,
	 * keyed by lowercased name. A repeated name replaces the earlier entry.
	 */
	HashMap attributes = new HashMap();
	HashSet<String> mPropVals = null;
	
	/**
	 * Get the map for the EvlaLia Properties
	 * @return map
	 */
	Map getMap() {
		return Collections.unmodifiableMap(attributes);
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes)
		throws SAXException {
		nextValue.setLength(0);
		saveChars = false;
		if (qName.equalsIgnoreCase(PROPVAL)) {
			propName = attributes.getValue("name").toLowerCase(); // force lowercase
			saveChars = true;
		}
		else if (qName.equalsIgnoreCase(VALUE))
			saveChars = true;
		else if (qName.equalsIgnoreCase(MPROPVAL)) {
			propName = attributes.getValue("name").toLowerCase(); // force lowercase
			mPropVals= new HashSet<String>();
		}
	}

	/**
	 * Finishes an element and stores the collected value(s)
	 *
	 * @param uri       (ignored)
	 * @param localName (ignored)
	 * @param qName     qualified name of the element
	 */
	public void endElement(String uri, String localName, String qName)
		throws SAXException {
		saveChars = false;
		if (qName.equalsIgnoreCase(PROPVAL)) {
			attributes.put (propName, nextValue.toString());
			propName = null;
		}
		else if (qName.equalsIgnoreCase(VALUE)) {
			// Equal strings share one instance, and duplicates within one MPROPVAL collapse in the
			// set.
			mPropVals.add(nextValue.toString().intern());
		}
		else if (qName.equalsIgnoreCase(MPROPVAL)) {
			if (null != mPropVals) {
				this.attributes.put(propName, Collections.unmodifiableSet(mPropVals));
				mPropVals = null;
			}
			propName = null;
		}
	}

	public void characters(char[] ch, int start, int length)
		throws SAXException {
		if (saveChars)
			nextValue.append(ch, start, length);
    }
 
}
