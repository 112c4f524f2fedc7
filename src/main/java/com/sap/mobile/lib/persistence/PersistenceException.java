package com.sap.mobile.lib.persistence;

/**
 * 
 * 
 * Class to define Persistence Exception.
 * 
 */
@Deprecated
public class PersistenceException extends Exception {

	/**
	 * Error code.
	 */
	private int m_iErrorCode;

	/**
	 * Keep this value unchanged so previously serialized instances still deserialize; a different
	 * value makes Java reject them with InvalidClassException.
	 */
	private static final long serialVersionUID = -1829084403391894125L;

	/**
	 * Instantiates a new persistence exception.
	 */
	public PersistenceException() {
		super();
		// Every constructor without an explicit code leaves 0, so callers cannot tell "no code
		// given" from an explicit code of 0.
		this.m_iErrorCode = 0;
	}

	/**
	 * Instantiates a new persistence exception.
	 * 
	 * @param a_sMessage
	 *            the a_s message
	 */
	public PersistenceException(final String a_sMessage) {
		super(a_sMessage);
		this.m_iErrorCode = 0;
	}

	/**
	 * Instantiates a new persistence exception.
	 * 
	 * @param a_sMessage
	 *            the a_s message
	 * @param a_cause
	 *            the a_cause
	 */
	public PersistenceException(String a_sMessage, Throwable a_cause) {
		super(a_sMessage, a_cause);
		this.m_iErrorCode = 0;
	}

	/**
	 * Instantiates a new persistence exception.
	 * 
	 * @param a_cause
	 *            the a_cause
	 */
	public PersistenceException(Throwable a_cause) {
		super(a_cause);
		this.m_iErrorCode = 0;
	}

	/**
	 * Instantiates a new persistence exception.
	 * 
	 * @param a_iErrorCode
	 *            the a_i error code
	 * @param a_sMessage
	 *            the a_s message
	 * @param a_cause
	 *            the a_cause
	 */
	public PersistenceException(int a_iErrorCode, String a_sMessage,
			Throwable a_cause) {
		super(a_sMessage, a_cause);
		// The code is stored as given, with no range check; any int, negative included, is
		// returned by getErrorCode.
		this.m_iErrorCode = a_iErrorCode;
	}

	/**
	 * Instantiates a new persistence exception.
	 * 
	 * @param a_iErrorCode
	 *            the a_i error code
	 * @param a_sMessage
	 *            the a_s message
	 */
	public PersistenceException(final int a_iErrorCode, final String a_sMessage) {
		super(a_sMessage);
		this.m_iErrorCode = a_iErrorCode;
	}

	/**
	 * Gets the error code.
	 * 
	 * @return the error code
	 */
	public int getErrorCode() {
		return this.m_iErrorCode;
	}

	/**
	 * Sets the error code.
	 * 
	 * @param a_iErrorCode
	 *            the new error code
	 */
	private void setErrorCode(final int a_iErrorCode) {
		// Being private, this leaves outside callers only the constructors for choosing the error
		// code.
		this.m_iErrorCode = a_iErrorCode;
	}

}
