package com.pribenix.nfc;

import java.io.Serializable;

/**
 * Base class for NFC Forum well-known type records.
 */
public abstract class WellKnownRecord extends NDEFRecord implements Serializable {
    
    private static final long serialVersionUID = 4746990210871185950L;

    /**
     * Every subclass is fixed to format 1; only the type bytes vary.
     */
    public WellKnownRecord(byte[] type) {

        // Type Name Format 1: NFC Forum well-known type
        super(NDEFUtils.TNF_WELL_KNOWN, type);
    }
}
