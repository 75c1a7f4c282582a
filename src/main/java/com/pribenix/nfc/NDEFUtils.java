/*
 * Holds the constants used to build and read an NDEF record header: bit masks for the five flags
 * of its first byte, a mask for the three-bit TNF field, and the eight TNF values. It also holds a
 * table from URI identifier code bytes to the URI prefixes they abbreviate. getTNFName turns a TNF
 * value into the label that NDEFRecordHeader.toPlainText prints.
 */
package com.pribenix.nfc;

import java.util.HashMap;
import java.util.Map;

/**
 * All members are static; the flag masks are bytes, so MB (0x80) is negative once widened to int,
 * and readers mask it with 0xFF before comparing.
 */
public class NDEFUtils {
    /** Bitmask that flags the NDEF Message as being the first NDEF record */
    public static final byte MB = (byte)0x80;
    /** Bitmask that flags the NDEF Message as being the last NDEF record */
    public static final byte ME = (byte)0x40;
    /** Bitmask that flags the NDEF Message as being part of a chunked record */
    public static final byte CF = (byte)0x20;
    /** Bitmask that flags the NDEF Message as having a payload length of at most 255 bytes */
    public static final byte SR = (byte)0x10;
    /** Bitmask that flags the NDEF Message as having an ID Length Field */
    public static final byte IL = (byte)0x08;
    /** Three Bit Mask */
    public static final int TNF = 0x07;
    
    /**
     * These are the three-bit TNF values 0–7, compared against firstByte & TNF.
     * NDEFRecordHeader.getType tells apart only empty and well-known, and getTNFName has a label
     * for every value except TNF_RESERVED.
     */
    public static final byte TNF_EMPTY = (byte)0x00;
    public static final byte TNF_WELL_KNOWN = (byte)0x01;
    public static final byte TNF_MIME_MEDIA = (byte)0x02;
    public static final byte TNF_ABSOLUTE_URI = (byte)0x03;
    public static final byte TNF_EXTERNAL_TYPE = (byte)0x04;
    public static final byte TNF_UNKNOWN = (byte)0x05;
    public static final byte TNF_UNCHANGED = (byte)0x06;
    public static final byte TNF_RESERVED = (byte)0x07;
    
    /**
     * Keys are Byte, so a lookup must box a byte; an int or Integer key such as get(1) finds
     * nothing. Codes 0x00 to 0x23 are filled and get returns null for any other code; code 0x00
     * maps to an empty prefix, so prepending it adds nothing.
     */
    public static final Map<Byte, String> URI_IDENTIFIER_CODE_MAP = new HashMap<Byte, String>();
    static {
        URI_IDENTIFIER_CODE_MAP.put( (byte)0x00, "" );
        URI_IDENTIFIER_CODE_MAP.put( (byte)0x01, "http://www." );
        URI_IDENTIFIER_CODE_MAP.put( (byte)0x02, "https://www." );
        URI_IDENTIFIER_CODE_MAP.put( (byte)0x03, "http://" );
        URI_IDENTIFIER_CODE_MAP.put( (byte)0x04, "https://" );
        URI_IDENTIFIER_CODE_MAP.put( (byte)0x05, "tel:" );
        URI_IDENTIFIER_CODE_MAP.put( (byte)0x06, "mailto:" );
        URI_IDENTIFIER_CODE_MAP.put( (byte)0x07, "ftp://anonymous:anonymous@");
        URI_IDENTIFIER_CODE_MAP.put( (byte)0x08, "ftp://ftp." );
        URI_IDENTIFIER_CODE_MAP.put( (byte)0x09, "ftps://" );
        URI_IDENTIFIER_CODE_MAP.put( (byte)0x0A, "sftp://" );
        URI_IDENTIFIER_CODE_MAP.put( (byte)0x0B, "smb://" );
        URI_IDENTIFIER_CODE_MAP.put( (byte)0x0C, "nfs://" );
        URI_IDENTIFIER_CODE_MAP.put( (byte)0x0D, "ftp://" );
        URI_IDENTIFIER_CODE_MAP.put( (byte)0x0E, "dav://" );
        URI_IDENTIFIER_CODE_MAP.put( (byte)0x0F, "news:" );
        URI_IDENTIFIER_CODE_MAP.put( (byte)0x10, "telnet://" );
        URI_IDENTIFIER_CODE_MAP.put( (byte)0x11, "imap:" );
        URI_IDENTIFIER_CODE_MAP.put( (byte)0x12, "rtsp://" );
        URI_IDENTIFIER_CODE_MAP.put( (byte)0x13, "urn:" );
        URI_IDENTIFIER_CODE_MAP.put( (byte)0x14, "pop:" );
        URI_IDENTIFIER_CODE_MAP.put( (byte)0x15, "sip:" );
        URI_IDENTIFIER_CODE_MAP.put( (byte)0x16, "sips:" );
        URI_IDENTIFIER_CODE_MAP.put( (byte)0x17, "tftp:" );
        URI_IDENTIFIER_CODE_MAP.put( (byte)0x18, "btspp://" );
        URI_IDENTIFIER_CODE_MAP.put( (byte)0x19, "btl2cap://" );
        URI_IDENTIFIER_CODE_MAP.put( (byte)0x1A, "btgoep://" );
        URI_IDENTIFIER_CODE_MAP.put( (byte)0x1B, "tcpobex://" );
        URI_IDENTIFIER_CODE_MAP.put( (byte)0x1C, "irdaobex://" );
        URI_IDENTIFIER_CODE_MAP.put( (byte)0x1D, "file://" );
        URI_IDENTIFIER_CODE_MAP.put( (byte)0x1E, "urn:epc:id:" );
        URI_IDENTIFIER_CODE_MAP.put( (byte)0x1F, "urn:epc:tag:" );
        URI_IDENTIFIER_CODE_MAP.put( (byte)0x20, "urn:epc:pat:" );
        URI_IDENTIFIER_CODE_MAP.put( (byte)0x21, "urn:epc:raw:" );
        URI_IDENTIFIER_CODE_MAP.put( (byte)0x22, "urn:epc:" );
        URI_IDENTIFIER_CODE_MAP.put( (byte)0x23, "urn:nfc:" );
    }
    
    /**
     * Switches on the signed byte value. TNF_RESERVED and any value outside 0–6 fall through to
     * "Invalid (Unknown)", including values with flag bits still set such as 0x11, so callers pass
     * the masked TNF as toPlainText does.
     */
    public static String getTNFName(byte tnf) {
        String result = "Invalid (Unknown)";
        switch( tnf ) {
            case NDEFUtils.TNF_EMPTY:
                result = "Empty";
                break;
            case NDEFUtils.TNF_WELL_KNOWN:
                result = "NFC Forum well-known type [NFC RTD]";
                break;
            case NDEFUtils.TNF_MIME_MEDIA:
                result = "Media-type as defined in TFC 2046 [RFC 2046]";
                break;
            case NDEFUtils.TNF_ABSOLUTE_URI:
                result = "Absolute URI as defined in RFC 3986 [RFC 3986]";
                break;
            case NDEFUtils.TNF_EXTERNAL_TYPE:
                result = "NFC Forum external type [NFC RTD]";
                break;
            case NDEFUtils.TNF_UNKNOWN:
                result = "Unknown";
                break;
            case NDEFUtils.TNF_UNCHANGED:
                result = "Unchanged";
                break;
        }
        return result;
    }

    
}
