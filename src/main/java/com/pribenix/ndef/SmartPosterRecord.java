/*
 * Represents a record whose type-name format is Well Known and whose type is the two bytes
 * 'S','p', keeping its payload as raw bytes rather than decoding what is inside it. The parsing
 * constructor checks the TNF and type and throws on anything else, while the no-argument
 * constructor starts from the fixed TYPE. encodePayload hands back the stored payload unchanged,
 * and both text methods show the payload as hex or as a placeholder when it is missing or empty.
 */
package com.pribenix.ndef;

import java.nio.charset.Charset;

public class SmartPosterRecord extends NDEFRecord {
	/** The record type for Smart Poster records. */
	public static byte[] TYPE = { 83 /* 'S' */, 112 /* 'p' */ };

	/** The UTF-8 charset. */
	public static final Charset UTF8 = Charset.forName("UTF-8");

	public SmartPosterRecord(byte[] record, byte headerFlags, byte[] type,
			byte[] id, byte[] payload) {
		// The header flags are masked with TNF_MASK so only the type-name format reaches the
		// parent; the same masked value is checked next.
		super((byte) (headerFlags & NDEFConstants.TNF_MASK), type);
		byte tnf = (byte) (headerFlags & NDEFConstants.TNF_MASK);
		// The type must be exactly the two bytes 83 and 112, the same as TYPE; any other length or
		// content is rejected.
		if ((tnf != NDEFConstants.TNF_WELL_KNOWN) || (type.length != 2) || (type[0] != 83)
				|| (type[1] != 112)) {
			throw new IllegalArgumentException(
					"A Well Known Type SmartPoster is Expected!");
		}
		// These run only after the check passes, so a rejected record never gets its fields
		// stored.
		setFullRecord(record);
		setId(id);
		setPayload(payload);
	}

	public SmartPosterRecord() {
		super(NDEFConstants.TNF_WELL_KNOWN, TYPE);
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		/* Prime Numbers */
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + getPayload().hashCode();
		return result;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// Identity returns true at once; otherwise the parent's equals and an exact class match
		// must both hold.
		boolean result = true;
		if (this != obj) {
			if (!super.equals(obj))
				result = false;
			else if (getClass() != obj.getClass())
				result = false;
		}
		return result;
	}

	@Override
	public byte[] encodePayload() {
		return getPayload();
	}

	/**
	 * Uses the parent's bytesToHexString; a null or zero-length payload gives "- empty payload -"
	 * instead.
	 */
	public String getPayloadString() {
		String payloadString = null;
		byte[] payload = getPayload();
		if ((null != payload) && (payload.length > 0)) {
			payloadString = super.bytesToHexString(payload);
		} else {
			payloadString = "- empty payload -";
		}
		return payloadString;
	}

	@Override
	public StringBuffer toPlainText(StringBuffer buffer, int indent) {
		String LINE_SEPARATOR = System.getProperty("line.separator");

		indent(buffer, indent).append("SmartPoster {").append(LINE_SEPARATOR);

		// The header and payload lines sit one level deeper than the "SmartPoster {" line that
		// opens the block.
		printPlainTextHeader(buffer, indent + 1);

		String payloadString = null;
		byte[] payload = getPayload();
		if ((payload != null) && (payload.length > 0)) {
			payloadString = super.bytesToHexString(payload);
		} else {
			payloadString = "- empty payload -";
		}
		indent(buffer, indent + 1).append("Payload (hex): ")
				.append(payloadString).append(LINE_SEPARATOR);

		indent(buffer, indent).append("}").append(LINE_SEPARATOR);

		return buffer;
	}
}
