/*
 * Checked exception with the four standard constructors, each passing its message and cause
 * straight to Exception.
 */
package com.pribenix.ndef.exception;

public class NDEFEncodingException extends Exception {
	private static final long serialVersionUID = -1949005073490354515L;

	public NDEFEncodingException() {
		super();
	}

	public NDEFEncodingException(String message) {
		super(message);
	}

	public NDEFEncodingException(String message, Throwable cause) {
		super(message, cause);
	}

	public NDEFEncodingException(Throwable cause) {
		super(cause);
	}
}
