/*
 * Holds one preference record as raw strings and converts its value to and from a Java type chosen
 * by the type field. typeId lower-cases type and looks it up in typeIds, so getValue and setValue
 * convert only when type is set. Checkbox, int, long and list names have conversions; every other
 * name, known or not, keeps the string. writeTo emits the tagged form PrefFile.load parses, while
 * toString gives a looser text form.
 */
package com.solsavia.pref;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class Preference
{
    public final static int CHECKBOX_ID      = 1;
    public final static int POPUP_ID         = 2;
    public final static int PATH_ID          = 3;
    public final static int TEXTFIELD_ID     = 4;
    public final static int INT_ID           = 10;
    public final static int LONG_ID          = 11;
    public final static int LIST_ID          = 20;

    public final static String CHECKBOX_NAME    = "checkbox";
    public final static String POPUP_NAME       = "popup";
    public final static String PATH_NAME        = "path";
    public final static String TEXTFIELD_NAME   = "textfield";
    public final static String INT_NAME         = "int";
    public final static String LONG_NAME        = "long";
    public final static String LIST_NAME        = "list";

    /**
     * Built per instance by the constructor; maps lower-case type names to the ID constants.
     */
    private Hashtable typeIds;
    protected String comment;
    protected String type;
    protected String keyTitle;
    protected String key;
    protected String value;


    public Preference()
    {
        if (null == typeIds)
        {
            typeIds = new Hashtable();
            typeIds.put(CHECKBOX_NAME, new Integer(CHECKBOX_ID));
            typeIds.put(POPUP_NAME, new Integer(POPUP_ID));
            typeIds.put(PATH_NAME, new Integer(PATH_ID));
            typeIds.put(TEXTFIELD_NAME, new Integer(TEXTFIELD_ID));
            typeIds.put(INT_NAME, new Integer(INT_ID));
            typeIds.put(LONG_NAME, new Integer(LONG_ID));
            typeIds.put(LIST_NAME, new Integer(LIST_ID));
        }
    }



    public String getComment()
    {
        return(comment);
    }
    public void setComment(String comment)
    {
        this.comment = comment;
    }


    public String getKey()
    {
        return(key);
    }
    public void setKey(String key)
    {
        this.key = key;
    }


    public String getKeyTitle()
    {
        return(keyTitle);
    }
    public void setKeyTitle(String keyTitle)
    {
        this.keyTitle = keyTitle;
    }


    /**
     * type must not be null; surrounding whitespace kept by the reader is removed, so "<TYPE> int
     * </TYPE>" still matches.
     */
    public void setType(String type)
    {
        this.type = type.trim();
    }


    public String getStringValue()
    {
        return(value);
    }



    public Object getValue()
    {
        // With no type, the raw string, possibly null, comes back unchanged.
        Object result = value;
        if (null != type)
        {
            switch (typeId())
            {
                case CHECKBOX_ID:
                    // Null, empty and "0" are false; any other text, including "false", is true.
                    if (null == value || value.equals("") || value.equals("0"))
                    {
                        result = new Boolean(false);
                    }
                    else
                        result = new Boolean(true);
                    break;
                    
                case INT_ID:
                    // Empty means -1; other text goes to the Integer(String) parser, which throws
                    // NumberFormatException for text such as " 5", since nothing trims it.
                    if (null == value || value.equals(""))
                        result = new Integer(-1);
                    else
                        result = new Integer(value);
                    break;
                    
                case LONG_ID:
                    if (null == value || value.equals(""))
                        result = new Long(-1);
                    else
                        result = new Long(value);
                    break;
                    
                // Example: "red, green,blue" becomes [red, green, blue].
                case LIST_ID:
                    result = splitList();
                    break;
                    
                default:
                    result = value;
                    break;
            }
        }
        return(result);
    }
    public void setValue(Object value)
    {
        // Null stores an empty string, which getValue reads back as false, -1 or an empty list,
        // depending on type.
        if (null == value)
        {
            this.value = "";
        }
        else if (value instanceof String)
        {
            // Strings are stored as given, without checking them against the type.
            this.value = (String)value;
        }
        else if (null != type)
        {
            switch (typeId())
            {
                case CHECKBOX_ID:
                    // Expects a Boolean; stored as "1" or "0", which getValue turns back into the
                    // same Boolean.
                    this.value = ((Boolean)value).booleanValue() ? "1" : "0";
                    break;
                    
                case INT_ID:
                    this.value = value.toString();
                    break;
                    
                case LONG_ID:
                    this.value = value.toString();
                    break;
                    
                case LIST_ID:
                    // Expects a Vector; each element's text form is joined with commas.
                    this.value = joinList((Vector)value);
                    break;
                    
                default:
                    this.value = value.toString();
                    break;
            }
        }
    }

    
    /** Callers should compare the return value to CHECKBOX_ID, POPUP_ID, etc.
     */
    public int typeId()
    {
        int id = -1;
        Integer myInt;
        // type must be non-null here; unknown names give -1, which the switches send to their
        // default branch.
        String lowerType = type.toLowerCase();
        if (null != (myInt = (Integer)typeIds.get(lowerType)))
        {
            id = myInt.intValue();
        }
        return(id);
    }
    
    
    protected Vector splitList()
    {
        Vector vector = new Vector(16);
        StringTokenizer tokener;
        if (null != value)
        {
            // StringTokenizer merges adjacent commas, so "a,,b" yields [a, b]; a token of only
            // spaces becomes an empty string after trim.
            tokener = new StringTokenizer(value, ",");
            while (tokener.hasMoreTokens())
            {
                vector.addElement(tokener.nextToken().trim());
            }
        }
        return(vector);
    }
    
    
    protected String joinList(Vector list)
    {
        // No spaces are added: [red, green] becomes "red,green", which splitList reads back as the
        // same list; an element containing a comma splits on reload.
        StringBuffer buffer = new StringBuffer(128);
        if (null != list)
        {
            String delimiter = ",";
            int count = list.size();
            for (int index = 0; index < count; index++)
            {
                if (index != 0)
                    buffer.append(delimiter);
                buffer.append(list.elementAt(index));
            }
        }
        return(buffer.toString());
    }
    

    /**
     * Writes the form PrefFile.load reads, one field per line. Comment, type, key title and value
     * are omitted when null. Field text must not contain '<' or '>', or readValue cuts it short on
     * reload.
     */
    protected void writeTo(BufferedWriter writer) throws IOException
    {
        writer.write("<PREF>");
        writer.newLine();

        if (null != comment)
        {
            writer.write("<COMMENT>");
            writer.write(comment);
            writer.write("</COMMENT>");
            writer.newLine();
        }

        if (null != type)
        {
            writer.write("<TYPE>");
            writer.write(type);
            writer.write("</TYPE>");
            writer.newLine();
        }

        if (null != keyTitle)
        {
            writer.write("<KEYTITLE>");
            writer.write(keyTitle);
            writer.write("</KEYTITLE>");
            writer.newLine();
        }

        // The key is written even when other fields are skipped, because load files each record
        // under it.
        writer.write("<KEY>");
        writer.write(key);
        writer.write("</KEY>");
        writer.newLine();

        if (null != value)
        {
            writer.write("<VALUE>");
            writer.write(value);
            writer.write("</VALUE>");
            writer.newLine();
        }

        writer.write("</PREF>");
        writer.newLine();
        // A blank line separates records; readTag skips it.
        writer.newLine();
    }
    

    public String toString()
    {
        StringBuffer buffer = new StringBuffer(128);
        buffer.append("<PREF>\n");

        // Unlike writeTo, the comment is written without tags, and a null comment, key title, key
        // or value prints as the text null.
        buffer.append(getComment()).append("\n");

        if (null != type)
            buffer.append("<TYPE>").append(type).append("</TYPE>\n");

        buffer.append("<KEYTITLE>").append(keyTitle).append("</KEYTITLE>\n");

        buffer.append("<KEY>").append(key).append("</KEY>\n");

        buffer.append("<VALUE>").append(value).append("</VALUE>\n");
        buffer.append("</PREF>\n");

        return(buffer.toString());
    }
}
