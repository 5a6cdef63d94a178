/*
 * Keeps a key-to-text lookup table as one shared instance that is created on first use and backed
 * by an XML file on external storage. Init checks the storage state and reads the stored table
 * version from DatabaseManager. When no version is stored and storage is writable, Init flags that
 * the table must be fetched; otherwise it loads the XML file into the map. SetStringTable takes a
 * server response, refills the map and rewrites the file, and starts a thread that persists the
 * new version only when writing finished without an exception. GetString looks keys up in the map
 * and falls back to the key itself.
 */
package com.evdarix.tq.consts;

import android.os.Environment;
import android.util.Xml;

import com.evdarix.tq.DatabaseManager;
import com.evdarix.tq.protocol.GetStringTableResponse;
import com.evdarix.tq.protocol.StringTableValue;
import com.evdarix.tq.utils.ExceptionUtil;
import com.evdarix.tq.utils.FlurryUtil;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class StringTable {
	private static String TAG = StringTable.class.getSimpleName();
	/**
	 * SetStringTable writes this same file and readFromXMLFile reads it, so both must keep the
	 * same path.
	 */
	private final String STRING_TABLE_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/Android/data/TheQuest/resources/string_table.xml";

	private static StringTable m_instance = null;
	private boolean m_externalStorageAvailable = false;
	private boolean m_externalStorageWriteable = false;
	private HashMap<String, String> m_stringsMap = new HashMap<String, String>();
	/**
	 * Init sets this when no version is stored and storage is writable, and SetStringTable clears
	 * it; callers read it through IsGetStringTableRequired to decide whether to request the table.
	 */
	private boolean m_getStringTableFileRequired;
	/**
	 * Zero means no table is known; Init fills this from the database and SetStringTable fills it
	 * from the response.
	 */
	private int m_version = 0;

	/**
	 * Throws when an instance already exists, so after GetInstance no second object can be built
	 * until FreeInstance clears the field.
	 */
	protected StringTable() {
		if (m_instance != null) {
			throw new IllegalStateException("Already instantiated");
		}
	}

	/**
	 * Creates the instance on the first call and then keeps returning that same object.
	 */
	public static StringTable GetInstance() {
		if (m_instance == null) {
			m_instance = new StringTable();
		}
		return m_instance;
	}

	/**
	 * The next GetInstance builds a fresh object with an empty map and version 0.
	 */
	public static void FreeInstance() {
		m_instance = null;
	}

	public int GetVersion() {
		return m_version;
	}

	public void SetGetStringTableRequied(boolean required) {
		m_getStringTableFileRequired = required;
	}

	public boolean IsGetStringTableRequired() {
		return m_getStringTableFileRequired;
	}

	/**
	 * Returns true only when the XML file was found and parsed; it returns false when storage is
	 * missing, when no version is stored, when the file is absent, or when parsing fails.
	 */
	public boolean Init() {
		checkExternalStorageStage();

		if (m_externalStorageAvailable) {
			DatabaseManager dbMan = DatabaseManager.GetInstance();

			String version = dbMan.Select("string_table_version");
			// A missing or empty value leaves the version at 0, and a non-numeric value makes
			// Integer.parseInt throw NumberFormatException out of Init.
			if (version != null && !"".equals(version)) {
				m_version = Integer.parseInt(version);
			}
			if (m_version == 0) {
				// On read-only storage the flag stays false, because the fetched table could not
				// be saved there.
				if (m_externalStorageWriteable) {
					m_getStringTableFileRequired = true;
				}
			} else {
				File stringTable = new File(STRING_TABLE_FILE_PATH);
				if (stringTable != null) {
					if (stringTable.exists()) {
						return readFromXMLFile(stringTable);
					}
				}
			}
		}
		return false;
	}

	/**
	 * The map is cleared before it is refilled, so no keys from the old table survive; an empty
	 * value list leaves the map empty but still persists the new version.
	 */
	public void SetStringTable(GetStringTableResponse stringTableResponse) {
		m_stringsMap.clear();
		m_getStringTableFileRequired = false;
		m_version = stringTableResponse.getVersion();

		// The database write for the version runs on this thread, off the caller's thread, and the
		// thread is started only after the file has been written.
		Thread th = new Thread(new Runnable() {
			
			@Override
			public void run() {
				DatabaseManager dbManager = DatabaseManager.GetInstance();
				dbManager.Replace("string_table_version", String.valueOf(m_version));				
			}
		});
		// This starts true so that a response with no values still stores its version.
		boolean tableWritten = true;
		

		Vector<StringTableValue> pairs = stringTableResponse.getValues();
		int size = pairs.size();
		if (size > 0) {
			XmlSerializer serializer = Xml.newSerializer();
			
			File stringTable = new File(STRING_TABLE_FILE_PATH);
			FileWriter writer = null;
			try {
				// Creates the resources directory on the first write; if that fails, the
				// FileWriter on the next line raises IOException.
				stringTable.getParentFile().mkdirs();
				writer = new FileWriter(stringTable);
				serializer.setOutput(writer);
				serializer.startDocument("UTF-8", true);
				serializer.startTag("", "Strings");
				// The newline text nodes put each S element on its own line in the file.
				serializer.text("\n");

				for (int i = 0; i < size; i++) {
					StringTableValue stringTableValue = pairs.get(i);
					String key = stringTableValue.getStr();
					String value = stringTableValue.getValue();

					// The map is filled in the same loop that writes the file, so an exception
					// partway through leaves the entries added so far in memory while the version
					// is not persisted.
					m_stringsMap.put(key, value);
					serializer.startTag("", "S");
					serializer.attribute("", "key", key);
					serializer.attribute("", "value", value);
					
					serializer.endTag("", "S");
					serializer.text("\n");
				}

				serializer.endTag("", "Strings");
				serializer.endDocument();
			} catch (IllegalArgumentException e) {
				tableWritten = false;
				e.printStackTrace();
			} catch (IllegalStateException e) {
				tableWritten = false;
				e.printStackTrace();
			} catch (IOException e) {
				tableWritten = false;
				e.printStackTrace();
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
						// A failed close also counts as a failed write, because buffered output
						// may not have reached the file.
						tableWritten = false;
						e.printStackTrace();
					}
				}
			}
		}
		if (tableWritten) {
			th.start();
		}
	}

	/**
	 * A key with no entry comes back unchanged, so untranslated text shows the raw key.
	 */
	public String GetString(String key) {
		String value = m_stringsMap.get(key);
		if (value == null) {
			value = key;
		}
		return value;
	}

	/**
	 * The no-argument toUpperCase uses the default locale's casing rules.
	 */
	public static String GetLocaleString(String localeString) {
		return localeString.toUpperCase();
	}

	/**
	 * Puts the key and value attributes of each S element into the map, adding to existing
	 * entries; when a key repeats, the later element overwrites the earlier one.
	 */
	private boolean readFromXMLFile(File stringTable) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		FileReader reader = null;
		try {
			reader = new FileReader(stringTable);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource(reader);
			Document doc = db.parse(is);
			String keyAttrName = "key";
			String valueAttrName = "value";
			NodeList items = doc.getElementsByTagName("S");
			int size = items.getLength();
			for (int i = 0; i < size; i++) {
				Element elm = (Element) items.item(i);
				m_stringsMap.put(elm.getAttribute(keyAttrName), elm.getAttribute(valueAttrName));
			}
			return true;
		} catch (ParserConfigurationException e) {
			FlurryUtil.OnError("Error.", "readFromXMLFile(File file) " + ExceptionUtil.GetStackTraceString(e), TAG);
		} catch (SAXException e) {
			FlurryUtil.OnError("Error.", "readFromXMLFile(File file) " + ExceptionUtil.GetStackTraceString(e), TAG);
		} catch (IOException e) {
			FlurryUtil.OnError("Error.", "readFromXMLFile(File file) " + ExceptionUtil.GetStackTraceString(e), TAG);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}

		return false;
	}

	/**
	 * Mounted storage sets both flags, read-only storage sets only the available flag, and any
	 * other state clears both.
	 */
	private void checkExternalStorageStage() {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			m_externalStorageWriteable = true;
			m_externalStorageAvailable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			m_externalStorageAvailable = true;
			m_externalStorageWriteable = false;
		} else {
			m_externalStorageWriteable = false;
			m_externalStorageAvailable = false;
		}
	}
}
