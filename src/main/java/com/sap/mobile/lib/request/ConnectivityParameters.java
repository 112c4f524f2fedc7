package com.sap.mobile.lib.request;

/**
 * Settings shared by all requests.
 */
@Deprecated
public class ConnectivityParameters {

	/**
	 * When true, GET requests ask for an x-csrf-token and other requests send the stored one.
	 */
	public static boolean isXcsrfEnabled = false;
}
