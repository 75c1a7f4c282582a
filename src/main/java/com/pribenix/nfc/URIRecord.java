package com.pribenix.nfc;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Class to represent a URI well known record
 */
public class URIRecord extends WellKnownRecord implements Serializable {
    
    private static final long serialVersionUID = 4951664651752783538L;
    
    // This is the byte representation of the Well Known Type of the record
    /** Byte representation of type for equality when comparing two URIRecords */
    public static final byte[] TYPE = new byte[]{0x55};

    /**
     * Holds the URI with any known prefix removed. The prefix is kept separately as
     * identifierCode.
     */
    private String uri;
    private byte identifierCode;

    /**
     * Construct an empty URIRecord.
     */
    public URIRecord() {

        super(TYPE);
        uri = null;
        // Set directly without the map check that setIdentifierCode makes.
        identifierCode = 0;
    }

    /**
     * Construct a URIRecord with provided uri.
     * Any identifier code will be parsed
     * and set automatically based on well known values.
     *
     * @param uri The URI
     */
    public URIRecord(String uri) {

        super(TYPE);
        setURI(uri);
    }
                                  
    /**
     * Get the uri.  This value does not include any identifier code
     * that may be set separately in the URI Record
     *
     * @return URI without identifier code
     */
    public String getURI() {
        return uri;
    }
    
    /**
     * Get the full uri.  This value includes identifier code
     * that may be set separately in the URI Record
     *
     * @return Full URI including identifier code
     */
    public String getFullURI() {
        
        String prefix = getIdentifierCode();
        // When the stored code has no map entry, the bare uri is returned.
        return (prefix != null) ? prefix + uri : uri;
    }

    /**
     * Set the uri.  Any identifier code will be parsed
     * and set automatically based on well known values.
     *
     * @param value  URI
     */
    public void setURI(String value) {
        
        // A null value skips matching and is stored as null. Otherwise matching starts from code 0
        // (no prefix), so a URI that matches no prefix is kept whole.
        if (value != null) {
            identifierCode = 0;

            // Every entry is tried, not just the first match, and each test runs against the value
            // as already shortened by earlier matches.
            for (Iterator<Map.Entry<Byte, String>> it = NDEFUtils.URI_IDENTIFIER_CODE_MAP.entrySet().iterator(); it.hasNext();) {
                
                Map.Entry<Byte, String> entry = it.next();
                String prefix = entry.getValue();
                // Empty prefixes are skipped because they would match every URI.
                if (prefix.length() > 0 && value.startsWith(prefix)) {
                    setIdentifierCode(entry.getKey());
                    value = value.substring(prefix.length());
                }
            }
        }
            
        this.uri = value;
        setPayloadSize();
    }
    
    /**
     * Set the uri from a byte array.  Any identifier code will be parsed
     * and set automatically based on well known values.
     *
     * @param uriBytes  URI encoded as a byte array
     */
    public void setURIBytes(byte[] uriBytes) {

        // Decoded bytes go through setURI, so a URI that still begins with a known prefix is
        // shortened again and its identifier code is replaced.
        String uri = (uriBytes != null) ? new String(uriBytes, Charset.forName("UTF-8")) : null;
        setURI(uri);

    }    

    /**
     * Get the uri identifier code as a String URI abbreviation
     *
     * @return  URI abbreviation
     */
    public String getIdentifierCode() {
        
        // Returns null when the stored byte has no entry in the map.
        return NDEFUtils.URI_IDENTIFIER_CODE_MAP.get(identifierCode);
    }
    
    /**
     * Get the uri identifier code as a byte
     *
     * @return  URI identifier code as a byte
     */
    public byte getIdentifierCodeByte() {
        
        return identifierCode;
    }    
    
    /**
     * Set the uri identifier code byte via the well known URI abbreviation byte
     *
     * @param value The well known URI abbreviation byte
     * @throws IllegalArgumentException Invalid Identifier Code
     */
    public void setIdentifierCode(byte value) {
        
        // Rejects codes that are absent from the map, so parse fails on unknown identifier bytes.
        if (NDEFUtils.URI_IDENTIFIER_CODE_MAP.get(value) == null) {
            throw new IllegalArgumentException("Invalid Identifier Code");
        }
            
        identifierCode = value;
    }

    @Override
    public byte[] getPayloadBytes() {
        
        // Layout is the identifier byte followed by the UTF-8 URI, e.g. "a.b" gives 4 bytes. With
        // uri null the payload is null, not an empty array.
        byte[] uriBytes = null;
        if (uri != null) {

            uriBytes = uri.getBytes(Charset.forName("UTF-8"));
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(identifierCode);
            stream.write(uriBytes, 0, uriBytes.length);
            uriBytes = stream.toByteArray();
        }
        
        return uriBytes;
    }

    @Override
    public StringBuffer toPlainText(StringBuffer builder, int indent) {
        
        final String LINE_SEPARATOR = System.getProperty("line.separator");
        
        indent(builder, indent).append(URIRecord.class.getSimpleName() + " {").append(LINE_SEPARATOR);
        
        // Header
        indent(builder, indent + 1).append("Header {").append(LINE_SEPARATOR);
        getHeader().toPlainText(builder, indent + 2);
        indent(builder, indent + 1).append("}").append(LINE_SEPARATOR);
        
        // Payload
        indent(builder, indent + 1).append("Payload {").append(LINE_SEPARATOR);

            // Payload - Identifier
            String identifierCodeString = NDEFUtils.URI_IDENTIFIER_CODE_MAP.get(identifierCode);
            indent(builder, indent + 2).append("Identifier Code : ").append(identifierCodeString).append(LINE_SEPARATOR);

            // Payload - URI
            indent(builder, indent + 2).append("URI             : ").append(uri).append(LINE_SEPARATOR);

        indent(builder, indent + 1).append("}").append(LINE_SEPARATOR);
        
        indent(builder, indent).append("}").append(LINE_SEPARATOR);

        return builder;
    }

    @Override
    public int hashCode() {

        HashCodeBuilder builder = new HashCodeBuilder(7, 27);

        builder.appendSuper(super.hashCode());
        builder.append(uri);
        builder.append(identifierCode);
        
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
            
            URIRecord rhsRecord = (URIRecord) rhs;
            
			EqualsBuilder builder = new EqualsBuilder();
			builder.appendSuper(super.equals(rhs));
			builder.append(uri, rhsRecord.uri);
			builder.append(identifierCode, rhsRecord.identifierCode);
               
			return builder.isEquals();
        }
    }
    
    /**
     * Parse raw bytes into a URIRecord.
     * 
     * @param rawBytes The raw byte array with encoded bytes
     * @return URIRecord
     */
    public static URIRecord parse(byte[] rawBytes) {

    	return parse(rawBytes, 0);
    }
    
    /**
     * Parse raw bytes into a URIRecord.
     * 
     * @param rawBytes The raw byte array with encoded bytes
     * @param offset The offset in the array where the encoded URIRecord bytes start
     * @return URIRecord
     */
    public static URIRecord parse(byte[] rawBytes, int offset) {

    	return parse(rawBytes, offset, null);

    }    
    
    /**
     * Parse raw bytes into a URIRecord.  If the NDEFRecordHeader has already been
     * parsed then it can be passed in to avoid double parsing.
     *
     * @param rawBytes The raw byte array with encoded bytes
     * @param offset The offset in the array where the encoded URIRecord bytes start
     * @param header The header if already parsed, or NULL
     * @return URIRecord
     */
    public static URIRecord parse(byte[] rawBytes, int offset, NDEFRecordHeader header) {
        
    	URIRecord record = new URIRecord();

        if (header == null)
            header = NDEFRecordHeader.parse(rawBytes, offset);
        
        RecordType type = header.getType();
        
        if (type != RecordType.WELL_KNOWN_URI_RECORD)
            throw new IllegalArgumentException("Could not parse bytes as URI Record.  " +
                                               "Header bytes not set correct.  Type found = " + type.toString());
                    
        // Set Header
        record.setHeader(header);
        
        int pos = offset + header.getSize();
        int payloadLength = header.getPayloadLength();

        // The first test guarantees the identifier byte exists. Comparing pos with length minus
        // payloadLength avoids int overflow from pos + payloadLength.
        if (payloadLength < 1 || pos < 0 || pos > rawBytes.length - payloadLength)
            throw new IllegalArgumentException("Could not parse bytes as URI Record.  " +
                                               "Payload length does not match available bytes.");
        
        // Set Identifier
        byte identifierCode = (byte) (rawBytes[pos] & 0xFF);
        pos += 1;
        
        // Throws on an identifier byte that is not in the map. This code stands unless the URI
        // text below itself starts with a known prefix.
        record.setIdentifierCode(identifierCode);
        
        // Set URI
        int uriLength = payloadLength - 1;
        // payloadLength is at least 1, so the URI may be empty but its length is never negative.
        byte[] uriBytes = new byte[uriLength];
        System.arraycopy(rawBytes, pos, uriBytes, 0, uriBytes.length);
        
        record.setURIBytes(uriBytes);
        if (record.identifierCode == 0)
            record.identifierCode = identifierCode;

        return record;
    }    
}
