package com.pribenix.nfc;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Class to represent a Text Well Known Record.
 */
public class TextRecord extends WellKnownRecord implements Serializable {

    private static final long serialVersionUID = -4814183746276504037L;

    // This is the byte representation of the Well Known Type of the record
    /** Byte representation of type for equality when comparing two TextRecords */
    public static final byte[] TYPE = new byte[]{0x54};

    /**
     * The status byte carries both the language code length and the text encoding, so it must
     * agree with languageCode for the payload to parse back.
     */
    private Status status;
    private String languageCode;
    private String text;

    /**
     * Construct Text Record with a text value, language code and status.
     *
     * @param languageCode The language code of language to use for enclosed text
     * @param status The status
     * @param text The text
     */
    public TextRecord(String languageCode, Status status, String text) {
        super(TYPE);
        // The status is used as given and is not derived from languageCode. Its low five bits must
        // equal the language code byte count, or a parser splits the language code and the text at
        // the wrong place.
        this.languageCode = languageCode;
        this.status = status;
        setText(text);
    }


    /**
     * Construct Text Record with a text value.  Uses "en" for language code and UTF-8 for encoding.
     *
     * @param text The text
     */
    public TextRecord(String text) {
        super(TYPE);
        this.languageCode = "en";
        // Fields are assigned before setText, because setText calls setPayloadSize.
        this.status = new Status(this.languageCode);
        setText(text);
    }

    /**
     * Construct an empty Text Record.  Uses "en" for language code and UTF-8 for encoding.
     */
    public TextRecord() {
        super(TYPE);
        this.languageCode = "en";
        this.status = new Status(this.languageCode);
        setText("");
    }

    /**
     * Get the Well Known Text Status.
     *
     * @return Well Known Text Status
     */
    public Status getStatus() {
        return status;
    }

    /**
     * Get the status as byte.
     *
     * @return Well Known Text Status as byte
     */
    public byte getStatusByte() {
        return status.getValue();
    }

    /**
     * Set the status based on the provided status byte
     *
     * @param value The status byte to use to construct the Status
     */
    public void setStatus(byte value) {
        this.status = new Status(value);
        setPayloadSize();
    }

    /**
     * Set the status
     *
     * @param value The Status
     */
    public void setStatus(Status value) {
        this.status = value;
        setPayloadSize();
    }




    /**
     * Get the language code
     *
     * @return String Language Code
     */
    public String getLanguageCode() {
        return languageCode;
    }

    /**
     * Get the language code as an encoded byte array
     *
     * @return Language Code as an encoded byte array
     */
    public byte[] getLanguageCodeBytes() {
        // Gives one byte per character. This count is what the status length bits must match, e.g.
        // "en" gives 2.
        return languageCode.getBytes(Charset.forName("US-ASCII"));
    }

    /**
     * Set the language code
     *
     * @param value String Language Code
     */
    public void setLanguageCode(String value) {
        // The status length bits follow the new code; the encoding and other bits are kept.
        this.status = new Status((byte) ((status.getValue() & 0xE0) | new Status(value).getValue()));
        this.languageCode = value;
        setPayloadSize();
    }
    
    /**
     * Set the language code based on the encoded payloadBytes value
     *
     * @param value Encoded Language Code
     */
    public void setLanguageCode(byte[] value) {
        setLanguageCode(new String(value, Charset.forName("US-ASCII")));
    }    

    /**
     * Get the text value
     *
     * @return Text value
     */
    public String getText() {
        return text;
    }

    /**
     * Get the text value as encoded byte array
     *
     * @return Text value as encoded byte array
     */
    public byte[] getTextBytes() {
    	// For UTF_16 the JDK "UTF-16" encoder writes a big-endian byte order mark first, so "Hi"
    	// becomes 6 bytes: FE FF 00 48 00 69.
    	return (text != null) ? text.getBytes(Charset.forName(status.getEncoding().toString())) : null;
    }

    /**
     * Set the text value
     *
     * @param value Text value
     */
    public void setText(String value) {
        // Null is stored as "", so text is never null and getPayloadBytes can write it without a
        // check.
        this.text = (value == null) ? "" : value;
        setPayloadSize();
    }
    
    /**
     * Set the text value from a byte array
     *
     * @param bytes Encoded Text value
     */
    public void setText(byte[] bytes) {
        // Decodes with the current status encoding, so the status must be set first. parse calls
        // setStatus before this.
        this.text = (bytes != null) ? new String(bytes, Charset.forName(status.getEncoding().toString())) : "";
        setPayloadSize();
    }    

    @Override
    public byte[] getPayloadBytes() {

    	// Layout is the status byte, then the language code bytes, then the text. "en" with UTF-8
    	// text "Hi" gives 5 bytes: 0x02, 'e', 'n', 'H', 'i'.
    	byte statusByte = getStatusByte();
        byte[] languageCodeBytes = getLanguageCodeBytes();
        byte[] textBytes = getTextBytes();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(statusByte);
        stream.write(languageCodeBytes, 0, languageCodeBytes.length);
        stream.write(textBytes, 0, textBytes.length);

        return stream.toByteArray();
    }

    @Override
    public StringBuffer toPlainText(StringBuffer builder, int indent) {

        final String LINE_SEPARATOR = System.getProperty("line.separator");

        indent(builder, indent).append(TextRecord.class.getSimpleName() + " {").append(LINE_SEPARATOR);

        // Header
        indent(builder, indent + 1).append("Header {").append(LINE_SEPARATOR);
        getHeader().toPlainText(builder, indent + 2);
        indent(builder, indent + 1).append("}").append(LINE_SEPARATOR);


        // Payload
        String displayText = text.length() > 0 ? text : "<Empty>";
        String displayEncoding = status.getEncoding().toString();
        indent(builder, indent + 1).append("Payload {").append(LINE_SEPARATOR);

            // Payload - Text
            indent(builder, indent + 2).append("Text: ").append(displayText).append(LINE_SEPARATOR);

            // Payload - Encoding
            indent(builder, indent + 2).append("Encoding: ").append(displayEncoding).append(LINE_SEPARATOR);

            // Payload - Language Code
            indent(builder, indent + 2).append("Language Code: ").append(languageCode).append(LINE_SEPARATOR);

        indent(builder,indent + 1).append("}").append(LINE_SEPARATOR);

        indent(builder, indent).append("}").append(LINE_SEPARATOR);

        return builder;
    }

    @Override
    public int hashCode() {

        // Hashes the same fields that equals compares.
        HashCodeBuilder builder = new HashCodeBuilder(17, 59);

        builder.appendSuper(super.hashCode());
        builder.append(status);
        builder.append(languageCode);
        builder.append(text);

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

            TextRecord rhsRecord = (TextRecord) rhs;

            EqualsBuilder builder = new EqualsBuilder();
            builder.appendSuper(super.equals(rhs));
            // Status compares its whole byte, so bits 5 and 6, which neither Status getter reads,
            // still affect equality.
            builder.append(status, rhsRecord.status);
            builder.append(languageCode, rhsRecord.languageCode);
            builder.append(text, rhsRecord.text);

            return builder.isEquals();
        }
    }

    /**
     * Parse raw bytes into a TextRecord.
     * 
     * @param rawBytes The raw byte array with encoded bytes
     * @return TextRecord
     */
    public static TextRecord parse(byte[] rawBytes) {

    	return parse(rawBytes, 0);
    }
    
    /**
     * Parse raw bytes into a TextRecord.
     * 
     * @param rawBytes The raw byte array with encoded bytes
     * @param offset The offset in the array where the encoded TextRecord bytes start
     * @return TextRecord
     */
    public static TextRecord parse(byte[] rawBytes, int offset) {

    	return parse(rawBytes, offset, null);

    }    

    /**
     * Parse raw bytes into a TextRecord.  If the NDEFRecordHeader has already been
     * parsed then it can be passed in to avoid double parsing.
     *
     * @param rawBytes The raw byte array with encoded bytes
     * @param offset The offset in the array where the encoded TextRecord bytes start
     * @param header The header if already parsed, or NULL
     * @return TextRecord
     */
    public static TextRecord parse(byte[] rawBytes, int offset, NDEFRecordHeader header) {

    	// Starts from the empty defaults, and every field is overwritten below.
    	TextRecord record = new TextRecord();

        if (header == null)
            header = NDEFRecordHeader.parse(rawBytes, offset);

        RecordType type = header.getType();

        if (type != RecordType.WELL_KNOWN_TEXT_RECORD)
            throw new IllegalArgumentException("Could not parse bytes as Text Record.  " +
                                               "Header bytes not set correct.  Type found = " + type.toString());

        // Set Header
        record.setHeader(header);

        int pos = offset + header.getSize();
        int payloadLength = header.getPayloadLength();

        // The first test guarantees the status byte exists. Comparing pos with length minus
        // payloadLength avoids the int overflow that pos + payloadLength could hit with a large
        // header length.
        if (payloadLength < 1 || pos < 0 || pos > rawBytes.length - payloadLength)
            throw new IllegalArgumentException("Could not parse bytes as Text Record.  " +
                                               "Payload length does not match available bytes.");

        // Set Status
        byte statusByte = (byte) (rawBytes[pos] & 0xFF);
        pos += 1;
        
        // Must come before setText so the text is decoded with the encoding this byte selects.
        record.setStatus(statusByte);

        // Set Language
        int languageLength = record.getStatus().getLanguageCodeLength();

        // languageLength is at most 31 because of the mask. This check keeps textLength from going
        // negative. Empty text, where languageLength equals payloadLength - 1, is accepted.
        if (languageLength > payloadLength - 1)
            throw new IllegalArgumentException("Could not parse bytes as Text Record.  " +
                                               "Language code length exceeds payload length.");

        byte[] languageBytes = new byte[languageLength];

        System.arraycopy(rawBytes, pos, languageBytes, 0, languageBytes.length);
        pos += languageLength;
        
        record.setLanguageCode(languageBytes);

        // Set Text
        int textLength = payloadLength - languageLength - 1;
        // Example: a payload of 5 with a language length of 2 leaves 5 - 2 - 1 = 2 text bytes.
        byte[] textBytes = new byte[textLength];
        System.arraycopy(rawBytes, pos, textBytes, 0, textBytes.length);

        record.setText(textBytes);

        return record;
    }

    /**
     * Text encodings for Well Known Text Records.
     */
    public enum Encoding {

        /**
         * These strings are passed to Charset.forName, so they must be valid charset names.
         */
        UTF_8("UTF-8"),
        UTF_16("UTF-16");

        String value;

        Encoding(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Class to represent the Well Known Text Record Status byte.
     */
    public class Status implements Serializable {

        /**
         * Status is an inner class, so it can only be created through a TextRecord instance, and
         * serializing it also writes that record.
         */
        private static final long serialVersionUID = -2980229861997687410L;

        private byte value;

        /**
         * 31 is the largest length that fits in the five low bits of the status byte.
         */
        private static final byte MAX_LANGUAGE_CODE_LENGTH = 31;

        /**
         * Construct Status for provided status value
         * 
         * @param value Status value
         */
        public Status(byte value) {
            this.value = value;
        }

        /**
         * Construct Status for provided Language Code.
         * Assuming Text is encoding in UTF-8 Encoding.
         * 
         * @param languageCode Language Code
         */
        public Status(String languageCode) {
            this(languageCode, false);
        }


        /**
         * Construct Status for provided Language Code.
         * 
         * @param languageCode Language Code
         * @param isUTF16 If Text is encoded in UTF-16
         */
        public Status(String languageCode, boolean isUTF16) {
                
            // Checks the character count, which equals the byte count getLanguageCodeBytes
            // produces only when every character is ASCII.
            if (languageCode.length() > MAX_LANGUAGE_CODE_LENGTH)
                throw new IllegalArgumentException("Language code cannot exceed " + MAX_LANGUAGE_CODE_LENGTH + " bytes.");

            // Lower 5 bits is the language code length
            value = (byte) (languageCode.length());

            // The high bit signifies if the Text is encoded in
            // UTF-16 (If 1) or UTF-8 (IF 0)
            if (isUTF16)
                value = (byte) (value + 0x80);

        }


        /**
         * Get Status Byte
         * @return Status Byte
         */
        public byte getValue() {
            return value;
        }

        /**
         * Get Language Code Length from Status
         * 
         * @return Language Code Length from Status
         */
        public byte getLanguageCodeLength() {
            // Keeps bits 0 to 4, so the result is always 0 to 31 and never negative.
            return (byte) (value & 0x1F);
        }

        /**
         * Get the enclosed Text encoding.
         * UTF_8 or UTF_16
         *
         * @return The enclosed Text encoding
         */
        public Encoding getEncoding() {
            // Only bit 7 is read. Bits 5 and 6 have no effect on the encoding.
            return ((value & 0x80) != 0) ? Encoding.UTF_16 : Encoding.UTF_8;
        }

        @Override
        public int hashCode() {

            HashCodeBuilder builder = new HashCodeBuilder(29, 71);
            builder.append(value);
            return builder.toHashCode();
        }

        @Override
        public boolean equals(Object rhs) {

            boolean isEquals;

            if (rhs == null)
                isEquals = false;

            else if (rhs == this)
                isEquals = true;

            else if (rhs.getClass() != getClass())
                isEquals = false;

            else {

                Status rhsStatus = (Status) rhs;
                isEquals = new EqualsBuilder().append(value, rhsStatus.value).isEquals();

            }

            return isEquals;
        }
    }
}
