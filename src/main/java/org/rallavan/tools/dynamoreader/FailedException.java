/*
 * Checked exception whose message Main prints before exiting with status 1.
 */
package org.rallavan.tools.dynamoreader;

public class FailedException extends Exception {

	public FailedException(String msg) {
		super(msg);
	}

}
