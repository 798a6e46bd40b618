// Stand-in for zinutils' HaventConsideredThisException (no registry serves zinutils).
package org.zinutils.exceptions;

public class HaventConsideredThisException extends RuntimeException {

	public HaventConsideredThisException(String msg) {
		super(msg);
	}

}
