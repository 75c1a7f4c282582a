package com.pribenix.ndef;

/**
 * Base of the NDEF message and record classes. indent and the abstract toPlainText(StringBuffer,
 * int) come from com.pribenix.nfc.NDEFObject.
 */
public abstract class NDEFObject extends com.pribenix.nfc.NDEFObject {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * The plain text of this object from indent level 0.
	 */
	public String toPlainText() {
		return toPlainText(new StringBuffer(), 0).toString();
	}

	/**
	 * Upper-case hex with no separators, e.g. { 0x0B, (byte) 0xFF } gives "0BFF".
	 */
	public String bytesToHexString(byte[] bytes) {
		StringBuffer buffer = new StringBuffer();
		for (byte b : bytes) {
			buffer.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
		}
		return buffer.toString();
	}
}
