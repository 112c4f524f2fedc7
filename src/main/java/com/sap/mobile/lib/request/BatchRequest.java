package com.sap.mobile.lib.request;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * BatchRequest extends {@link BaseRequest} and is used to bundle multiple, semantically different, requests into one
 * request.
 * 
 */
@Deprecated
public class BatchRequest extends BaseRequest {
	

	/**
	 * Static, so changing it changes the boundary of every batch built afterwards.
	 */
	protected static String BATCH_BOUNDARY_TEXT = "b0a1c0t1h";

	private static String CHANGESET_BOUNDARY_TEXT = "c0h1a0n1g0e";

	protected ArrayList<Object> batchRequestList;

	protected String batchRequestURL;

	private ArrayList<IRequest> currentChangeSet;

	/**
	 * Constructs a new BatchRequest instance
	 * 
	 * @param batchRequestURL
	 *            The batch request URL
	 */
	public BatchRequest(String batchRequestURL) {
		this.batchRequestURL = batchRequestURL;
		this.batchRequestList = new ArrayList<Object>();
		// Only the URL and method are set here; the body exists only after buildPostBody has run.
		setRequestUrl(this.batchRequestURL);
		// 2 = POST
		setRequestMethod(2);
	}

	/**
	 * Adds a retrieve request to the Batch request. Accepts only GET.. if other type is added it throws an Exception.
	 * 
	 * @param request
	 *            the GET request to add
	 * @throws ConnectivityException
	 *             Connectivity Exception
	 */
	public void addRetrieveRequestToBatch(IRequest request) throws ConnectivityException {
		if (this.batchRequestList == null)
			this.batchRequestList = new ArrayList<Object>();
		// An open change set is closed first, so the GET keeps its place after it; this happens
		// even if the request is then rejected.
		if (this.currentChangeSet != null)
			closeExistingChangeSet();
		if (request.getRequestMethod() != 1)
			throw new ConnectivityException("Invalid opertaion: Cannot add a request other than GET request");
		this.batchRequestList.add(request);
	}

	/**
	 * Adds a request to the change set within the Batch request. Any method other than GET can be added to the
	 * change set. If a GET or batch request is added it throws an Exception.
	 * 
	 * @param request
	 *            an IRequest
	 * @throws ConnectivityException
	 *             Invalid operation exception
	 */
	public void addRequestToChangeset(IRequest request) throws ConnectivityException {
		// The change set is created before the checks, so a rejected first request still leaves an
		// empty open change set, which later becomes an empty multipart part.
		if (this.currentChangeSet == null)
			this.currentChangeSet = new ArrayList<IRequest>();
		if (request.getRequestMethod() == 1)
			throw new ConnectivityException("Invalid opertaion: Cannot add a GET request to the change set");
		else if (request instanceof BatchRequest)
			throw new ConnectivityException("Invalid opertaion: Cannot add a Batch request to the change set");
		this.currentChangeSet.add(request);
	}

	/**
	 * Closes existing change set and adds it to the batch request.
	 * 
	 * @throws ConnectivityException
	 *             Invalid operation exception
	 */
	public void closeExistingChangeSet() throws ConnectivityException {
		if (this.currentChangeSet == null)
			throw new ConnectivityException("Cannot close change set! Change Set not initialized or closed already");
		else {
			// The list itself is stored; buildPostBody tells change sets from single requests by
			// this ArrayList type.
			this.batchRequestList.add(this.currentChangeSet);
			this.currentChangeSet = null;
		}
	}

	/**
	 * Create the corresponding Body for the Batch request. Adds the change set also if there is.
	 * 
	 * @throws ConnectivityException
	 *             Invalid operation exception
	 */
	protected void buildPostBody() throws ConnectivityException {
		StringBuffer buffer = new StringBuffer();

		// Numbers each change set's boundary: the first uses the change set text plus 1, the
		// second plus 2, keeping them distinct.
		int changeSetCount = 1;

		// The body is rebuilt from the whole list on each call, so calling twice gives the same
		// body.
		if (this.currentChangeSet != null)
			closeExistingChangeSet();

		if (this.batchRequestList == null)
			throw new ConnectivityException(
					"Cannot build the Batch request! Batch request not initialized or no requests added");
		else {
			for (int n = 0; n < this.batchRequestList.size(); n++) {
				Object requestDataOrChangeSet = this.batchRequestList.get(n);
				if (requestDataOrChangeSet instanceof IRequest) {
					buffer.append("--"
							+ BATCH_BOUNDARY_TEXT
							+ "\nContent-Type: application/http\nContent-Transfer-Encoding: binary\n");
					buffer.append(getRequestData((IRequest) requestDataOrChangeSet));
				} else if (requestDataOrChangeSet instanceof ArrayList<?>) {
					buffer.append("\n--" + BATCH_BOUNDARY_TEXT + "\nContent-Type: multipart/mixed; boundary="
							+ CHANGESET_BOUNDARY_TEXT + changeSetCount + "\n\n");
					for (int m = 0; m < ((ArrayList<IRequest>) requestDataOrChangeSet).size(); m++) {
						IRequest changeSetData = ((ArrayList<IRequest>) requestDataOrChangeSet).get(m);
						buffer.append("--" + CHANGESET_BOUNDARY_TEXT + changeSetCount
								+ "\nContent-Type: application/http\nContent-Transfer-Encoding: binary\n");
						buffer.append(getRequestData(changeSetData));
					}
					buffer.append("\r\n\r\n--" + CHANGESET_BOUNDARY_TEXT + changeSetCount + "--\n");

					changeSetCount++;
				}
			}
		}
		// The closing delimiter is always written, so an empty batch yields only this line.
		buffer.append("--" + BATCH_BOUNDARY_TEXT + "--");
		this.setData(buffer.toString().getBytes(Charset.forName("UTF-8")));
	}

	/**
	 * Create the corresponding RequestData using request URL, Method, Data and Headers for one part of the Batch
	 * request body.
	 * 
	 * @param request
	 *            the request to serialize
	 * @return The request Data
	 */
	private String getRequestData(IRequest request) {
		String reqMethod = null;
		// Method codes outside 1 to 5 leave reqMethod null, and the request line then starts with
		// "null".
		if (request.getRequestMethod() == 1)
			reqMethod = "GET";
		else if (request.getRequestMethod() == 2)
			reqMethod = "POST";
		else if (request.getRequestMethod() == 3)
			reqMethod = "PUT";
		else if (request.getRequestMethod() == 4)
			reqMethod = "DELETE";
		else if (request.getRequestMethod() == 5)
			reqMethod = "PATCH";

		StringBuffer buffer = new StringBuffer("\n");
		buffer.append(reqMethod + " " + request.getRequestUrl() + " HTTP/1.1\r\n");
		// On BaseRequest parts this also adds ETag, token and cookie headers to each part.
		Map<String, String> headers = request.getHeaders();
		Iterator<String> headerKeys = headers.keySet().iterator();
		while (headerKeys.hasNext()) {
			String headerKey = headerKeys.next();
			buffer.append(headerKey + ": " + headers.get(headerKey));
			buffer.append("\r\n");
		}
		if (reqMethod != null
				&& (reqMethod.equalsIgnoreCase("PUT") || reqMethod.equalsIgnoreCase("POST") || reqMethod
						.equalsIgnoreCase("PATCH"))) {
			// For POST, PUT and PATCH the part's data must not be null, or the String constructor
			// throws NullPointerException.
			buffer.append("\r\n".concat(new String(request.getData(), Charset.forName("UTF-8"))));
			buffer.append("\r\n\r\n");
		} else {
			buffer.append("\r\n\r\n");
		}
		return buffer.toString();
	}
}
