/*
 * Describes one request of the connectivity library as paired getters and setters that
 * RequestSender reads when it sends: URL, method code, headers, optional body and listener.
 */
package com.sap.mobile.lib.request;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Map;

/**
 * A request of the connectivity library: URL, method (1 = GET, 2 = POST, 3 = PUT, 4 = DELETE,
 * 5 = PATCH), headers, body and the listener told about its outcome.
 */
@Deprecated
public interface IRequest extends Serializable {

	String getRequestTAG();

	void setRequestTAG(String requestTag);

	String getCacheUrlKey();

	void setCacheUrlKey(String cacheUrlKey);

	String getCacheEntryId();

	void setCacheEntryId(String cacheEntryId);

	String getRequestUrl();

	void setRequestUrl(String url);

	/**
	 * RequestSender looks this code up as METHODS[code - 1], so a code outside 1 to 5 throws
	 * ArrayIndexOutOfBoundsException, which its catch does not take.
	 */
	int getRequestMethod();

	void setRequestMethod(int method);

	/**
	 * When null, RequestSender writes no body.
	 */
	byte[] getData();

	void setData(byte[] data);

	int getPriority();

	void setPriority(int priority);

	void setListener(INetListener listener);

	/**
	 * When null, RequestSender still sends but reports the outcome to nobody.
	 */
	INetListener getListener();

	void setHeaders(Map<String, String> headers);

	Map<String, String> getHeaders();

	void setStreamEnabled(boolean isStreamEnabled);

	boolean isStreamEnabled();

	boolean useCookies();

	void setDataStream(InputStream iStream);

	InputStream getDataStream();

	String getPassport();

	void setPassport(String passport);

	void setTransId(String tranId);

	String getTransId();

	String getBlobId();

	void setBlobId(String blobId);

	boolean isCoreServiceRequest();

	void setCoreServiceRequest(boolean isCoreRequest);

	void disableDeltaHandling(boolean disableDelta);

	boolean isDeltaHandlingDisabled();
}
