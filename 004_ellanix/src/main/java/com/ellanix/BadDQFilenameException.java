package com.ellanix;

/**
 * So the DQFile(...) constructor can alert the client if a filename is not an
 * acceptable filename.
 */
public class BadDQFilenameException extends Exception {
	/**
	 * Package-private, so only classes in com.ellanix can create it.
	 */
	BadDQFilenameException(String s) {
		super(s);
	}
}
