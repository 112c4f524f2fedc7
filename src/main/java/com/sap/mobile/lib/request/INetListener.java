package com.sap.mobile.lib.request;

/**
 * Told by {@link RequestSender} about the outcome of a request.
 */
@Deprecated
public interface INetListener {

	/**
	 * The server answered, with any status code.
	 */
	void onSuccess(IRequest request, int statusCode, byte[] body);

	/**
	 * The request could not be sent or its answer not read.
	 */
	void onError(IRequest request, Exception error);
}
