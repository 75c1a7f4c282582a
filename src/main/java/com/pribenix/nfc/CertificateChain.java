/*
 * Builds the byte encoding of a certificate chain: one header byte packing a URI flag, the format
 * and the certificate count, then each certificate behind a two-byte length, then the URI as UTF-8
 * with no length of its own. setCertificateURI keeps the URI flag in step with the URI, and
 * getFirstByte reads that flag together with the format and the current store size, so these
 * should all be set before getBytes is called. getCertificateStore hands out the live list, so
 * additions made through it also change the count. equals and hashCode compare the certificate
 * arrays by content.
 */
package com.pribenix.nfc;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class CertificateChain extends NDEFObject implements Serializable {
	private static final long serialVersionUID = 6019966457369490079L;

	private boolean uriPresent;
	private CertificateFormat certificateFormat;
	private List<byte[]> certificateStore;
	private String certificateURI;

	public CertificateChain() {
		// Defaults are no URI, the M2M format and no certificates.
		uriPresent = false;
		certificateFormat = CertificateFormat.M2M;
		certificateStore = new ArrayList<byte[]>();
		certificateURI = null;
	}

	public boolean getURIPresent() {
		return uriPresent;
	}

	CertificateFormat getCertificateFormat() {
		return certificateFormat;
	}

	public void setCertificateFormat(CertificateFormat value) {
		if (null == value) {
			throw new NullPointerException(
					"Cannot set the certificate format to a null value.");
		}
		certificateFormat = value;
	}

	public int getNumberOfCertificates() {
		return certificateStore.size();
	}

	public List<byte[]> getCertificateStore() {
		return certificateStore;
	}

	public void addCertificate(byte[] value) {
		if (null == value) {
			throw new NullPointerException("Cannot add a null certificate.");
		}
		// The array itself is added to the list, not a copy.
		certificateStore.add(value);
	}

	public String getCertificateURI() {
		return certificateURI;
	}

	public void setCertificateURI(String value) {
		certificateURI = value;
		// Setting null clears the URI flag, bit 7 of getFirstByte.
		uriPresent = (null != value);
	}

	public byte[] getBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// Order is header byte, certificates, then URI; the URI runs to the end of the output.
		out.write(getFirstByte());

		byte[] chainBytes = getCertificateStoreBytes();
		if (null != chainBytes) {
			out.write(chainBytes, 0, chainBytes.length);
		}

		byte[] uriBytes = getCertificateURIBytes();
		if (null != uriBytes) {
			out.write(uriBytes, 0, uriBytes.length);
		}

		return out.toByteArray();
	}

	/**
	 * Bit 7 flags a URI, the format goes in bits 4-6 and the count in bits 0-3, e.g. M2M with 3
	 * certificates gives 0x13, or 0x93 with a URI.
	 */
	public byte getFirstByte() {
		int result = 0;
		if (uriPresent) {
			result = 0x80;
		}
		// Example: X_509 with no certificates and a URI gives 0x80 | (0 << 4) | 0 = 0x80.
		result |= certificateFormat.getValue() << 4;
		result |= certificateStore.size();
		return (byte) result;
	}

	public byte[] getCertificateStoreBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		for (byte[] cert : certificateStore) {
			// High byte first: a 300-byte certificate is preceded by 0x01 0x2C.
			out.write((cert.length >> 8) & 0xFF);
			out.write(cert.length & 0x00FF);
			out.write(cert, 0, cert.length);
		}

		return out.toByteArray();
	}

	public byte[] getCertificateURIBytes() {
		// Null when no URI is set, so getBytes appends nothing after the certificates.
		return (certificateURI != null) ? certificateURI.getBytes(Charset
				.forName("UTF-8")) : null;
	}

	@Override
	public StringBuffer toPlainText(StringBuffer buffer, int indent) {
		// Writes nothing and returns the buffer as given.
		return buffer;
	}

	@Override
	public int hashCode() {
		HashCodeBuilder builder = new HashCodeBuilder(43, 97);
		builder.append(uriPresent);
		builder.append(certificateFormat);
		// As arrays, so that the certificates are hashed and compared by content.
		builder.append(certificateStore.toArray());
		builder.append(certificateURI);
		return builder.toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Null or a different class gives false; the same instance gives true.
		boolean result = false;
		if (obj != null) {
			if (obj == this) {
				result = true;
			} else if (obj.getClass() == getClass()) {
				CertificateChain rhs = (CertificateChain) obj;
				EqualsBuilder builder = new EqualsBuilder();
				builder.append(uriPresent, rhs.uriPresent);
				builder.append(certificateFormat, rhs.certificateFormat);
				builder.append(certificateStore.toArray(), rhs.certificateStore.toArray());
				builder.append(certificateURI, rhs.certificateURI);
				result = builder.isEquals();
			}
		}
		return result;
	}
}
