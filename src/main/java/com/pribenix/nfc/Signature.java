/*
 * Holds the signature part of a Signature Record payload: a URI-present flag, a signature type, a
 * hash type and the signature-or-URI text. getBytes writes one byte carrying the flag in bit 7 and
 * the type code in bits 0–6, an optional hash type byte, then a two-byte big-endian length and the
 * UTF-8 bytes of the text. SignatureRecord places these bytes in its payload after the version
 * byte, and its parse reads the same layout back. A new instance has no signature, hash or text
 * and serializes to a single byte.
 */
package com.pribenix.nfc;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Signature extends NDEFObject implements Serializable {
    private static final long serialVersionUID = -4155835169273564695L;
    
    /** URI Present (Specifies the signature is not in this NDEF message.  If this field is set, a URI to the signature must be embedded in the signature / URI field) **/ 
    private boolean uriPresent = false;
    /** Signature Type **/ 
    private SignatureType signatureType = SignatureType.NO_SIGNATURE_PRESENT;
    /** Signature Hash Type **/ 
    private HashType hashType = null;
    /** Signature or URI **/ 
    private String signatureOrURI = null;
    
    public Signature() { }
    
    public boolean getURIPresent() {
        return uriPresent;
    }
    
    public void setURIPresent(boolean uriPresent) {
        this.uriPresent = uriPresent;
    }
    
    public SignatureType getSignatureType() {
        return signatureType;
    }
    
    /**
     * getFirstByte and toPlainText use this value without a null check, so it must not be set to
     * null.
     */
    public void setSignatureType(SignatureType signatureType) {
        this.signatureType = signatureType;
    }
    
    public HashType getHashType() {
        return hashType;
    }
    
    public void setHashType(HashType hashType) {
        this.hashType = hashType;
    }
    
    /**
     * Counts the UTF-16 characters of the text, while getLengthBytes counts its UTF-8 bytes, so
     * the two differ for non-ASCII text; e.g. "é" gives 1 here and a written length of 2.
     */
    public int getLength() {
        return signatureOrURI == null ? 0 : signatureOrURI.length();
    }
    
    public String getSignatureOrURI() {
        return signatureOrURI;
    }
    
    public void setSignatureOrURI(String signatureOrURI) {
        this.signatureOrURI = signatureOrURI;
    }
    
    /**
     * The hash byte and the length-plus-text are each written only when set. SignatureRecord.parse
     * expects both whenever the type is not NO_SIGNATURE_PRESENT, and neither otherwise, so they
     * must be set together for the bytes to read back the same.
     */
    public byte[] getBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write( getFirstByte() );
        if( hashType != null ) {
            out.write( getHashTypeByte() );
        }
        if( signatureOrURI != null ) {
            byte[] lengthBytes = getLengthBytes();
            out.write( lengthBytes, 0, lengthBytes.length );
            byte[] signatureOrURIBytes = getSignatureOrURIBytes();
            out.write( signatureOrURIBytes, 0, signatureOrURIBytes.length );
        }
        return out.toByteArray();
    }
    
    public byte getFirstByte() {
        // Bit 7 is the URI present flag and bits 0-6 the signature type, e.g. 0x8B for ECDSA P256.
        return (byte)( ( uriPresent ? 0x80 : 0x00 ) | signatureType.getValue() );
    }
    
    /**
     * Throws NullPointerException when no hash type is set; getBytes calls it only after checking.
     */
    public byte getHashTypeByte() {
        return hashType.getValue();
    }
    
    /**
     * Writes the UTF-8 length as two big-endian bytes; e.g. 300 bytes gives 0x01 0x2C. Only the
     * low 16 bits are kept, so the text must encode to fewer than 65536 bytes. A null text throws
     * NullPointerException, which getBytes avoids by checking first.
     */
    public byte[] getLengthBytes() {
        int signatureOrURILength = getSignatureOrURIBytes().length;
        byte[] result = new byte[2];
        result[0] = (byte)( ( signatureOrURILength >> 8 ) & 0xFF );
        result[1] = (byte)( signatureOrURILength & 0xFF );
        return result;
    }
    
    /**
     * Returns null when no text is set; each call encodes afresh, so getBytes encodes the text
     * once for the length and once for the value.
     */
    public byte[] getSignatureOrURIBytes() {
        return signatureOrURI != null ? signatureOrURI.getBytes( Charset.forName( "UTF-8" ) ) : null;
    }
    
    @Override
    public StringBuffer toPlainText(StringBuffer sb, int indent) {
        String LINE_SEPARATOR = System.getProperty("line.separator");
        indent(sb, indent).append("Signature {").append(LINE_SEPARATOR);
        indent(sb, indent + 1).append("URI Present : ").append(uriPresent).append(LINE_SEPARATOR);
        indent(sb, indent + 1).append("Signature Type : ").append(signatureType.toString()).append(LINE_SEPARATOR);
        indent(sb, indent + 1).append("Hash Type : ").append( (hashType != null ? hashType.toString() : null) ).append(LINE_SEPARATOR);
        indent(sb, indent + 1).append("Signature / URI : ").append(signatureOrURI).append(LINE_SEPARATOR);
        indent(sb, indent).append("}").append(LINE_SEPARATOR);
        return sb;
    }
    
    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder(37, 83);
        builder.append(uriPresent);
        builder.append(signatureType);
        builder.append(hashType);
        builder.append(signatureOrURI);
        return builder.toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if( obj != null ) {
            if( obj == this ) {
                result = true;
            } else if( obj.getClass() == getClass() ) {
                Signature rhs = (Signature)obj;
                EqualsBuilder builder = new EqualsBuilder();
                builder.append(uriPresent, rhs.uriPresent);
                builder.append(signatureType, rhs.signatureType);
                builder.append(hashType, rhs.hashType);
                builder.append(signatureOrURI, rhs.signatureOrURI);
                result = builder.isEquals();
            }        
        }
        return result;
    }

}
