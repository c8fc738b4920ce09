package com.syvoto.time4eid.core.exceptions;

/**
 * Unchecked, so the throws clauses that name it do not force callers to catch it.
 */
public class InvalidLicenseException extends RuntimeException {

	private static final long serialVersionUID = 5872901581811040231L;

	/**
	 * Constructs a new {@code InvalidLicenseException}.
	 */
	public InvalidLicenseException(){
		super("The license is not valid");
	}
	
	/**
	 * Constructs a new {@code InvalidLicenseException} with the specified detail message.
	 * 
	 * @param msg the detail message for this exception.
	 */
	public InvalidLicenseException(String msg){
		super(msg);
	}
}
