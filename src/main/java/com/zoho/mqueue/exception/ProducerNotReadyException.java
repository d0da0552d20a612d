/*
 * A checked exception built from a message string alone.
 */
package com.zoho.mqueue.exception;

public class ProducerNotReadyException extends Exception {

	public ProducerNotReadyException(String message) {
		super(message);
	}
}
