package com.sap.mobile.lib.request;

/**
 * Thrown when a request is used in a way the library does not allow.
 */
@Deprecated
public class ConnectivityException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConnectivityException(String message) {
		super(message);
	}
}
