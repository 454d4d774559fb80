/*
 * An unchecked exception, so security failures pass through callers without throws clauses while
 * keeping the underlying cause.
 */
package com.tibco.ep.security;

/**
 * Unchecked failure of a security service, such as decrypting a secret or setting up TLS.
 */
public class SecurityRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Makes an exception with a message and its cause.
	 */
	public SecurityRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
