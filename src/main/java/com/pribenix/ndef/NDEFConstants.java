package com.pribenix.ndef;

import java.util.Hashtable;

/**
 * Constants need by NDEFRecords and helper methods
 */
public class NDEFConstants
{
    // TNF Values
    public static final byte TNF_EMPTY         = 0x0;
    public static final byte TNF_WELL_KNOWN    = 0x1;
    public static final byte TNF_MIME_MEDIA    = 0x2;
    public static final byte TNF_ABSOLUTE_URI  = 0x3;
    public static final byte TNF_EXTERNAL_TYPE = 0x4;
    public static final byte TNF_UNKNOWN       = 0x5;
    public static final byte TNF_UNCHANGED     = 0x6;
    public static final byte TNF_RESERVED      = 0x7;
    public static final Hashtable<Byte,String> TNFLookup;
    /**
     * All TNF values above fit in the low three header bits, so masking a header byte with this
     * always yields 0 to 7.
     */
    public static final int TNF_MASK = 0x7;

    // NDEF Header Values
    public static final byte MB =  (byte)0x80;
    public static final byte ME =  (byte)0x40;
    public static final byte CF =  (byte)0x20;
    public static final byte SR =  (byte)0x10;
    public static final byte IL =  (byte)0x08;


    static {
        TNFLookup = new Hashtable<Byte, String>();
        TNFLookup.put(TNF_EMPTY, "EMPTY");
        TNFLookup.put(TNF_WELL_KNOWN, "WELL_KNOWN");
        TNFLookup.put(TNF_MIME_MEDIA, "MIME_MEDIA");
        TNFLookup.put(TNF_ABSOLUTE_URI, "ABSOLUTE_URI");
        TNFLookup.put(TNF_EXTERNAL_TYPE, "EXTERNAL_TYPE");
        TNFLookup.put(TNF_UNKNOWN, "UNKNOWN");
        TNFLookup.put(TNF_UNCHANGED, "UNCHANGED");
        TNFLookup.put(TNF_RESERVED, "RESERVED");
    }

    /**
     * Helper method to lookup the string name of a TNF value
     * @param tnf
     * @return The String name of the TNF value
     */
    public static String getTNFName( byte tnf ) {
        // Returns null for any value without an entry, which is any byte outside 0 to 7, such as a
        // whole header byte passed unmasked.
        return TNFLookup.get(tnf);
    }



}
