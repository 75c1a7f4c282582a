/*
 * Wraps a record of any type and keeps its payload as raw bytes. The constructor masks the
 * type-name format out of the header flags and stores the full record, id and payload without
 * checking the type. equals and hashCode defer wholly to the parent. toPlainText prints the header
 * through the parent and the payload as hex.
 */
package com.pribenix.ndef;

public class UnknownRecord extends NDEFRecord {

	/**
	 * No TNF or type check here, so any record reaching this constructor is accepted.
	 */
	public UnknownRecord(byte[] record, byte headerFlags, byte[] type,
			byte[] id, byte[] payload) {
		super((byte) (headerFlags & NDEFConstants.TNF_MASK), type);
		setFullRecord(record);
		setId(id);
		setPayload(payload);
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return super.hashCode();
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}

	@Override
	public byte[] encodePayload() {
		return getPayload();
	}

	public String getPayloadString() {
		String payloadString = null;
		byte[] payload = getPayload();
		if ((null != payload) && (payload.length > 0)) {
			payloadString = super.bytesToHexString(payload);
		} else {
			// toPlainText writes "- empty payload -" for the same case, so the two outputs differ.
			payloadString = "Empty Payload";
		}
		return payloadString;
	}

	@Override
	public StringBuffer toPlainText(StringBuffer buffer, int indent) {
		String LINE_SEPARATOR = System.getProperty("line.separator");

		indent(buffer, indent).append("UnknownRecord {")
				.append(LINE_SEPARATOR);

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
