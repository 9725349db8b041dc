package com.solsavia.util;

import java.util.Vector;

public class OB_Tools {

    /**
     * Splits text at every occurrence of delimiter. Empty tokens are kept, so "a||b" gives
     * [a, "", b]; an empty text gives one empty token.
     */
    public static Vector getTokens(String text, String delimiter) {
        Vector tokens = new Vector();
        int start = 0, end;
        while ((end = text.indexOf(delimiter, start)) != -1) {
            tokens.addElement(text.substring(start, end));
            start = end + delimiter.length();
        }
        tokens.addElement(text.substring(start));
        return tokens;
    }
}
