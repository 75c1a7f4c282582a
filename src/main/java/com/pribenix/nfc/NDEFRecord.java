/*
 * Base for records: owns a header and leaves the payload to subclasses through getPayloadBytes.
 * getBytes writes the header bytes and then the payload bytes, skipping either when null, and size
 * is the length of that encoding. setPayloadSize copies the payload's length into the header so
 * the two agree. equals and hashCode look only at the header and the exact class.
 */
package com.pribenix.nfc;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public abstract class NDEFRecord extends NDEFObject implements Serializable {
	private static final long serialVersionUID = 1761391309960864239L;

	private NDEFRecordHeader header;

	public NDEFRecord(byte tnf) {
		header = new NDEFRecordHeader(tnf);
	}

	public NDEFRecord(byte tnf, byte[] type) {
		header = new NDEFRecordHeader(tnf, type);
	}

	/**
	 * Keeps the given header object itself, so later flag changes made through getHeader also
	 * reach the caller's header.
	 */
	public NDEFRecord(NDEFRecordHeader recordHeader) {
		header = recordHeader;
	}

	public NDEFRecordHeader getHeader() {
		return header;
	}

	public void setHeader(NDEFRecordHeader value) {
		this.header = value;
	}

	public byte[] getHeaderBytes() {
		// A null header gives null, and getBytes then writes only the payload.
		return (header != null) ? header.getBytes() : null;
	}

	protected void setPayloadSize() {
		byte[] payload = getPayloadBytes();
		// A null payload records a length of zero; a 4-byte payload records 4.
		header.setPayloadLength((payload != null) ? payload.length : 0);
	}

	public byte[] getBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		byte[] headerBytes = getHeaderBytes();
		if (headerBytes != null) {
			out.write(headerBytes, 0, headerBytes.length);
		}

		byte[] payloadBytes = getPayloadBytes();
		if (payloadBytes != null) {
			out.write(payloadBytes, 0, payloadBytes.length);
		}

		return out.toByteArray();
	}

	public int size() {
		// Builds the full encoding on each call just to count its bytes.
		byte[] result = getBytes();
		return (result != null) ? result.length : 0;
	}

	@Override
	public int hashCode() {
		HashCodeBuilder builder = new HashCodeBuilder(13, 53);
		builder.append(header);
		return builder.toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj != null) {
			if (obj == this) {
				result = true;
			} else if (obj.getClass() == getClass()) {
				NDEFRecord rhs = (NDEFRecord) obj;
				EqualsBuilder builder = new EqualsBuilder();
				builder.append(header, rhs.header);
				result = builder.isEquals();
			}
		}
		return result;
	}

	public abstract byte[] getPayloadBytes();
}
