package com.sap.mobile.lib.request;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * BaseRequest implements {@link IRequest}.
 * 
 * Base for the different types of requests (such as Batch) based on implementations of the IRequest.
 * 
 */
@Deprecated
public class BaseRequest implements IRequest {
	/**
	 * Listener ({@link INetListener}) notified about network events of this request.
	 * 
	 */
	protected transient INetListener mListener;

	/**
	 * URL of the request.
	 */
	protected String mUrl;

	/**
	 * To indicate the type of request (By default, 1 = GET).
	 */
	protected int mRequestMethod = 1;

	/**
	 * Stores the header contents for the incoming request.
	 */
	protected Map<String, String> mHeaders;

	/**
	 * To indicate priority of the request (By default, 2).
	 */
	protected int mPriority = 2;

	/**
	 * Stores the data (as byte array) for the request.
	 */
	protected byte[] mData;

	/**
	 * Stores the data (as input stream) for the request.
	 */
	private transient InputStream iStream;

	/**
	 * The eTagMap sets the if-Match/if-None-match/if-range header to the request.
	 */
	protected HashMap<String, String> eTagMap = new HashMap<String, String>();

	/**
	 * Stores the url key for the request
	 */
	private String cacheUrlKey = null;

	/**
	 * HostURL defines protocol host name (server name) and port number for resource on the Web.
	 * 
	 * By default, it stores "".
	 */
	protected static String HostURL = "";

	/**
	 * xsrf token
	 */
	protected static String xsrfToken = "";

	/**
	 * Stores the cookie set for X-CSRF-Token
	 */
	protected static ArrayList<String> setCookie = new ArrayList<String>();

	/**
	 * To enable stream
	 */
	protected static boolean isStreamEnabled = false;

	private String passport = "";
	private String transId = "";
	private String blobId;
	private boolean isCoreServiceRequest = false;

	/**
	 * Stores the request TAG
	 */
	private String requestTAG = null;

	/**
	 * Stores the CacheEntry id for the request
	 */
	private String cacheEntryId = null;

	private boolean disableDeltaHandling = false;
	
	private static final long serialVersionUID = -6469934579888130717L;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.mobile.lib.request.IRequest#getRequestTAG()
	 */
	@Override
	public String getRequestTAG() {
		return requestTAG;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.mobile.lib.request.IRequest#setRequestTAG(java.lang.String)
	 */
	@Override
	public void setRequestTAG(String requestTag) {
		this.requestTAG = requestTag;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.mobile.lib.request.IRequest#getCacheUrlKey()
	 */
	@Override
	public String getCacheUrlKey() {
		return cacheUrlKey;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.mobile.lib.request.IRequest#setCacheUrlKey(java.lang.String)
	 */
	@Override
	public void setCacheUrlKey(String cacheUrlKey) {
		this.cacheUrlKey = cacheUrlKey;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.mobile.lib.request.IRequest#getCacheEntryId()
	 */
	@Override
	public String getCacheEntryId() {
		return this.cacheEntryId;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.mobile.lib.request.IRequest#setCacheEntryId(java.lang.String)
	 */
	@Override
	public void setCacheEntryId(String cacheEntryId) {
		this.cacheEntryId = cacheEntryId;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.mobile.lib.request.IRequest#getRequestUrl()
	 */
	@Override
	public String getRequestUrl() {
		return mUrl;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.mobile.lib.request.IRequest#getRequestMethod()
	 */
	@Override
	public int getRequestMethod() {
		return mRequestMethod;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.mobile.lib.request.IRequest#getData()
	 */
	@Override
	public byte[] getData() {
		return mData;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.mobile.lib.request.IRequest#getPriority()
	 */
	@Override
	public int getPriority() {
		return mPriority;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.mobile.lib.request.IRequest#setPriority(int)
	 */
	@Override
	public void setPriority(final int priority) {
		this.mPriority = priority;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.mobile.lib.request.IRequest#setListener(com.sap.mobile.lib.request.INetListener)
	 */
	@Override
	public void setListener(INetListener listener) {
		this.mListener = listener;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.mobile.lib.request.IRequest#getListener()
	 */
	@Override
	public INetListener getListener() {
		return this.mListener;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.mobile.lib.request.IRequest#setRequestMethod(int)
	 */
	@Override
	public void setRequestMethod(int method) {
		this.mRequestMethod = method;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.mobile.lib.request.IRequest#setData(byte[])
	 */
	@Override
	public void setData(byte[] data) {
		this.mData = data;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.mobile.lib.request.IRequest#setHeaders(java.util.Map)
	 */
	@Override
	public void setHeaders(Map<String, String> headers) {
		// The map is kept by reference, and getHeaders later writes ETag, token and cookie entries
		// into it; an unmodifiable map makes those puts throw UnsupportedOperationException.
		this.mHeaders = headers;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.mobile.lib.request.IRequest#getHeaders()
	 */
	@Override
	public Map<String, String> getHeaders() {

		// Create the header map if absent.
		if (mHeaders == null)
			mHeaders = new HashMap<String, String>();

		// Check if a specific header has been set for this request.
		if (eTagMap.isEmpty() == false) {
			for (Map.Entry<String, String> entry : eTagMap.entrySet()) {
				// Entries are only added to mHeaders, never removed, so a header put here by an
				// earlier ETag type stays after setETag switches to another type. Same-named
				// caller headers are overwritten.
				mHeaders.put(entry.getKey(), entry.getValue());
			}
		}

		/**
		 * We need to add here XSRF token and cookie when x-csrf-token attribute is enabled
		 */
		if (true == ConnectivityParameters.isXcsrfEnabled) {
			// A GET (method 1) asks the server for a token with "Fetch"; every other method sends
			// the stored token instead.
			if (mRequestMethod == 1) {
				mHeaders.put("x-csrf-token", "Fetch");
			} else {
				// Until a token has been stored, non-GET requests get neither token nor cookie
				// header. The token and cookies are static, so all requests share them.
				if (xsrfToken.equals("") == false) {
					mHeaders.put("x-csrf-token", xsrfToken);
					if (setCookie.isEmpty() == false) {
						// using for loop to parse Set-cookie content and to add cookie as cookie name=cookie value;
						// cookie content.
						String cookieContent = setCookie.get(0);
						// Cookies are joined in list order, e.g. ["a=1", "b=2"] gives "a=1; b=2";
						// a single entry is used as is.
						for (int i = 1; i < setCookie.size(); i++) {
							cookieContent = cookieContent + "; " + setCookie.get(i);
						}
						mHeaders.put("cookie", cookieContent);
					}
				}
			}
		}
		// This returns the live map, not a copy, and each call writes into it again, so caller
		// changes affect the request.
		return this.mHeaders;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.mobile.lib.request.IRequest#setRequestUrl(java.lang.String)
	 */
	@Override
	public void setRequestUrl(String url) {
		this.mUrl = url;
	}

	/**
	 * Sets an ETag header: 1 = If-Match, 2 = If-None-Match, 3 = If-Range.
	 */
	public void setETag(String eTagValue, int requestHeaderType) throws IllegalArgumentException {

		if (this.eTagMap != null) {
			// Clearing first keeps at most one ETag header type per request; a later call replaces
			// the earlier one.
			this.eTagMap.clear();
			switch (requestHeaderType) {

			case 1:
				this.eTagMap.put("If-Match", eTagValue);
				break;

			case 2:
				this.eTagMap.put("If-None-Match", eTagValue);
				break;

			case 3:
				this.eTagMap.put("If-Range", eTagValue);
				break;

			default:
				// The map was already cleared, so an unknown type also drops any ETag set before.
				throw new IllegalArgumentException("Unidentified header");
			}

		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.sap.mobile.lib.request.IRequest#setStreamEnabled(boolean)
	 */
	@Override
	public void setStreamEnabled(boolean isStreamEnabled) {

		// This writes a static field, so enabling streaming on one request enables it for every
		// BaseRequest and subclass instance.
		BaseRequest.isStreamEnabled = isStreamEnabled;

	}

	@Override
	public boolean isStreamEnabled() {

		// Returns the class-wide flag, not a per-request setting.
		return isStreamEnabled;

	}

	@Override
	public boolean useCookies() {
		// Always false for this class; subclasses may override it.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.mobile.lib.request.IRequest#setDataStream(java.io.InputStream)
	 */
	@Override
	public void setDataStream(InputStream iStream) {
		this.iStream = iStream;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.mobile.lib.request.IRequest#getDataStream()
	 */
	@Override
	public InputStream getDataStream() {

		return this.iStream;
	}

	@Override
	public String getPassport() {
		return this.passport;
	}

	@Override
	public void setPassport(String passport) {
		this.passport = passport;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.mobile.lib.request.IRequest#setTransId(java.lang.String)
	 */
	@Override
	public void setTransId(String tranId) {
		transId = tranId;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.mobile.lib.request.IRequest#getTransId()
	 */
	@Override
	public String getTransId() {
		return transId;
	}

	/**
	 * This API returns the blobid for this request
	 * 
	 * @return the blob id of the request
	 */
	@Override
	public String getBlobId() {
		return blobId;
	}

	/**
	 * This API sets a blob id for this request
	 * 
	 * @param blobId
	 *            the blob id
	 */
	@Override
	public void setBlobId(String blobId) {
		this.blobId = blobId;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.mobile.lib.request.IRequest#isCoreServiceRequest()
	 */
	@Override
	public boolean isCoreServiceRequest() {
		return isCoreServiceRequest;
	}

	@Override
	public void setCoreServiceRequest(boolean isCoreRequest) {
		isCoreServiceRequest = isCoreRequest;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.mobile.lib.request.IRequest#disableDeltaHandling(boolean)
	 */
	@Override
	public void disableDeltaHandling(boolean disableDelta) {
		this.disableDeltaHandling = disableDelta;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sap.mobile.lib.request.IRequest#isDeltaHandlingDisabled()
	 */
	@Override
	public boolean isDeltaHandlingDisabled() {
		return disableDeltaHandling;
	}

}
