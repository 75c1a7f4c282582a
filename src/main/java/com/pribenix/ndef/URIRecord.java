package com.pribenix.ndef;

import java.nio.charset.Charset;

import com.pribenix.ndef.exception.NDEFEncodingException;
import com.pribenix.nfc.NDEFUtils;

/**
 * URI record (well-known type "U"). The payload is a URI identifier code, which stands for a
 * prefix, then the rest of the URI in UTF-8.
 */
public class URIRecord extends NDEFRecord {
	/** The record type for URI records. */
	public static byte[] TYPE = { 85 /* 'U' */ };

	/** The UTF-8 charset. */
	public static final Charset UTF8 = Charset.forName("UTF-8");

	private String uri;

	public URIRecord(byte[] record, byte headerFlags, byte[] type,
			byte[] id, byte[] payload) throws NDEFEncodingException {
		super((byte) (headerFlags & NDEFConstants.TNF_MASK), type);
		setFullRecord(record);
		setId(id);
		setPayload(payload);

		if (payload.length < 1) {
			throw new NDEFEncodingException("URI record payload has no identifier code");
		}
		// Codes with no entry in the table (0x24 and above are reserved) add no prefix.
		String prefix = NDEFUtils.URI_IDENTIFIER_CODE_MAP.get(payload[0]);
		uri = ((prefix == null) ? "" : prefix)
				+ new String(payload, 1, payload.length - 1, UTF8);
	}

	/**
	 * The whole URI, its prefix code expanded: code 0x01 and "example.com" give
	 * "http://www.example.com".
	 */
	public String getURI() {
		return uri;
	}

	@Override
	public byte[] encodePayload() {
		return getPayload();
	}

	@Override
	public StringBuffer toPlainText(StringBuffer buffer, int indent) {
		String LINE_SEPARATOR = System.getProperty("line.separator");

		indent(buffer, indent).append("URIRecord {").append(LINE_SEPARATOR);

		printPlainTextHeader(buffer, indent + 1);

		indent(buffer, indent + 1).append("URI: ").append(uri)
				.append(LINE_SEPARATOR);

		indent(buffer, indent).append("}").append(LINE_SEPARATOR);

		return buffer;
	}
}
