package com.pribenix.ndef;

import java.nio.charset.Charset;

import com.pribenix.ndef.exception.NDEFEncodingException;

/**
 * Text record (well-known type "T"). The payload is a status byte (bit 7 set for UTF-16, bits 0-5
 * the length of the language code), the language code in US-ASCII, then the text.
 */
public class TextRecord extends NDEFRecord {
	/** The record type for Text records. */
	public static byte[] TYPE = { 84 /* 'T' */ };

	/** The UTF-8 charset. */
	public static final Charset UTF8 = Charset.forName("UTF-8");

	private String languageCode;
	private String text;

	public TextRecord(byte[] record, byte headerFlags, byte[] type,
			byte[] id, byte[] payload) throws NDEFEncodingException {
		super((byte) (headerFlags & NDEFConstants.TNF_MASK), type);
		setFullRecord(record);
		setId(id);
		setPayload(payload);

		// "en-US" in UTF-8 gives the status byte 0x05.
		if ((payload.length < 1) || (1 + (payload[0] & 0x3F) > payload.length)) {
			throw new NDEFEncodingException(
					"Text record payload is shorter than its status byte and language code");
		}
		int languageLength = payload[0] & 0x3F;
		Charset charset = ((payload[0] & 0x80) != 0) ? Charset.forName("UTF-16") : UTF8;
		languageCode = new String(payload, 1, languageLength, Charset.forName("US-ASCII"));
		text = new String(payload, 1 + languageLength, payload.length - 1 - languageLength, charset);
	}

	public String getText() {
		return text;
	}

	@Override
	public byte[] encodePayload() {
		return getPayload();
	}

	@Override
	public StringBuffer toPlainText(StringBuffer buffer, int indent) {
		String LINE_SEPARATOR = System.getProperty("line.separator");

		indent(buffer, indent).append("TextRecord {").append(LINE_SEPARATOR);

		printPlainTextHeader(buffer, indent + 1);

		indent(buffer, indent + 1).append("Language: ").append(languageCode)
				.append(LINE_SEPARATOR);
		indent(buffer, indent + 1).append("Text: ").append(text)
				.append(LINE_SEPARATOR);

		indent(buffer, indent).append("}").append(LINE_SEPARATOR);

		return buffer;
	}
}
