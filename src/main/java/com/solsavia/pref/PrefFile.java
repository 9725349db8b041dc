/*
 * Loads a text file of tagged preference records, keeps them both in file order (the class is
 * itself a Vector of Preference objects) and in prefsByKey for lookup, and writes them back. load
 * pulls tags with readTag and maps them case-insensitively through tagCodes. For each field tag,
 * readValue takes the text and swallows the matching closing tag, so closing field tags never
 * reach the switch. readTag and readValue share the buffer field. saveTo writes each record
 * through Preference.writeTo, then tells each registered PrefListener.
 */
package com.solsavia.pref;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class PrefFile extends Vector
{
    protected final static int TAG_PREF           = 0;
    protected final static int TAG_PREF_END       = 1;
    protected final static int TAG_COMMENT        = 10;
    protected final static int TAG_COMMENT_END    = 11;
    protected final static int TAG_TYPE           = 20;
    protected final static int TAG_TYPE_END       = 21;
    protected final static int TAG_KEY            = 30;
    protected final static int TAG_KEY_END        = 31;
    protected final static int TAG_KEYTITLE       = 40;
    protected final static int TAG_KEYTITLE_END   = 41;
    protected final static int TAG_VALUE          = 50;
    protected final static int TAG_VALUE_END      = 51;
    
    protected Vector listeners;
    protected Hashtable prefsByKey;
    protected Hashtable tagCodes = null;
    protected File      file;
    protected StringBuffer buffer;


    /**
     * A missing path or a directory is only reported on standard error; initialize is not run, so
     * nothing is loaded and prefsByKey stays null.
     */
    public PrefFile(String filePathName) throws IOException
    {
        File testFile = new File(filePathName);
        if (testFile.exists() && testFile.isFile())
        {
            file = testFile;
            initialize();
        }
        else
        {
            System.err.println("Can not find file: " + filePathName);
        }
    }


    /**
     * Skips the existence check; load still calls fileExists, so a missing file gives an empty set
     * of preferences.
     */
    public PrefFile(File prefFile) throws IOException
    {
        file = prefFile;
        initialize();
    }


    private void initialize() throws IOException
    {
        buffer = new StringBuffer(256);
        prefsByKey = new Hashtable();
        if (null == tagCodes)
        {
            tagCodes = new Hashtable();
            tagCodes.put("pref", new Integer(TAG_PREF));
            tagCodes.put("/pref", new Integer(TAG_PREF_END));
            tagCodes.put("comment", new Integer(TAG_COMMENT));
            tagCodes.put("/comment", new Integer(TAG_COMMENT_END));
            tagCodes.put("type", new Integer(TAG_TYPE));
            tagCodes.put("/type", new Integer(TAG_TYPE_END));
            tagCodes.put("key", new Integer(TAG_KEY));
            tagCodes.put("/key", new Integer(TAG_KEY_END));
            tagCodes.put("keytitle", new Integer(TAG_KEYTITLE));
            tagCodes.put("/keytitle", new Integer(TAG_KEYTITLE_END));
            tagCodes.put("value", new Integer(TAG_VALUE));
            tagCodes.put("/value", new Integer(TAG_VALUE_END));
        }
        // Must come last: load needs the buffer, the map and the tag table set above.
        load();
    }

    /** Allows classes that implement the PrefListener interface
     *  to register to just listen for when the PrefFile saves.
     * 
     * @param listener that implements the PrefListener interface.
     * @see PrefListener
     */
    public void addListener(PrefListener listener)
    {
        if(listeners == null)
        {
            listeners = new Vector();
        }
        // contains compares with equals, so the same listener registered twice is kept once and
        // notified once per save.
        if(listeners.contains(listener) == false)
        {
            listeners.addElement(listener);
        }
    }
    
    public void removeListener(PrefListener listener)
    {
        if(listeners != null)
        {
            listeners.removeElement(listener);
        }
    }

    /**
     * Removes every listener; the argument is not used.
     */
    public void clearListeners(PrefListener listener)
    {
        if(listeners != null)
        {
            listeners.removeAllElements();
        }
    }
    
    public File getFile()
    {
        return(file);
    }


    public void setFile(File prefFile)
    {
        file = prefFile;
    }
    
    
    /**
     * Only the file on disk is renamed; the file field keeps the old path, so a later save writes
     * there unless setFile is called.
     */
    public boolean renameFile(File newFile)
    {
        return(file.renameTo(newFile));
    }
    

    /**
     * Joins each record's toString, which is not the form load reads: comments carry no tags and
     * null fields print as the text null.
     */
    public String toText()
    {
        StringBuffer text = new StringBuffer(512);
        for (int index = 0; index < elementCount; index++)
        {
            text.append(((Preference)elementAt(index)).toString());
        }
        
        return(text.toString());
    }


    /**
     * Null for an unknown key; otherwise the value converted by the preference's type, such as a
     * Boolean for a checkbox.
     */
    public Object getValue(String key)
    {
        Object value = null;
        Preference pref;
        if (null != (pref = (Preference)prefsByKey.get(key)))
        {
            value = pref.getValue();
        }
        return(value);
    }


    protected void load() throws IOException
    {
        Preference pref = null;
        if (fileExists())
        {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String tag;
            try
            {
                while (null != (tag = readTag(reader)))
                {
                    // Unrecognised tags map to -1 and match no case.
                    switch (tagCode(tag))
                    {
                        case TAG_PREF:
                            pref = new Preference();
                            break;

                        case TAG_PREF_END:
                            // With duplicate keys both records stay in the list, but the map keeps
                            // only the later one.
                            prefsByKey.put(pref.getKey(), pref);
                            addElement(pref);
                            break;

                        case TAG_COMMENT:
                            // Field tags are expected inside a PREF record, after pref has been
                            // set.
                            pref.setComment(readValue(reader));
                            break;

                        case TAG_TYPE:
                            pref.setType(readValue(reader));
                            break;

                        case TAG_KEY:
                            pref.setKey(readValue(reader));
                            break;

                        case TAG_KEYTITLE:
                            pref.setKeyTitle(readValue(reader));
                            break;

                        case TAG_VALUE:
                            pref.setValue(readValue(reader));
                            break;
                    }
                }
            }
            finally
            {
                reader.close();
            }
        }
    }


    // returns the tag's code if it recognized a tag, otherwise -1 for unrecognized.
    protected int tagCode(String tag)
    {
        int code = -1;
        Integer myInt;
        // Lower-cases first, so <PREF> and <pref> both map to TAG_PREF.
        if (null != (myInt = (Integer)tagCodes.get(tag.toLowerCase())))
        {
            code = myInt.intValue();
        }
        return(code);
    }


    // If it can read a tag will return the value enclosed in the
    // <>, otherwise will return a null on inability to read a tag.
    protected String readTag(BufferedReader reader) throws IOException
    {
        String tag = null;
        char ch;
        boolean foundOpenBracket = false;
        // read returns -1 at end of stream, which the char cast turns into 0xffff; a literal
        // U+FFFF character in the file also ends the loop.
        while ((char)0xffff != (ch = (char)reader.read()))
        {
            // Each '<' restarts capture, so text outside brackets is skipped. Example: a newline,
            // spaces, then <KEY> returns "KEY" and leaves the reader just after '>'.
            if ('<' == ch)
            {
                buffer.setLength(0);
                foundOpenBracket = true;
            }
            else if ('>' == ch)
            {
                tag = buffer.toString();
                break;
            }
            else
            {
                if (foundOpenBracket)
                    buffer.append(ch);
            }
        }
        // Null when the stream ends before a '>'.
        return(tag);
    }


    // Reads the value up to the next tag, consuming that closing tag.
    protected String readValue(BufferedReader reader) throws IOException
    {
        String value = null;
        boolean foundOpenBracket = false;
        char ch;
        buffer.setLength(0);
        // Collects characters until '<', keeps them as the value, then discards the closing tag up
        // to '>'. Example: after <KEY>, reading "sales</KEY>" returns "sales". Text is not
        // trimmed, and null comes back if the stream ends before any '<'.
        while ((char)0xffff != (ch = (char)reader.read()))
        {
            if ('<' == ch)
            {
                value = buffer.toString();
                foundOpenBracket = true;
            }
            else if ('>' == ch)
            {
                break;
            }
            else
            {
                if (! foundOpenBracket)
                    buffer.append(ch);
            }
        }
        return(value);
    }


    public void save() throws IOException
    {
        saveTo(file);
    }


    public void saveTo(File saveFile) throws IOException
    {
        // FileWriter replaces any existing content of saveFile.
        BufferedWriter writer = new BufferedWriter(new FileWriter(saveFile));
        try
        {
            for (int index = 0; index < elementCount; index++)
            {
                ((Preference)elementAt(index)).writeTo(writer);
            }
            writer.flush();
        }
        finally
        {
            writer.close();
        }
        
        // Listeners hear only after the writer is closed, and not at all when writing threw;
        // saving to another file also notifies them.
        if(listeners != null)
        {
            for(int index =0, size = listeners.size();
                index < size; index++)
            {
                ((PrefListener)listeners.elementAt(index)).changed();
            }
        }
    }
   

    protected boolean fileExists()
    {
        boolean exists = false;
        // A null file or a directory counts as absent.
        if (null != file && file.exists() && file.isFile())
        {
            exists = true;
        }
        return(exists);
    }
}
