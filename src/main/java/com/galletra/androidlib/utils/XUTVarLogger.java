package com.galletra.androidlib.utils;

import android.database.Cursor;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Dieses Utility dient zur Vereinfachung der Ausgabe von Objekt-Debug bzw.
 * Logging Ausgaben, auch für Null-Objekte, Arrays, Collections, Maps und Cursor.
 */
public class XUTVarLogger {
	
	/**
	 * When false, only ERROR and ASSERT output is still written.
	 */
	public static boolean SHOW_LOGS 		= true;
	public static final String TAG 		= XUTVarLogger.class.getSimpleName();
	
	
	/**
	 * Schreibt den Inhalt eines Objektes mit Log-Level INFO ins Logcat.
	 * 
	 * @param object
	 *            ist die auszugebende Objekt-Instanz
	 */
	public static void dumpToLogCat(Object object) {
		dumpToLogCat(TAG, object);
	}
	/**
	 * Schreibt den Inhalt eines Objektes mit Log-Level INFO ins Logcat.
	 * 
	 * @param tag TAG/Zeichenkette zum Filtern der Ausgabe
	 * @param object
	 *            ist die auszugebende Objekt-Instanz
	 */
	public static void dumpToLogCat( String tag, Object object) {
		// The object becomes a String here; the overload below calls dumpToString again, which
		// returns a String unchanged through toString.
		dumpToLogCat(Log.INFO, tag, dumpToString(object));
	}
	/**
	 * Schreibt den Inhalt eines Objektes ins Logcat.
	 * 
	 * @param logLevel Log-Level, aus android.util.Log, es werden jedoch nur diese unterstützt:
	 *  			<ul>
	 *  			<li>ERROR</li>
	 *  			<li>DEBUG</li>
	 *  			<li>VERBOSE</li>
	 *  			<li>WARN</li>
	 *  			<li>INFO</li>
	 *  			<li>ASSERT (wird als WARN ausgegeben)</li>
	 *  			</ul>
	 * @param tag TAG/Zeichenkette zum Steuern (Filtern der Ausgabe - ist in DDMS wählbar)
	 * @param object ist die auszugebende Objekt-Instanz
	 */
	public static void dumpToLogCat(final int logLevel, String tag,  Object object){
		if (SHOW_LOGS ||(logLevel==Log.ERROR || logLevel==Log.ASSERT)){
			switch (logLevel) {
			case Log.VERBOSE:
				Log.v(tag,XUTVarLogger.dumpToString(object));
				break;
			case Log.DEBUG:
				Log.d(tag,XUTVarLogger.dumpToString(object));
				break;
			case Log.ERROR:
				Log.e(tag,XUTVarLogger.dumpToString(object));
				break;
			case Log.WARN:
				Log.w(tag,XUTVarLogger.dumpToString(object));
				break;
			case Log.INFO:
				Log.i(tag,XUTVarLogger.dumpToString(object));
				break;
			case Log.ASSERT:
				Log.w(tag,XUTVarLogger.dumpToString(object));
				break;
			// Any other level value is dropped without output.
			default:
				break;
			}
		}
	}
	/**
	 * Liefert den Inhalt eines Objektes als String.
	 * 
	 * @param object
	 *            ist die auszugebende Objekt-Instanz
	 */
	public static String dumpToString(Object object) {
		return dumpToString(TAG, object);
	}

	/**
	 * Checks run in the order null, array, Set, List, Map, Cursor, then toString; an object
	 * matching several types takes the first branch.
	 */
	@SuppressWarnings("unchecked")
	public static String dumpToString(String logcatTag, Object object) {
		if(object == null) {
			return ("NULL object for dumpToLogCat");	
		} else if (object.getClass().toString().startsWith("class [")) { 
			// es ist ein Array
			StringBuffer sb = new StringBuffer();
			// Elements are read one by one, so a primitive array such as int[] works as well.
			Object[] arr = new Object[Array.getLength(object)];
			for (int idx=0;idx<arr.length;idx++) {
				arr[idx] = Array.get(object, idx);
			}
			for (int idx=0;idx<arr.length;idx++) { 
				// Null elements print as "NULL" and no separator follows the last one, e.g. {"a",
				// null} gives "a, NULL".
				if (arr[idx] == null) {
					sb.append("NULL");
				} else {
					sb.append(arr[idx].toString());
				}
				if (idx < arr.length-1) {
					sb.append(", ");
				}
			}
			return (sb.toString());
		} else if (Set.class.isInstance(object)) { // es ist ein Set
			StringBuffer sb = new StringBuffer();
			sb.append("Set: ");
			Set<Object> s = (Set<Object>)object;
			int i=0;
			Iterator<Object> it = s.iterator();
			while (it.hasNext()) {
				sb.append(it.next());
				i++;
				// Comparing the count with size avoids a trailing separator: a set of 1 and 2
				// gives "Set: 1, 2" in iteration order.
				if (i<s.size()) {
					sb.append(", ");
				}
			}
			return (sb.toString());
		} else if (List.class.isInstance(object)) { // es ist eine Liste
			StringBuffer sb = new StringBuffer();
			sb.append("List: ");
			List<Object> l = (List<Object>)object;
			int i=0;
			Iterator<Object> it = l.iterator();
			while (it.hasNext()) {
				sb.append(it.next());
				i++;
				if (i<l.size()) {
					sb.append(", ");
				}
			}
			return (sb.toString());
		} else if (Map.class.isInstance(object)) { // es ist eine Map
			StringBuffer sb = new StringBuffer();
			sb.append("Map: ");
			Map<Object, Object> m = (Map<Object, Object>)object;
			int i=0;
			Iterator<Object> it = m.keySet().iterator();
			while (it.hasNext()) {
				Object key = it.next();
				
				// Null keys or values print as "null" here, unlike the "NULL" of array elements.
				sb.append(key + "=>" + m.get(key));
				
				i++;
				if (i<m.size()) {
					sb.append(", ");
				}
			}
			return (sb.toString());
		
		} else if (Cursor.class.isInstance(object)) { // es ist ein cursor
			StringBuffer sb = new StringBuffer();
			Cursor c = (Cursor)object;
			if (c.getCount()!=0) {
				sb.append("Cursor: ");
				// The caller's position is saved so it can be restored after all rows have been
				// walked.
				int curPos = c.getPosition();
				c.moveToFirst(); // wieder zurück zum ersten Element
				while (true) { // alle Zeilen
					String[] cols = c.getColumnNames();
					int i=0;
					for (String col : cols) {
						// An index of -1 is only logged; the column is then skipped, though its
						// separator is still appended.
						int idx = c.getColumnIndex(col);
						if (idx==-1) { // Spalte gibt es nicht
							Log.w(logcatTag, "NOTE: col " + col + " does not exist, though stored...");
						} else {
							sb.append(col + "=>" + c.getString(idx));
						}
						i++;
						if (i<cols.length) {
							sb.append(", ");
						}
					}
					// Rows are separated by "; " and columns by ", ": two rows with columns a and
					// b give "Cursor: a=>1, b=>2; a=>3, b=>4".
					if (!c.isLast()) {
						sb.append("; ");
					}
					// The loop ends once moveToNext fails after the last row.
					if (!c.moveToNext()) {
						break;
					}
				}
				c.moveToPosition(curPos); // zurück zur ursprünglichen Position
			} else {
				sb.append("Empty cursor");
			}
			return (sb.toString());
		} else {
			return (object.toString());
		}

	}
	
	
	/**
	 * Gibt den Stacktrace als String zurück
	 * 
	 * @param e Exception, der geloggt werden soll.
	 * @return Der Stacktrace als String
	 */
	public static String stackTraceToString(Throwable e) {
		// The trace is printed into an in-memory writer to capture its text; a null e throws
		// NullPointerException.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, true);
		e.printStackTrace(pw);
		pw.flush();
		sw.flush();
		return sw.toString();
	}
	

}
