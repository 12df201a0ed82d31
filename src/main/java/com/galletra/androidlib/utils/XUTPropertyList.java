package com.galletra.androidlib.utils;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Backed by a Hashtable, so each call is synchronized and a null name or value throws
 * NullPointerException.
 */
public class XUTPropertyList {

	private Hashtable<String, Object> mProperties = null;

	public XUTPropertyList() {
		mProperties = new Hashtable<String, Object>();
	}

	/**
	 * Fügt eine Property hinzu bzw. überschreibt diese
	 * 
	 * @param propertyName
	 * @param propertyValue
	 */
	public void addProperty(String propertyName, Object propertyValue) {
		// An existing value under the same name is replaced.
		this.mProperties.put(propertyName, propertyValue);
	}

	/**
	 * Kopiert alle Properties in eine andere Propertylist
	 * 
	 * @param toList
	 */
	public void copyAllTo(XUTPropertyList toList) {
		// Same-named entries in toList are overwritten and its other entries are kept; the value
		// references are passed over as they are.
		Enumeration<String> enumeration = mProperties.keys();
		while (enumeration.hasMoreElements()) {
			String key = enumeration.nextElement();
			toList.addProperty(key, mProperties.get(key));
		}
	}

	/**
	 * Ruft die hinterlegte Property ab
	 * 
	 * @param propertyName
	 *            ist der Name der Property
	 * @return object
	 */
	public Object getProperty(String propertyName) {
		// Returns null when no property has that name.
		return this.mProperties.get(propertyName);
	}

	/**
	 * Löscht die Property
	 * 
	 * @param propertyName
	 */
	public void removeProperty(String propertyName) {
		this.mProperties.remove(propertyName);
	}

	/**
	 * Speichern in eine Datei ist nicht umgesetzt; die Methode tut nichts.
	 * 
	 * @param filename
	 */
	public void saveToFile(String filename) {
	}
}
