/*
 * A well-known NDEF record whose payload is a version byte, the bytes of a Signature, then the
 * bytes of an optional CertificateChain. getPayloadBytes writes that layout, and each setter that
 * changes it calls setPayloadSize afterwards, as the constructor does once the default signature
 * exists. parse uses a header it is given or parses one at the offset, and rejects any header that
 * getType does not classify as a signature record. It then checks that the declared payload fits
 * in the array and reads the version, the signature fields and, if payload bytes remain, the
 * certificate chain.
 */
package com.pribenix.nfc;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SignatureRecord extends WellKnownRecord implements Serializable {
	private static final long serialVersionUID = -611461965346872011L;
	
    /**
     * Compared by content against a header's type bytes in NDEFRecordHeader.getType to recognise
     * this record.
     */
    public static byte[] TYPE = new byte[] { 0x53, 0x69, 0x67 };
    /**
     * Default version byte, written first in the payload; parse replaces the instance value with
     * whatever byte it reads.
     */
    public static byte VERSION = 0x20;
    
    /**
     * There is no setter, so only parse changes it from the default; getVersion does not read it.
     */
    private byte version = VERSION;
    /**
     * Starts as a Signature with no signature present, so a fresh record's payload is the version
     * byte followed by one signature byte.
     */
    private Signature signature = new Signature();
    private CertificateChain certificateChain = null;
	
    /**
     * Field initializers run after super(TYPE) returns, so setPayloadSize runs with the default
     * version and signature already assigned.
     */
    public SignatureRecord() {
    	super(TYPE);
    	setPayloadSize();
    }
    
    public byte getVersionByte() {
    	return version;
    }
    
    /**
     * Returns fixed text without reading the version byte, so a parsed record with another version
     * byte still reports these values.
     */
    public String getVersion() {
        return "2.0";
    }

    public String getMajorVersion() {
        return "2";
    }
    
    public String getMinorVersion() {
        return "0";
    }
    
    public Signature getSignature() {
    	return signature;
    }
    
    /**
     * A null signature is allowed: getPayloadBytes then writes no signature bytes and toPlainText
     * prints "Signature : null".
     */
    public void setSignature(Signature signature) {
        this.signature = signature;
        setPayloadSize();
    }
    
    public CertificateChain getCertificateChain() {
        return certificateChain;
    }
    
    public void setCertificateChain( CertificateChain certificateChain ) {
        this.certificateChain = certificateChain;
        setPayloadSize();
    }
    
    /**
     * Writes the fields in the order parse reads them. With no certificate chain the payload ends
     * right after the signature bytes, and that is how parse knows no chain follows.
     */
    @Override
    public byte[] getPayloadBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(version);
        if( signature != null ) {
            byte[] signatureBytes = signature.getBytes();
            out.write( signatureBytes, 0, signatureBytes.length );
        }
        if( certificateChain != null ) {
            byte[] certificateChainBytes = certificateChain.getBytes();
            out.write( certificateChainBytes, 0, certificateChainBytes.length );
        }
        return out.toByteArray();
    }
    
    @Override
    public StringBuffer toPlainText(StringBuffer sb, int indent) {
        String LINE_SEPARATOR = System.getProperty("line.separator");
        indent(sb, indent).append("SignatureRecord {").append(LINE_SEPARATOR);
        indent(sb, indent + 1).append("Header {").append(LINE_SEPARATOR);
        getHeader().toPlainText(sb, indent + 2);
        indent(sb, indent + 1).append("}").append(LINE_SEPARATOR);
        indent(sb, indent + 1).append("Payload {").append(LINE_SEPARATOR);
        indent(sb, indent + 2).append("Version : ").append(getVersion()).append(LINE_SEPARATOR);
        if( signature != null  ) {
            signature.toPlainText(sb, indent + 2);
        } else {
            indent(sb, indent + 2).append("Signature : null").append(LINE_SEPARATOR);
        }
        if( certificateChain != null  ) {
            certificateChain.toPlainText(sb, indent + 2);
        } else {
            indent(sb, indent + 2).append("Certificate Chain : null").append(LINE_SEPARATOR);
        }
        indent(sb, indent + 1).append("}").append(LINE_SEPARATOR);
        indent(sb, indent).append("}").append(LINE_SEPARATOR);
        return sb;
    }
    
    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder(37, 67);
        builder.appendSuper(super.hashCode());
        builder.append(version);
        builder.append(signature);
        builder.append(certificateChain);
        return builder.toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if( obj != null ) {
            if( obj == this ) {
                result = true;
            } else if( obj.getClass() == getClass() ) {
                SignatureRecord rhs = (SignatureRecord)obj;
                EqualsBuilder builder = new EqualsBuilder();
                builder.appendSuper(super.equals( obj ));
                builder.append(version, rhs.version);
                builder.append(signature, rhs.signature);
                builder.append(certificateChain, rhs.certificateChain);
                result = builder.isEquals();
            }        
        }
        return result;
    }
    
    /**
     * Parses an array of bytes and returns a Signature Record instance.
     * 
     * @param bytes
     *            The byte array representing a raw Signature Record data.
     * @return The Signature Record instance.
     */
    public static SignatureRecord parse(byte[] bytes) {
    	return parse(bytes, 0);
    }
    
    /**
     * Parses an array of bytes and returns a Signature Record instance.
     * 
     * @param bytes
     *            The byte array representing a raw Signature Record data.
     * @return The Signature Record instance.
     */
    public static SignatureRecord parse(byte[] bytes, int offset) {
    	return parse(bytes,  offset, null);
    }
    
    /**
     * Parses an array of bytes and returns a Signature Record instance.
     * 
     * @param bytes
     *            The byte array representing a raw Signature Record data.
     * @return The Signature Record instance.
     */
    public static SignatureRecord parse(byte[] bytes, int offset, NDEFRecordHeader header) {
    	SignatureRecord result = new SignatureRecord();
        // A supplied header is used as is, but offset must still point at the header's first byte,
        // since the payload is located at offset plus the header's serialized size.
        NDEFRecordHeader recordHeader = header;
        if( recordHeader == null ) {
        	recordHeader = NDEFRecordHeader.parse(bytes, offset);
        }
        // getType never returns null. Any other classification raises IllegalArgumentException
        // naming the type found, including UNKNOWN for a well-known header with other type bytes.
        RecordType type = recordHeader.getType();
        if( type != RecordType.WELL_KNOWN_SIGNATURE_RECORD ) {
            throw new IllegalArgumentException( "Could not parse bytes as Signature Record.  Header bytes not set correct.  Type found = " + type.toString() );
        } else {
        	result.setHeader( recordHeader );
        }
        
        // The payload starts right after the header; e.g. a 7-byte header at offset 0 puts the
        // version byte at index 7.
        int index = offset + recordHeader.getSize();
        int payloadLength = recordHeader.getPayloadLength();
        // At least one payload byte is required because the version byte is read unconditionally.
        // The bound is tested by subtraction so it cannot overflow; e.g. with 20 bytes and index
        // 7, a payload length of 13 fits and 14 is rejected.
        if( payloadLength < 1 || index < 0 || index > bytes.length - payloadLength ) {
            throw new IllegalArgumentException( "Could not parse bytes as Signature Record.  Payload length does not match available bytes." );
        }
        // end marks the payload's last byte plus one and decides whether a certificate chain
        // follows the signature.
        int end = index + payloadLength;
        result.version = bytes[index++];
        
        // Read back what Signature.getBytes writes: with no signature present, the type byte alone.
        Signature signature = new Signature();
        signature.setURIPresent( ( bytes[index] & 0x80 ) != 0 );
        signature.setSignatureType( SignatureType.toSignatureType( bytes[index++] & 0x7F ) );
        // Without a signature, the next byte, if any, starts the certificate chain. Otherwise the
        // hash type, a big-endian length and that many UTF-8 bytes follow; e.g. length bytes 0x00
        // 0x40 cover 64 bytes.
        if( signature.getSignatureType() != SignatureType.NO_SIGNATURE_PRESENT ) {
            signature.setHashType( HashType.toHashType( bytes[index++] ) );
            int length = ( ( bytes[index++] & 0xFF ) << 8 ) | ( bytes[index++] & 0xFF );
            signature.setSignatureOrURI( new String( bytes, index, length, Charset.forName( "UTF-8" ) ) );
            // Moves past the value, so index points at the chain's first byte or at end.
            index += length;
        }
        // setSignature and setCertificateChain each call setPayloadSize after assigning.
        result.setSignature( signature );
        
        // The certificate chain is optional: format in bits 4-6 and count in bits 0-3, then
        // each certificate with its two-byte length.
        if( index < end ) {
            CertificateChain certificateChain = new CertificateChain();
            int firstByte = bytes[index++] & 0xFF;
            certificateChain.setCertificateFormat( CertificateFormat.toCertificateFormat( (byte)( ( firstByte >> 4 ) & 0x07 ) ) );
            // E.g. a first byte of 0x12 gives format code 1 and a count of 2; a count of zero adds
            // no certificates.
            for( int i = 0; i < ( firstByte & 0x0F ); i++ ) {
                int length = ( ( bytes[index++] & 0xFF ) << 8 ) | ( bytes[index++] & 0xFF );
                byte[] certificate = new byte[length];
                System.arraycopy( bytes, index, certificate, 0, length );
                certificateChain.addCertificate( certificate );
                index += length;
            }
            result.setCertificateChain( certificateChain );
        }
        
    	// The record spans the header size plus the payload length from offset; index itself is
    	// not reported to the caller.
    	return result;
    }

}
