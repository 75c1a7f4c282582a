/*
 * Maps hash algorithms to the byte codes 1 and 2 and to names. The name lookup is case-sensitive:
 * exact names first, then the fallbacks below; anything else throws IllegalArgumentException.
 */
package com.pribenix.nfc;

public enum HashType {

	SHA_1((byte) 1, "SHA1"),
	SHA_256((byte) 2, "SHA256");

	private byte value;
	private String name;

	HashType(byte value, String name) {
		this.value = value;
		this.name = name;
	}

	public byte getValue() {
		return value;
	}

	public String getName() {
		return name;
	}

	public static HashType toHashType(int value) {
		for (HashType type : HashType.values()) {
			if (type.value == value) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unexpected hash type: " + value);
	}

	public static HashType toHashType(String name) {
		for (HashType type : HashType.values()) {
			if (type.name.equals(name)) {
				return type;
			}
		}

		// Example: "SHA256withECDSA" matches no name exactly but returns SHA_256 by prefix.
		if ((name.equals("SHA_256")) || (name.startsWith("SHA256"))) {
			return SHA_256;
		}
		// "SHA1withRSA" passes and returns SHA_1; "sha1" throws, since matching is case-sensitive.
		if ((!(name.equals("SHA_1"))) && (!(name.startsWith("SHA1")))) {
			throw new IllegalArgumentException("Unexpected hash name " + name);
		}
		return SHA_1;
	}
}
