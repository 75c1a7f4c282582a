/*
 * Holds an ordered list of records and keeps their message-begin and message-end header flags
 * matched to position as records are added. A new or cleared message holds a single EmptyRecord
 * with isEmpty true; the first other record added replaces it, and further EmptyRecords are
 * dropped while the message is empty. getBytes joins each record's bytes, and parse walks a byte
 * array header by header, choosing a record class from the header's type and moving on by each
 * record's encoded size. getRecords returns the live list, so changes made through it skip the
 * flag upkeep.
 */
package com.pribenix.nfc;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class NDEFMessage extends NDEFObject implements Serializable {
	private static final long serialVersionUID = 4077244152232451442L;

	private boolean isEmpty;
	private List<NDEFRecord> records;

	public NDEFMessage() {
		records = new ArrayList<NDEFRecord>();
		// The list must exist before clear empties it and adds the placeholder.
		clear();
	}

	public List<NDEFRecord> getRecords() {
		return records;
	}

	public void clear() {
		records.clear();
		// Cleared too, or add() would drop this EmptyRecord when the message was already empty.
		isEmpty = false;
		add(new EmptyRecord());
		isEmpty = true;
	}

	public boolean isEmpty() {
		return isEmpty;
	}

	public void setRecords(List<NDEFRecord> value) {
		// isEmpty is not reset here, so add still sees the earlier state; an empty list leaves the
		// message with no records at all.
		records.clear();
		for (NDEFRecord record : value) {
			add(record);
		}
	}

	public void add(NDEFRecord record) {
		if (null != record) {
			// While empty, another EmptyRecord is ignored and any other record first removes the
			// placeholder.
			if (isEmpty) {
				if (record instanceof EmptyRecord) {
					/* Empty is already present, ignore duplicate */
					return;
				} else {
					/* Overwrite existing 'Empty Record' */
					records.clear();
				}
			}

			/* Set the Message Begin and Message End flags */
			NDEFRecordHeader header = record.getHeader();
			// The new record always goes last, so it gets ME; it gets MB only when the list is
			// empty at this point, including right after the placeholder was removed.
			header.setME(true);
			header.setMB((records.size() == 0) ? true : false);

			/* Clear the ME flag in the current last record */
			if (records.size() > 0) {
				// Example: adding A then B leaves A with MB only and B with ME only.
				NDEFRecord previousLastRecord = records
						.get(records.size() - 1);
				previousLastRecord.getHeader().setME(false);
			}

			records.add(record);
			isEmpty = false;
		}
	}

	public byte[] getBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		for (NDEFRecord record : records) {
			byte[] recordBytes = record.getBytes();
			out.write(recordBytes, 0, recordBytes.length);
		}

		return out.toByteArray();
	}

	public int size() {
		// Encodes the whole message on each call just to measure it.
		byte[] result = getBytes();
		return (result != null) ? result.length : 0;
	}

	@Override
	public StringBuffer toPlainText(StringBuffer buffer, int indent) {
		String LINE_SEPARATOR = System.getProperty("line.separator");

		indent(buffer, indent).append("NDEFMessage {").append(LINE_SEPARATOR);
		for (NDEFRecord record : records) {
			record.toPlainText(buffer, indent + 1);
		}
		indent(buffer, indent).append("}").append(LINE_SEPARATOR);

		return buffer;
	}

	@Override
	public int hashCode() {
		HashCodeBuilder builder = new HashCodeBuilder(3, 37);
		// List hashing and equality go element by element through each record's own hashCode and
		// equals.
		builder.append(records);
		return builder.toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj != null) {
			if (obj == this) {
				result = true;
			} else if (obj.getClass() == getClass()) {
				NDEFMessage rhs = (NDEFMessage) obj;
				EqualsBuilder builder = new EqualsBuilder();
				builder.append(records, rhs.records);
				result = builder.isEquals();
			}
		}
		return result;
	}

	public static NDEFMessage parse(byte[] message) {
		NDEFMessage ndefMessage = new NDEFMessage();

		int offset = 0;
		// The offset moves by each record's re-encoded size, so that size must equal the bytes it
		// was parsed from for the next header to be found.
		while (offset < message.length) {
			NDEFRecord record;
			NDEFRecordHeader header = NDEFRecordHeader.parse(message, offset);
			RecordType type = header.getType();
			// A new EmptyRecord is built with its own header rather than reusing the parsed one.
			if (type == RecordType.EMPTY_RECORD) {
				record = new EmptyRecord();
			} else if (type == RecordType.WELL_KNOWN_TEXT_RECORD) {
				record = TextRecord.parse(message, offset, header);
			} else if (type == RecordType.WELL_KNOWN_URI_RECORD) {
				record = URIRecord.parse(message, offset, header);
			} else if (type == RecordType.WELL_KNOWN_SIGNATURE_RECORD) {
				record = SignatureRecord.parse(message, offset, header);
			} else {
				// For other types the payload length is checked against the bytes left after the
				// header before copying.
				int payloadLength = header.getPayloadLength();
				int payloadOffset = offset + header.getSize();
				if ((payloadLength < 0)
						|| (payloadLength > message.length - payloadOffset)) {
					throw new IllegalArgumentException(
							"Payload length exceeds the message length: "
									+ payloadLength);
				}
				// Comparing with message.length - payloadOffset instead of a sum keeps a huge
				// length from overflowing the check; e.g. a 3-byte header at 0, a length of 5 and
				// an 8-byte message copy indexes 3 to 7.
				byte[] value = new byte[payloadLength];
				System.arraycopy(message, payloadOffset, value, 0, value.length);
				record = new UnknownRecord(header, value);
			}
			// add rewrites MB and ME by position, and drops a parsed EmptyRecord while the message
			// is still empty, though the offset still moves past it.
			ndefMessage.add(record);
			offset += record.size();
		}

		return ndefMessage;
	}
}
