/*
 * Holds a record whose type has no dedicated class, keeping its parsed header and raw payload
 * bytes as given. The payload is written back unchanged, printed as hex inside the header dump,
 * and included with the header in equality and hashing.
 */
package com.pribenix.nfc;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.bouncycastle.util.encoders.Hex;

/**
 * Record of an unrecognised type, holding its raw payload.
 */
public class UnknownRecord extends NDEFRecord implements Serializable {

    private static final long serialVersionUID = 3863171453988607920L;
    
    private byte[] payload;
    
    public UnknownRecord(NDEFRecordHeader header, byte[] payload) {
    
        super(header);
        // The array is kept by reference, so later changes to it by the caller show up in the
        // payload bytes, the printed hex, the hash and equality.
        this.payload = payload;

    }

    @Override
    public byte[] getPayloadBytes() {

        return payload;

    }

    @Override
    public StringBuffer toPlainText(StringBuffer builder, int indent) {
        
        final String LINE_SEPARATOR = System.getProperty("line.separator");
        
        indent(builder, indent).append(UnknownRecord.class.getSimpleName() + " {").append(LINE_SEPARATOR);
        
        // Header
        indent(builder, indent + 1).append("Header {").append(LINE_SEPARATOR);
        getHeader().toPlainText(builder, indent + 2);
        indent(builder, indent + 1).append("}").append(LINE_SEPARATOR);
        
        // Payload
        indent(builder, indent + 1).append("Payload: {").append(LINE_SEPARATOR);
        // Prints the payload as one hex line, two characters per byte; for example bytes {0x0A,
        // 0xFF} give "0aff".
        indent(builder, indent + 2).append(Hex.toHexString(payload)).append(LINE_SEPARATOR);
        indent(builder, indent + 1).append("}").append(LINE_SEPARATOR);
        
        indent(builder, indent).append("}").append(LINE_SEPARATOR);

        return builder;
    }
    
    @Override
    public int hashCode() {

        HashCodeBuilder builder = new HashCodeBuilder(41, 97);

        builder.appendSuper(super.hashCode());
        // Arrays are hashed by content, so equal bytes in separate arrays give equal hashes,
        // matching equals below.
        builder.append(payload);
        
        return builder.toHashCode();
    }

    @Override
    public boolean equals(Object rhs) {
        
        if (rhs == null)
            return false;
        
        else if (rhs == this)
            return true;
        
        else if (rhs.getClass() != getClass())
            return false;
        
        else {
            
            UnknownRecord rhsRecord = (UnknownRecord) rhs;
            
			EqualsBuilder builder = new EqualsBuilder();
			builder.appendSuper(super.equals(rhs));
			// Compares the payload arrays byte by byte, not by identity.
			builder.append(payload, rhsRecord.payload);
               
			return builder.isEquals();
        }
    }
}
