/*
 * Keeps typed preferences in an in-memory map and persists them as an XML file in the package's
 * shared_prefs directory. Values come in through the typed put methods or from loading. Getters
 * return a stored value only when it was stored with the matching type. Nothing is written until
 * commit, which writes a ".dat" temporary file and then renames it over the main file. The
 * constructor reads that temporary file when the main file is missing or empty.
 */
package ru.ralvivio.tourmap;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Typed get and put operations on one map, with commit as the only write to disk.
 */
class PreferenceStore
{
    private String prefsDirectory;
    private String fileName;
    /**
     * Keyed by preference name. Each key holds one value, and a later put of any type replaces it.
     */
    private HashMap<String, StoredValue> entries = new HashMap<String, StoredValue>();

    private enum ValueType
    {
        String,
        Integer,
        Long,
        Float,
        Boolean
    }

    /**
     * Only the field that matches type is meaningful. Integer, Long and Boolean values share
     * number, where a Boolean is stored as 0 or 1.
     */
    private class StoredValue
    {
        public long number;
        public String text;
        public float decimal;
        public ValueType type;
    }

    public PreferenceStore(Context context)
    {
        // The directory is built from the package name, for example
        // "data/data/<package>/shared_prefs/".
        prefsDirectory = "data/data/" + context.getPackageName() + "/shared_prefs/";
        fileName = context.getPackageName() + "_preferences.xml";
        if (loadFile(prefsDirectory, fileName))
            return;
        // Falls back to the temporary file that commit writes before renaming it, in case the main
        // file could not be read.
        loadFile(prefsDirectory, fileName + ".dat");
    }

    /**
     * Only '&' and '<' are replaced, and '&' goes first so the '&' in "&lt;" is not escaped again.
     * For example, "a<b&c" becomes "a&lt;b&amp;c".
     */
    public static String escapeXml(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;");
    }

    /**
     * Returns false for a missing or empty file or a parse error. Entries read before an error
     * stay in the map, and loading adds to existing entries without clearing them.
     */
    private boolean loadFile(String directory, String fileName)
    {
        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Local names of elements and attributes are filled only by a namespace-aware parser.
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            DefaultHandler handler = new DefaultHandler() {

                // Attributes of the element being read. String elements keep their value as text,
                // while the other types keep it in a value attribute.
                private String name = "";
                private String value = "";

                @Override
                public void startElement (String uri, String localName,
                        String qName, Attributes attributes) {
                    // Each element starts with empty fields, so values do not carry over from the
                    // previous element.
                    name = "";
                    value = "";
                    for (int i = 0, len = attributes.getLength(); i < len; i++)
                    {
                        if (attributes.getLocalName(i).equals("name"))
                            name = attributes.getValue(i);
                        if (attributes.getLocalName(i).equals("value"))
                            value = attributes.getValue(i);
                    }
                }

                // The parser may deliver text in several pieces, so each piece is appended to
                // value.
                public void characters(char ch[], int start, int length)
                {
                    for (int i = 0; i < length; i++)
                        value += ch[start + i];
                }

                public void endElement(String uri, String localName, String qName)
                {
                    try
                    {
                        // Elements without a name attribute, such as the root map element, add
                        // nothing.
                        if (name.length() == 0)
                            return;
                        // A value that fails to parse, such as "abc" in an int element, is skipped
                        // silently. For a boolean, any text other than "true" reads as false.
                        if (localName.equals("string"))
                            putString(name, value);
                        else if (localName.equals("int"))
                            putInt(name, Integer.parseInt(value));
                        else if (localName.equals("long"))
                            putLong(name, Long.parseLong(value));
                        else if (localName.equals("float"))
                            putFloat(name, Float.parseFloat(value));
                        else if (localName.equals("boolean"))
                            putBoolean(name, value.equals("true"));
                    }
                    catch (Exception e)
                    {}
                }
            };
            File file = new File(directory + fileName);
            if (!(file.exists() && file.length() > 0))
                return false;
            parser.parse(file, handler);
            return true;
        }
        catch (Exception e)
        {}
        return false;
    }

    /**
     * Replaces any existing file at this path with the current entries. Returns false if the
     * directory, the delete, the creation or a write fails.
     */
    private boolean writeFile(String directory, String fileName)
    {
        FileWriter writer = null;
        try
        {
            File dir = new File(directory);
            if (!dir.exists())
            {
                if (!dir.mkdirs())
                    return false;
            }
            File file = new File(directory + fileName);
            if (file.exists())
            {
                if (!file.delete())
                    return false;
            }
            if (!file.createNewFile())
                return false;
            // On an exception after this point the writer is closed and false is returned.
            writer = new FileWriter(file);
            writer.write("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n");
            writer.write("<map>\n");
            Iterator<Map.Entry<String, StoredValue>> items = entries.entrySet().iterator();
            while (items.hasNext())
            {
                Map.Entry<String, StoredValue> item = items.next();
                String key = item.getKey();
                StoredValue value = item.getValue();
                String valueEntry = "";
                // Every type writes one line. A String is written as element text, and the other
                // types are written in a value attribute.
                switch (value.type)
                {
                case String:
                    valueEntry = "<string name=\"" + key + "\">" + escapeXml(value.text) + "</string>\n";
                    break;
                case Integer:
                    // The int was stored widened in number and is written back from it.
                    valueEntry = "<int name=\"" + key + "\" value=\"" + Long.toString(value.number) + "\" />\n";
                    break;
                case Long:
                    valueEntry = "<long name=\"" + key + "\" value=\"" + Long.toString(value.number) + "\" />\n";
                    break;
                case Float:
                    valueEntry = "<float name=\"" + key + "\" value=\"" + Float.toString(value.decimal) + "\" />\n";
                    break;
                case Boolean:
                    // A nonzero number means true, because putBoolean stores 1 or 0.
                    if (value.number == 0)
                        valueEntry = "<boolean name=\"" + key + "\" value=\"false\" />\n";
                    else
                        valueEntry = "<boolean name=\"" + key + "\" value=\"true\" />\n";
                    break;
                default:
                    break;
                }
                writer.write(valueEntry);
            }
            writer.write("</map>\n");
            writer.flush();
            writer.close();
            return true;
        }
        catch (Exception e)
        {
            try
            {
                if (writer != null)
                    writer.close();
            }
            catch (Exception closeError)
            {}
        }
        return false;
    }

    public float getFloat(String key, float defaultValue)
    {
        StoredValue value = entries.get(key);
        if (value != null && value.type == ValueType.Float)
            return value.decimal;
        return defaultValue;
    }

    public int getInt(String key, int defaultValue)
    {
        StoredValue value = entries.get(key);
        // Returns the default when the key is missing or was stored under another type. For
        // example, after putInt("k", 5), getLong("k", 0) returns 0.
        if (value != null && value.type == ValueType.Integer)
            return (int)value.number;
        return defaultValue;
    }

    public long getLong(String key, long defaultValue)
    {
        StoredValue value = entries.get(key);
        if (value != null && value.type == ValueType.Long)
            return value.number;
        return defaultValue;
    }

    public String getString(String key, String defaultValue)
    {
        StoredValue value = entries.get(key);
        if (value != null && value.type == ValueType.String)
            return value.text;
        return defaultValue;
    }

    public void clear()
    {
        entries.clear();
    }

    /**
     * Replaces any earlier value for key, whatever its type was.
     */
    public void putString(String key, String value)
    {
        StoredValue storedValue = new StoredValue();
        storedValue.type = ValueType.String;
        storedValue.text = value;
        entries.put(key, storedValue);
    }

    public boolean getBoolean(String key, boolean defaultValue)
    {
        StoredValue value = entries.get(key);
        if (value != null && value.type == ValueType.Boolean)
            return value.number != 0;
        return defaultValue;
    }

    public void putFloat(String key, float value)
    {
        StoredValue storedValue = new StoredValue();
        storedValue.type = ValueType.Float;
        storedValue.decimal = value;
        entries.put(key, storedValue);
    }

    public void putInt(String key, int value)
    {
        StoredValue storedValue = new StoredValue();
        storedValue.type = ValueType.Integer;
        storedValue.number = value;
        entries.put(key, storedValue);
    }

    public void putLong(String key, long value)
    {
        StoredValue storedValue = new StoredValue();
        storedValue.type = ValueType.Long;
        storedValue.number = value;
        entries.put(key, storedValue);
    }

    public void putBoolean(String key, boolean value)
    {
        StoredValue storedValue = new StoredValue();
        storedValue.type = ValueType.Boolean;
        storedValue.number = value ? 1 : 0;
        entries.put(key, storedValue);
    }

    // writes a temporary file first, then replaces the preferences file with it
    public synchronized boolean commit()
    {
        // A stale temporary file from an earlier commit is removed before writing.
        String tmpFileName = fileName + ".dat";
        File tmpFile = new File(prefsDirectory + tmpFileName);
        if (tmpFile.exists())
            tmpFile.delete();
        // If the write fails, the main file is left untouched.
        boolean writeOk = writeFile(prefsDirectory, tmpFileName);
        if (writeOk)
        {
            File file = new File(prefsDirectory + fileName);
            // The main file is deleted before the rename so the temporary file can take its name.
            if (file.exists())
                file.delete();
            tmpFile.renameTo(file);
        }
        // Reports only whether the write succeeded. The result of the rename is not checked.
        return writeOk;
    }
}
