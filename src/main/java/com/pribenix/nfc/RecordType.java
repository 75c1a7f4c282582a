/*
 * Kinds of NDEF record a header can be classified as, with UNKNOWN for any other.
 */
package com.pribenix.nfc;

public enum RecordType {
    
    EMPTY_RECORD,
    WELL_KNOWN_TEXT_RECORD,
    WELL_KNOWN_URI_RECORD,
    WELL_KNOWN_SIGNATURE_RECORD,
    WELL_KNOWN_SMARTPOSTER_RECORD,
    UNKNOWN

}
