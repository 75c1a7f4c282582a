/*
 * Abstract base for one NDEF record, holding its TNF, type, id and payload bytes, the raw bytes of
 * the whole record, and its verification flags. NDEFMessage.encode reads the TNF, type and id
 * through the getters and calls encodePayload to build each record's header and body. Equality and
 * hashing look only at the class and the id bytes. printPlainTextHeader renders the header fields,
 * but only after the full record bytes have been set.
 */
package com.pribenix.ndef;

import java.util.Arrays;

public abstract class NDEFRecord extends NDEFObject
{

    private byte tnf;
    private byte[] type;
    private byte[] payload;
    private byte[] id;
    /**
     * Raw bytes of the whole record; while this is null, printPlainTextHeader writes nothing.
     */
    private byte[] record;
    /**
     * The boolean flag and verificationState are stored separately, and neither setter updates the
     * other.
     */
    private boolean verified;
    private NDEFRecord.VerificationState verificationState = VerificationState.UNKNOWN;


    public NDEFRecord( byte tnf, byte[] type ) {
        this.tnf = tnf;
        this.type = type;
    }

    public void setTnf( byte tnf ) {
        this.tnf = tnf;
    }

    public byte getTnf() {
        return tnf;
    }

    public byte[] getType() {
        return type;
    }

    public void setType( byte[] type ) {
        this.type = type;
    }

    /**
     * NDEFMessage encoding calls this once per record, and the length of the result picks the
     * form: 255 bytes or fewer sets SR and writes a one-byte length, while more writes a four-byte
     * length.
     */
    public abstract byte[] encodePayload();
    public void setId( byte[] id ) {
        this.id = id;
    }

    public byte[] getId() {
        return id;
    }

    public boolean hasId() {
        return (id != null && id.length > 0);
    }

    public void setPayload( byte[] payload ) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }

    /**
     * The payload must be set first; a null payload throws NullPointerException here.
     */
    public int getPayloadSize() {
        return payload.length;
    }
    
    public void setVerified( boolean verified ) {
        this.verified = verified;
    }

    public boolean getVerified() {
        return verified;
    }
    
    public VerificationState getVerificationState() {
        return verificationState;
    }
    
    public void setVerificationState(VerificationState vs) {
        this.verificationState = vs;
    }

    public void setFullRecord( byte[] record ){
        this.record = record;
    }

    public byte[] getFullRecord( ) {
        return record;
    }


    /**
     * Only the id feeds the hash, so records that differ only in payload or type collide; a null
     * id hashes as 0, giving 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(id);
        return result;
    }

    /**
     * Two records of the same class with null or equal ids count as equal, even if their payloads
     * differ.
     */
    @Override
    public boolean equals( Object obj ) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        NDEFRecord other = (NDEFRecord) obj;
        if (!Arrays.equals(id, other.id))
            return false;
        return true;
    }
    
    public StringBuffer printPlainTextHeader(StringBuffer sb, int indentLevel) {

        final String LINE_SEPARATOR = System.getProperty("line.separator");
        if (record != null){

            int sr = 0;
            // SR is worked out from the payload length, not read from the stored header: a
            // 255-byte payload gives 1, 256 bytes gives 0, and a null payload gives 1.
            if (payload != null && payload.length > 255)
                sr = 0;
            else
                sr = 1;

            int il = 0;
            if (id != null && id.length != 0)
                il = 1;
            else
                il = 0;

            // A TNF outside 0 to 7 has no entry in the lookup, so "null" is appended.
            String tnfName = NDEFConstants.getTNFName(tnf);
            String typeStr = "";
            // If the type is null, the exception is swallowed and the Type line is left blank.
            try {
                typeStr = new String(getType(),"UTF-8");
            } catch (Exception e) {

            }

            String idStr = null;
            byte[] id = getId();
            if (id != null && id.length > 0) {
                try {
                    idStr = new String(getId(),"UTF-8");
                } catch (Exception e) {

                }
            }

            indent(sb, indentLevel).append("SR:   ").append(sr).append(LINE_SEPARATOR);
            indent(sb, indentLevel).append("IL:   ").append(il).append(LINE_SEPARATOR);
            indent(sb, indentLevel).append("TNF:  ").append(tnfName).append(LINE_SEPARATOR);
            indent(sb, indentLevel).append("Type: ").append(typeStr).append(LINE_SEPARATOR);
            if (idStr != null)
                indent(sb, indentLevel).append("ID:   ").append(idStr).append(LINE_SEPARATOR);
        }

        return sb;

    }
    
    /**
     * Each state carries a one-byte code and a display name; UNKNOWN_VERSION's display name
     * differs from its constant name.
     */
    public static enum VerificationState {

        
        UNKNOWN((byte)0x00, "UNKNOWN"),            
        SIGNED_VALID((byte)0x01,"SIGNED_VALID"),
        NOT_SIGNED((byte)0x02,"NOT_SIGNED"),
        UNKNOWN_VERSION((byte)0x03,"UNKNOWN_SIG_RECORD_VERSION"), 
        UNKNOWN_CERT_FORMAT((byte)0x04,"UNKNOWN_CERT_FORMAT"), 
        NO_CERT_CHAIN((byte)0x05,"NO_CERT_CHAIN"), 
        INVALID_CERT_CHAIN((byte)0x06,"INVALID_CERT_CHAIN"), 
        INVALID_SIGNATURE((byte)0x07,"INVALID_SIGNATURE"), 
        EXPIRED((byte)0x08,"EXPIRED"), 
        NOT_YET_VALID((byte)0x09,"NOT_YET_VALID"), 
        UNKNOWN_ROOT((byte)0x0a,"UNKNOWN_ROOT"), 
        MISSING_PUBLIC_KEY((byte)0x0b,"MISSING_PUBLIC_KEY"), 
        MISSING_ROOT((byte)0x0c,"MISSING_ROOT");

        private byte value;
        private String name;
        
        private VerificationState(byte value, String name) {
            this.value = value;
            this.name = name;
        }
        
        public byte getValue() {
            return value;
        }
        
        public String getName() {
            return name;
        }
    }

    
}
