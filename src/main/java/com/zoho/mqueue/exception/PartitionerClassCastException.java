/*
 * Checked exception holding just a message text, without any cause.
 */
package com.zoho.mqueue.exception;

public class PartitionerClassCastException extends Exception {

	public PartitionerClassCastException(String message) {
		super(message);
	}
}
