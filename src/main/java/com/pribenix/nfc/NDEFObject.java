/*
 * Base for printable objects: indent appends two spaces per level, none for zero or negative
 * levels, and returns the buffer for chaining.
 */
package com.pribenix.nfc;

public abstract class NDEFObject {

	public StringBuffer indent(StringBuffer buffer, int level) {
		if (level > 0) {
			for (int i = 0; i < level; i++) {
				buffer.append("  ");
			}
		}
		return buffer;
	}
	
	public abstract StringBuffer toPlainText(StringBuffer buffer, int indent);
}
