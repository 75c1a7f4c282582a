/*
 * Checks that NDEF messages survive an encode and parse round trip, using JUnit. The two helpers
 * build the record fixtures the tests share: a MIME-typed record read back as UnknownRecord, and a
 * SignatureRecord around one certificate. Each test builds records and encodes them with getBytes,
 * then parses the bytes back with the matching parse method. The tests then compare the parsed
 * records, their flag bytes or their plain-text dumps. Beyond the round trip, the tests cover
 * truncated input, clear(), text language and encoding, dropped URI prefixes, signature and chain
 * flag bits, and chain equality.
 */
package com.pribenix.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class NDEFMessageTest {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static UnknownRecord otherRecord() {
		NDEFRecordHeader header = new NDEFRecordHeader(NDEFUtils.TNF_MIME_MEDIA, "text/plain".getBytes(UTF8));
		byte[] payload = "plain".getBytes(UTF8);
		// The header is built without a length, so it is set by hand to match the 5-byte payload
		// the record carries.
		header.setPayloadLength(payload.length);
		return new UnknownRecord(header, payload);
	}

	private static SignatureRecord signatureRecord(byte[] certificate) {
		Signature signature = new Signature();
		signature.setSignatureType(SignatureType.ECDSA_P256);
		signature.setHashType(HashType.SHA_256);
		// A readable marker that the plain-text check later looks for.
		signature.setSignatureOrURI("r and s");
		CertificateChain chain = new CertificateChain();
		chain.addCertificate(certificate);
		SignatureRecord record = new SignatureRecord();
		record.setSignature(signature);
		record.setCertificateChain(chain);
		return record;
	}

	@Test
	public void parseGivesBackTheRecordsEncoded() {
		TextRecord text = new TextRecord("Hello World!");
		URIRecord uri = new URIRecord("http://www.example.com");
		UnknownRecord other = otherRecord();
		// Over 255 bytes: a two-byte certificate length and a four-byte payload length.
		byte[] certificate = new byte[300];
		for (int i = 0; i < certificate.length; i++) {
			// The cast wraps past 127, so the bytes cycle through all 256 values; a shifted or
			// misaligned copy would fail the array comparison.
			certificate[i] = (byte) i;
		}
		SignatureRecord signed = signatureRecord(certificate);
		NDEFMessage message = new NDEFMessage();
		for (NDEFRecord record : Arrays.asList(text, uri, other, signed)) {
			message.add(record);
		}

		NDEFMessage parsed = NDEFMessage.parse(message.getBytes());

		List<NDEFRecord> records = parsed.getRecords();
		assertEquals(4, records.size());
		assertEquals(text, records.get(0));
		assertEquals(uri, records.get(1));
		// The known prefix is split off into the identifier code, leaving "example.com" as the
		// rest of the URI.
		assertEquals("http://www.", ((URIRecord) records.get(1)).getIdentifierCode());
		assertEquals(other, records.get(2));
		SignatureRecord parsedSigned = (SignatureRecord) records.get(3);
		assertEquals(signed.getHeader(), parsedSigned.getHeader());
		assertEquals(SignatureRecord.VERSION, parsedSigned.getVersionByte());
		assertEquals(signed.getSignature(), parsedSigned.getSignature());
		CertificateChain chain = parsedSigned.getCertificateChain();
		assertEquals(CertificateFormat.M2M, chain.getCertificateFormat());
		assertEquals(1, chain.getNumberOfCertificates());
		// The certificates are byte arrays, so they are compared by content rather than through
		// equals.
		assertArrayEquals(certificate, chain.getCertificateStore().get(0));
		// Re-encoding the parsed message must give byte-for-byte the original, including the flags
		// and length fields of all four records.
		assertArrayEquals(message.getBytes(), parsed.getBytes());

		String plain = parsed.toPlainText(new StringBuffer(), 0).toString();
		for (String expected : new String[] { "TextRecord {", "Hello World!", "URIRecord {",
				"example.com", "UnknownRecord {", "SignatureRecord {", "r and s" }) {
			assertTrue(expected, plain.contains(expected));
		}
	}

	@Test
	public void parseRejectsBytesTooShortForAHeaderOrAPayload() {
		// A lone header byte, with no type or payload length after it.
		assertThrows(IllegalArgumentException.class, () -> NDEFMessage.parse(new byte[] { (byte) 0xD1 }));
		for (NDEFRecord record : Arrays.asList(new TextRecord("Hi"), new URIRecord("http://www.example.com"),
				otherRecord(), signatureRecord(new byte[] { 1, 2, 3 }))) {
			NDEFMessage message = new NDEFMessage();
			message.add(record);
			byte[] bytes = message.getBytes();
			// Dropping the last byte leaves each record's declared payload one byte longer than
			// the bytes present.
			final byte[] truncated = Arrays.copyOf(bytes, bytes.length - 1);
			assertThrows(record.getClass().getSimpleName(), IllegalArgumentException.class,
					() -> NDEFMessage.parse(truncated));
		}
	}

	@Test
	public void clearLeavesTheEmptyRecord() {
		NDEFMessage message = new NDEFMessage();
		message.clear();
		// Even after clear() the message keeps one record, so it still encodes to a valid
		// three-byte message: one header byte, then zero type length and zero payload length.
		assertEquals(1, message.getRecords().size());
		assertTrue(message.getRecords().get(0) instanceof EmptyRecord);
		assertArrayEquals(new byte[] { (byte) 0xD0, 0, 0 }, message.getBytes());
	}

	@Test
	public void textRecordParsesBackAfterItsLanguageOrEncodingChanges() {
		TextRecord record = new TextRecord("Hello");
		record.setLanguageCode("en-US");
		TextRecord parsed = TextRecord.parse(record.getBytes());
		assertEquals("en-US", parsed.getLanguageCode());
		assertEquals("Hello", parsed.getText());

		record = new TextRecord("Hello");
		// Status is an inner class and needs an enclosing TextRecord; true selects UTF-16, as the
		// check below confirms.
		record.setStatus(record.new Status("en", true));
		parsed = TextRecord.parse(record.getBytes());
		assertEquals(TextRecord.Encoding.UTF_16, parsed.getStatus().getEncoding());
		assertEquals("Hello", parsed.getText());
	}

	@Test
	public void uriWithoutAKnownPrefixDropsThePreviousOne() {
		URIRecord record = new URIRecord("http://www.example.com");
		record.setURI("geo:1,2");
		assertEquals("geo:1,2", record.getFullURI());
		assertEquals("geo:1,2", URIRecord.parse(record.getBytes()).getFullURI());
	}

	@Test
	public void uriFlagsKeepSignatureTypeAndChainFormatAndCount() {
		SignatureRecord record = signatureRecord(new byte[] { 1, 2, 3 });
		Signature signature = record.getSignature();
		signature.setURIPresent(true);
		// 0x0B is ECDSA_P256, and setting the URI flag adds the top bit: 0x0B | 0x80 = 0x8B.
		assertEquals((byte) 0x8B, signature.getFirstByte());
		assertEquals(signature, SignatureRecord.parse(record.getBytes()).getSignature());

		CertificateChain chain = record.getCertificateChain();
		assertEquals(0x11, chain.getFirstByte()); // M2M, one certificate
		chain.setCertificateURI("http://certs.example");
		// Same rule for the chain: 0x11 | 0x80 = 0x91, with the format and the certificate count
		// unchanged.
		assertEquals((byte) 0x91, chain.getFirstByte());
	}

	@Test
	public void chainsWithEqualCertificatesAreEqual() {
		// Two separately built chains hold different array objects with equal contents, so equals
		// and hashCode must compare contents rather than references.
		SignatureRecord a = signatureRecord(new byte[] { 1, 2, 3 }), b = signatureRecord(new byte[] { 1, 2, 3 });
		assertEquals(a.getCertificateChain(), b.getCertificateChain());
		assertEquals(a.getCertificateChain().hashCode(), b.getCertificateChain().hashCode());
		assertEquals(a.hashCode(), b.hashCode());
	}
}
