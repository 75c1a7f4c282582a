/*
 * Models the header of one NDEF record (a flags-and-TNF byte, a type length, a payload length, an
 * optional ID length, and the type and ID bytes) and converts it to and from its byte form.
 * getBytes writes the fields in wire order, parse reads the same order back, and getSize reports
 * the serialized length so a record parser can find where the payload starts. The first byte is
 * shared state: the flag accessors test and toggle single bits of it, and the TNF occupies its low
 * three bits. setPayloadLength keeps the SR bit in step with the one- or four-byte length form
 * that getBytes chooses.
 */
package com.pribenix.nfc;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class NDEFRecordHeader extends NDEFObject implements Serializable {
    private static final long serialVersionUID = 6515691201555814357L;
    
    /**
     * Byte Value of first byte in Common Header Field
     * Includes 5 flag bits describing message
     * Include 3 bit TNF field describing record
     */
    private byte firstByte = 0x00;
    /** Byte Value of Type Length Field */
    private byte typeLength = 0x00;
    /** Value of Payload Length Field */
    private int payloadLength = 0;
    /** Optional Byte Value of ID Length Field */
    private byte idLength = 0x00;
    /** Optional Bytes of Type Field */
    private byte[] type = null;
    /** Optional Bytes of ID Field */
    private byte[] id = null;
    
    /**
     * Leaves every field zero or null; parse starts from it and then fills each field from the
     * bytes.
     */
    private NDEFRecordHeader() {}
    
    /**
     * Keeps only the low three bits of tnf and sets SR, so a new header starts as a short record
     * with no other flags; e.g. tnf 0x01 gives a first byte of 0x11.
     */
    public NDEFRecordHeader(byte tnf) {
        this();
        firstByte = (byte)((tnf & NDEFUtils.TNF) | NDEFUtils.SR);
    }
    
    /**
     * A null type leaves the type length at zero and the type null, so getBytes writes no type
     * bytes.
     */
    public NDEFRecordHeader(byte tnf, byte[] type) {
        this(tnf);
        if( type != null) {
            this.typeLength = (byte)type.length;
            this.type = type;
        }
    }
    
    /**
     * MB is negative as a signed byte, so both sides are masked with 0xFF to compare against the
     * int 0x80 that firstByte & 0x80 yields.
     */
    public boolean getMB() {
        return (firstByte & (NDEFUtils.MB & 0xFF)) == (NDEFUtils.MB & 0xFF);
    }
    
    /**
     * The mask is added or subtracted only after testing the bit, so the change never carries into
     * other bits; e.g. 0x11 with setMB(true) becomes 0x91, and a second call leaves 0x91. setME
     * and setSR follow the same pattern.
     */
    public void setMB(boolean mb) {
        if( mb ) {
            if( !getMB() ) {
                firstByte += NDEFUtils.MB;
            }
        } else {
            if( getMB() ) {
                firstByte -= NDEFUtils.MB;
            }
        }
    }

    /**
     * ME, CF, SR and IL are positive as bytes, so the masked value can be compared with the mask
     * directly.
     */
    public boolean getME() {
        return (firstByte & (NDEFUtils.ME & 0xFF)) == NDEFUtils.ME;
    }
    
    public void setME(boolean me) {
        if( me ) {
            if( !getME() ) {
                firstByte += NDEFUtils.ME;
            }
        } else {
            if( getME() ) {
                firstByte -= NDEFUtils.ME;
            }
        }
    }
    
    public boolean getCF() {
        return (firstByte & (NDEFUtils.CF & 0xFF)) == NDEFUtils.CF;
    }
    
    public boolean getSR() {
        return (firstByte & (NDEFUtils.SR & 0xFF)) == NDEFUtils.SR;
    }
    public void setSR(boolean sr) {
        if( sr ) {
            if( !getSR() ) {
                firstByte += NDEFUtils.SR;
            }
        } else {
            if( getSR() ) {
                firstByte -= NDEFUtils.SR;
            }
        }
    }
    
    /**
     * The IL bit can only be set through setFirstByte or parse, and it decides whether getBytes
     * and toPlainText include the ID length and ID.
     */
    public boolean getIL() {
        return (firstByte & (NDEFUtils.IL & 0xFF)) == NDEFUtils.IL;
    }
    
    public byte getTNF() {
        return (byte)(firstByte & NDEFUtils.TNF);
    }
        /**
         * Clears the low three bits with 0xF8 and ORs in tnf, leaving the flags as they were; tnf
         * is not masked here, so it must be in 0–7. E.g. 0x91 with tnf 0x04 gives 0x94.
         */
        public void setTNF(byte tnf) {
        firstByte = (byte)((firstByte & 0xF8) | (tnf & 0xFF));
    }
    
    /**
     * Replaces all flags and the TNF at once, without checking them against the other fields.
     */
    public void setFirstByte(byte b) {
        firstByte = b;
    }
    
    public byte getTypeLength() {
        return typeLength;
    }
    
    /**
     * Independent of setType: changing the type bytes does not update this length, so callers must
     * keep both in step.
     */
    public void setTypeLength(byte size) {
        typeLength = size;
    }
    
    public int getPayloadLength() {
        return payloadLength;
    }
    
    /**
     * Values up to 255 set SR and larger ones clear it, matching the branch getBytes takes; e.g.
     * 300 clears SR and is later written as the four bytes 0x00 0x00 0x01 0x2C. parse also goes
     * through this method, so the SR bit it stores follows the decoded length.
     */
    public void setPayloadLength(int size) {
        payloadLength = size;
        boolean sr = (payloadLength <= 255);
        setSR(sr);
    }
    
    public byte getIDLength() {
        return idLength;
    }
    
    /**
     * Stored signed, and readers mask it with 0xFF, so stored values 0x80–0xFF stand for lengths
     * 128–255.
     */
    public void setIDLength(byte length) {
        idLength = length;
    }
    
    public byte[] getTypeBytes() {
        return type;
    }
    
    /**
     * Type bytes are compared by content with the TYPE arrays of the record classes, and only when
     * the TNF is well-known. Any other TNF except empty, and any unmatched type, yields UNKNOWN,
     * so the result is never null.
     */
    public RecordType getType() {
        RecordType result = null;
        byte tnf = getTNF();
        if( tnf == NDEFUtils.TNF_EMPTY ) {
            result = RecordType.EMPTY_RECORD;
        } else if( tnf == NDEFUtils.TNF_WELL_KNOWN ) {
            if( Arrays.equals(type, TextRecord.TYPE) ) {
                result = RecordType.WELL_KNOWN_TEXT_RECORD;
            } else if( Arrays.equals(type, URIRecord.TYPE) ) {
                result = RecordType.WELL_KNOWN_URI_RECORD;
            } else if( Arrays.equals(type, SignatureRecord.TYPE) ) {
                result = RecordType.WELL_KNOWN_SIGNATURE_RECORD;
            } else {
                result = RecordType.UNKNOWN;
            }
        } else {
            result = RecordType.UNKNOWN;
        }
        return result;
    }
    
    public void setType(byte[] type) {
        this.type = type;
    }
        
    public byte[] getIDBytes() {
        return id;
    }
    
    public void setID(byte[] id) {
        this.id = id;
    }
    
    /**
     * Layout: first byte, then type length, then the payload length. The payload length is one
     * byte when it is at most 255 and four big-endian bytes otherwise. Next come the ID length if
     * IL is set, the type bytes, and the ID bytes if IL is set. E.g. TNF 0x01 with SR, a one-byte
     * type and payload 5 serializes as 0x11 0x01 0x05 followed by the type byte.
     */
    public byte[] getBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        
        out.write(firstByte);
        out.write(typeLength);
        if( payloadLength <= 0xFF) {
            out.write(payloadLength);
        } else {
            int byte3 = (payloadLength >> 24) & 0xFF;
            int byte2 = (payloadLength >> 16) & 0xFF;
            int byte1 = (payloadLength >> 8) & 0xFF;
            int byte0 = payloadLength & 0xFF;
            out.write(byte3);
            out.write(byte2);
            out.write(byte1);
            out.write(byte0);
        }
        boolean hasID = getIL();
        if( hasID ) {
            out.write(idLength);
        }
        if( type != null ) {
            out.write(type, 0, type.length);
        }
        if( hasID ) {
            out.write(id, 0, id.length);
        }
        
        return out.toByteArray();
    }
        /**
         * Serializes the whole header to measure it, so the size matches what getBytes writes; the
         * null check never triggers, since getBytes always returns an array.
         */
        public int getSize() {
        int result = 0;
        byte[] bytes = getBytes();
        if( bytes != null ) {
            result = bytes.length;
        }
        return result;
    }
    
    @Override
    public StringBuffer toPlainText(StringBuffer sb, int indent) {
        String LINE_SEPARATOR = System.getProperty("line.separator");
        indent(sb, indent).append("MB (Message Begin) :     ").append(getMB()).append(LINE_SEPARATOR);
        indent(sb, indent).append("ME (Message End) :       ").append(getME()).append(LINE_SEPARATOR);
        indent(sb, indent).append("CF (Chunk Flag) :        ").append(getCF()).append(LINE_SEPARATOR);
        indent(sb, indent).append("SR (Short Record) :      ").append(getSR()).append(LINE_SEPARATOR);
        indent(sb, indent).append("IL (ID Length) :         ").append(getIL()).append(LINE_SEPARATOR);
        indent(sb, indent).append("TNF (Type Name Format) : ").append(NDEFUtils.getTNFName(getTNF())).append(LINE_SEPARATOR);
        indent(sb, indent).append("Type Length :            ").append(typeLength).append(LINE_SEPARATOR);
        indent(sb, indent).append("Payload Length :         ").append(payloadLength).append(LINE_SEPARATOR);
        if( getIL() ) {
            indent(sb, indent).append("ID Length:               ").append(getIDLength()).append(LINE_SEPARATOR);
        }
        String typeStr = null;
        if( type != null ) {
            typeStr = new String(type, Charset.forName("UTF-8"));
        }
        indent(sb, indent).append("Type:                    ").append(typeStr).append(LINE_SEPARATOR);
        if( getIL() ) {
            indent(sb, indent).append("ID:                      ").append(Arrays.toString(getIDBytes())).append(LINE_SEPARATOR);
        }
        return sb;
    }
        @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder(11, 47);
        builder.append(firstByte);
        builder.append(typeLength);
        builder.append(payloadLength);
        builder.append(idLength);
        builder.append(type);
        builder.append(id);
        return builder.toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj != null) {
            if (obj == this) {
                result = true;
            } else if (obj.getClass() == getClass()) {
                NDEFRecordHeader rhs = (NDEFRecordHeader)obj;
                EqualsBuilder builder = new EqualsBuilder();
                builder.append(firstByte, rhs.firstByte);
                builder.append(typeLength, rhs.typeLength);
                builder.append(payloadLength, rhs.payloadLength);
                builder.append(idLength, rhs.idLength);
                builder.append(type, rhs.type);
                builder.append(id, rhs.id);
                result = builder.isEquals();
            }
        }
        return result;
    }
    
    /**
     * Parses an array of bytes and returns a NDEF Record Header instance.
     * 
     * @param bytes
     *            The byte array representing a NDEF Message Header.
     * @return The NDEF Message Header instance.
     */
    public static NDEFRecordHeader parse(byte[] bytes) {
        return parse(bytes, 0);
    }
        /**
         * Reads fields in the order getBytes writes them, starting at offset and checking before
         * each read that enough bytes remain, so a short array raises IllegalArgumentException
         * rather than an index error. E.g. a non-short header with length bytes 0x00 0x00 0x01
         * 0x2C yields a payload length of 300. The type field is always set, to an empty array
         * when the type length is zero.
         */
        public static NDEFRecordHeader parse(byte[] bytes, int offset) {
        NDEFRecordHeader header = new NDEFRecordHeader();
        
        int index = offset;
        requireAvailable(bytes, index, 2);
        byte flags = (byte)(bytes[index++] & 0xFF);
        header.setFirstByte(flags);    
        byte type_length = (byte)(bytes[index++] & 0xFF);
        header.setTypeLength(type_length);    
        if( header.getSR() ) {
            requireAvailable(bytes, index, 1);
            int length = (bytes[index++] & 0xFF);
            header.setPayloadLength(length);
        } else {
            requireAvailable(bytes, index, 4);
            int byte3 = (bytes[index++] & 0xFF) << 24;
            int byte2 = (bytes[index++] & 0xFF) << 16;
            int byte1 = (bytes[index++] & 0xFF) << 8;
            int byte0 = (bytes[index++] & 0xFF);
            int length = byte3 | byte2 | byte1 | byte0;
            header.setPayloadLength(length);
        }
        if( header.getIL() ) {
            requireAvailable(bytes, index, 1);
            byte id_length = bytes[index++];
            header.setIDLength(id_length);    
        }
            // Lengths are unsigned bytes, so masking with 0xFF turns a stored 0xC8 into 200 rather
            // than -56.
            int typeSize = type_length & 0xFF;
            requireAvailable(bytes, index, typeSize);
            byte[] type_field = new byte[typeSize];
            System.arraycopy(bytes, index, type_field, 0, typeSize);
            header.setType(type_field);  
            index += typeSize;
            if( header.getIL() ) {
                int idSize = header.getIDLength() & 0xFF;
                requireAvailable(bytes, index, idSize);
                byte[] id_field = new byte[idSize];
                System.arraycopy(bytes, index, id_field, 0, id_field.length);
                header.setID(id_field);
            }
        
        return header;
    }
    
    /**
     * Compares count with the remaining length by subtraction, so index + count cannot overflow;
     * e.g. with 5 bytes, index 3 and count 4, the test 4 > 2 fails the check and throws.
     */
    private static void requireAvailable(byte[] bytes, int index, int count) {
        if( index < 0 || count > bytes.length - index ) {
            throw new IllegalArgumentException( "Could not parse bytes as NDEF Record Header.  Not enough bytes available." );
        }
    }
    
}
