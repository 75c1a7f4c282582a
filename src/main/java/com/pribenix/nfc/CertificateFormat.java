/*
 * Maps certificate formats to the byte codes 0 and 1 and to display names, with reverse lookups
 * from either. The byte lookup needs an exact value match; the name lookup ignores case, also
 * accepts the spellings below and otherwise throws IllegalArgumentException.
 */
package com.pribenix.nfc;

public enum CertificateFormat {

	/**
	 * The byte value is the field CertificateChain.getFirstByte shifts into bits 4-6.
	 */
	X_509((byte) 0, "X509"), M2M((byte) 1, "M2M");

	private byte value;
	private String name;

	CertificateFormat(byte value, String name) {
		this.value = value;
		this.name = name;
	}

	public byte getValue() {
		return value;
	}

	public String getName() {
		return name;
	}

	public static CertificateFormat toCertificateFormat(byte value) {
		for (CertificateFormat type : CertificateFormat.values()) {
			if (type.value == value) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unexpected certificate format: "
				+ value);
	}

	public static CertificateFormat toCertificateFormat(String name) {
		for (CertificateFormat type : CertificateFormat.values()) {
			if (type.name.equalsIgnoreCase(name)) {
				return type;
			}
		}

		// Accepts the constant's own spelling and the dotted form, since neither equals "X509"; a
		// null name throws NullPointerException here.
		if ((name.equalsIgnoreCase("X_509")) || (name.equalsIgnoreCase("X.509"))) {
			return X_509;
		}

		throw new IllegalArgumentException("Unexpected cert format: " + name);
	}
}
