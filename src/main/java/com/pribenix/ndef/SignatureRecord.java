package com.pribenix.ndef;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import com.pribenix.ndef.exception.NDEFEncodingException;
import com.pribenix.nfc.CertificateFormat;
import com.pribenix.nfc.HashType;
import com.pribenix.nfc.SignatureType;

/**
 * Signature record (well-known type "Sig", Signature RTD 2.0). The payload is the version byte,
 * the signature field (a byte with bit 7 set when a URI is given in place of the signature and
 * the signature type in bits 0-6, the hash type byte, a two-byte big-endian length and the
 * signature or URI), then the certificate chain field (a byte with bit 7 set when a URI follows
 * the certificates, the certificate format in bits 4-6 and the number of certificates in bits
 * 0-3; each certificate as a two-byte length and its bytes; then the URI as a two-byte length
 * and its bytes).
 */
public class SignatureRecord extends NDEFRecord {
	/** The record type for Signature records. */
	public static byte[] TYPE = { 83 /* 'S' */, 105 /* 'i' */, 103 /* 'g' */ };

	/** The one version whose layout is read (2.0). */
	public static final byte VERSION = 0x20;

	/** The UTF-8 charset. */
	public static final Charset UTF8 = Charset.forName("UTF-8");

	private byte version;
	private SignatureType signatureType;
	private HashType hashType;
	private boolean signatureURIPresent;
	private byte[] signature;
	/** Null when the certificate format is none that CertificateFormat knows. */
	private CertificateFormat certificateFormat;
	private List<byte[]> certificates = new ArrayList<byte[]>();
	private String certificateURI;
	private String verifyLog;

	public SignatureRecord(byte[] record, byte headerFlags, byte[] type,
			byte[] id, byte[] payload) throws NDEFEncodingException {
		super((byte) (headerFlags & NDEFConstants.TNF_MASK), type);
		setFullRecord(record);
		setId(id);
		setPayload(payload);

		try {
			int i = 0;
			version = payload[i++];
			// Another version may lay its fields out otherwise, so only the version is read.
			if (version != VERSION)
				return;

			signatureURIPresent = (payload[i] & 0x80) != 0;
			signatureType = SignatureType.toSignatureType(payload[i++] & 0x7F);
			// A start marker carries no signature and no chain.
			if (isStartMarker())
				return;
			hashType = HashType.toHashType(payload[i++]);
			signature = readField(payload, i);
			i += 2 + signature.length;

			byte chainField = payload[i++];
			try {
				certificateFormat = CertificateFormat.toCertificateFormat((byte) ((chainField >> 4) & 0x7));
			} catch (IllegalArgumentException e) {
				// Left null: the verifier reports the unknown format.
			}
			for (int n = 0; n < (chainField & 0x0F); n++) {
				byte[] certificate = readField(payload, i);
				i += 2 + certificate.length;
				certificates.add(certificate);
			}
			if ((chainField & 0x80) != 0)
				certificateURI = new String(readField(payload, i), UTF8);
		} catch (IndexOutOfBoundsException e) {
			throw new NDEFEncodingException("Signature record payload is shorter than its fields", e);
		} catch (IllegalArgumentException e) {
			// An unknown signature type or hash type
			throw new NDEFEncodingException("Signature record: " + e.getMessage(), e);
		}
	}

	/**
	 * Reads a two-byte big-endian length at offset and returns the bytes that follow it.
	 */
	private static byte[] readField(byte[] payload, int offset) {
		int length = ((payload[offset] & 0xFF) << 8) | (payload[offset + 1] & 0xFF);
		byte[] field = new byte[length];
		System.arraycopy(payload, offset + 2, field, 0, length);
		return field;
	}

	public byte getVersion() {
		return version;
	}

	/**
	 * Null for a version other than VERSION.
	 */
	public SignatureType getSignatureType() {
		return signatureType;
	}

	/**
	 * Null for a start marker or a version other than VERSION.
	 */
	public HashType getHashType() {
		return hashType;
	}

	public boolean isSignatureURIPresent() {
		return signatureURIPresent;
	}

	/**
	 * The raw signature bytes; when isSignatureURIPresent, the URI of the signature in UTF-8.
	 */
	public byte[] getSignature() {
		return signature;
	}

	/**
	 * Signature type 0: the records after this one are the ones the next signature covers.
	 */
	public boolean isStartMarker() {
		return signatureType == SignatureType.NO_SIGNATURE_PRESENT;
	}

	public CertificateFormat getCertificateFormat() {
		return certificateFormat;
	}

	/**
	 * The certificates of the chain in record order, the signer's first.
	 */
	public List<byte[]> getCertificates() {
		return certificates;
	}

	/**
	 * The URI of the next certificate of the chain, or null.
	 */
	public String getCertificateURI() {
		return certificateURI;
	}

	/**
	 * The steps of the last verification, set by NDEFVerify.
	 */
	public String getVerifyLog() {
		return verifyLog;
	}

	public void setVerifyLog(String verifyLog) {
		this.verifyLog = verifyLog;
	}

	@Override
	public byte[] encodePayload() {
		return getPayload();
	}

	@Override
	public StringBuffer toPlainText(StringBuffer buffer, int indent) {
		String LINE_SEPARATOR = System.getProperty("line.separator");

		indent(buffer, indent).append("SignatureRecord {").append(LINE_SEPARATOR);

		printPlainTextHeader(buffer, indent + 1);

		indent(buffer, indent + 1).append("Version: 0x")
				.append(bytesToHexString(new byte[] { version })).append(LINE_SEPARATOR);
		if (signatureType != null) {
			indent(buffer, indent + 1).append("Signature Type: ").append(signatureType)
					.append(LINE_SEPARATOR);
		}
		if (signature != null) {
			indent(buffer, indent + 1).append("Hash Type: ").append(hashType)
					.append(LINE_SEPARATOR);
			if (signatureURIPresent) {
				indent(buffer, indent + 1).append("Signature URI: ")
						.append(new String(signature, UTF8)).append(LINE_SEPARATOR);
			} else {
				indent(buffer, indent + 1).append("Signature (hex): ")
						.append(bytesToHexString(signature)).append(LINE_SEPARATOR);
			}
			indent(buffer, indent + 1).append("Certificate Format: ").append(certificateFormat)
					.append(LINE_SEPARATOR);
			for (int i = 0; i < certificates.size(); i++) {
				indent(buffer, indent + 1).append("Certificate [").append(i).append("] (hex): ")
						.append(bytesToHexString(certificates.get(i))).append(LINE_SEPARATOR);
			}
			if (certificateURI != null) {
				indent(buffer, indent + 1).append("Certificate URI: ").append(certificateURI)
						.append(LINE_SEPARATOR);
			}
		}

		indent(buffer, indent).append("}").append(LINE_SEPARATOR);

		return buffer;
	}
}
