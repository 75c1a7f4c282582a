/*
 * A record with the empty type-name format and no payload: getPayloadBytes returns null, so
 * NDEFRecord.getBytes writes only the header. setHeader throws, so the header built in the
 * constructor is never replaced, though it can still be changed through getHeader.
 */
package com.pribenix.nfc;

import java.io.Serializable;

public class EmptyRecord extends NDEFRecord implements Serializable {
	private static final long serialVersionUID = 6562404855261906565L;

	public EmptyRecord() {
		super(NDEFUtils.TNF_EMPTY);
	}

	@Override
	public StringBuffer toPlainText(StringBuffer buffer, int indent) {
		String LINE_SEPARATOR = System.getProperty("line.separator");

		indent(buffer, indent).append("EmptyRecord {").append(LINE_SEPARATOR);
		indent(buffer, indent + 1).append("Header {").append(LINE_SEPARATOR);
		// The header fields print two levels deeper than the "EmptyRecord {" line, inside their
		// own block.
		getHeader().toPlainText(buffer, indent + 2);
		indent(buffer, indent + 1).append("}").append(LINE_SEPARATOR);
		indent(buffer, indent).append("}").append(LINE_SEPARATOR);

		return buffer;
	}

	@Override
	public byte[] getPayloadBytes() {
		return null;
	}

	@Override
	public void setHeader(NDEFRecordHeader header) {
		throw new UnsupportedOperationException(
				"Cannot update the header of an Empty Record");
	}
}
