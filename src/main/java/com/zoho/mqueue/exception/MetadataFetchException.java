/*
 * A checked exception that carries only a message, no cause.
 */
package com.zoho.mqueue.exception;

public class MetadataFetchException extends Exception {

	public MetadataFetchException(String message) {
		super(message);
	}
}
