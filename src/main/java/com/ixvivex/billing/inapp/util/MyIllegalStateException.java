/*
 * Checked exception with an optional message, which callers must declare or catch.
 */
package com.ixvivex.billing.inapp.util;

public class MyIllegalStateException extends Exception {

	private static final long serialVersionUID = 1L;

	public MyIllegalStateException() {
	}

	public MyIllegalStateException(String message) {
		super(message);
	}

}
