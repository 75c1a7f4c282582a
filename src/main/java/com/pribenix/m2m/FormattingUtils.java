package com.pribenix.m2m;

/**
 * Generic utility class for containing methods to help displaying
 * ASN.1 Objects in an human readable format
 *
 */
public class FormattingUtils {


    /**
     * 
     * @param buffer StringBuffer onto which an Indentation to a tabbed location is required
     * @param depth int containing the preferred level of Indentation
     * @return The same buffer that was passed in with indentation appended
     */
    public static StringBuffer indent(StringBuffer buffer, int depth) {
        
        // Zero or negative depth adds nothing. Each level adds two spaces, so depth 3 gives six.
        if (depth <= 0) return buffer; 
        
        for (int i = 0; i < depth; i++) buffer.append("  ");
        
        return buffer;
    }


}
