// Stand-in for zinutils' InvalidUsageException (no registry serves zinutils).
package org.zinutils.exceptions;

public class InvalidUsageException extends RuntimeException {

	public InvalidUsageException(String msg) {
		super(msg);
	}

}
