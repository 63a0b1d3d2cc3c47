/*
 * Stand-in for the browser Java plug-in's netscape.javascript.JSException: the error the page's
 * JavaScript bridge raises. This machine has no browser plug-in (see README.md).
 */
package netscape.javascript;

public class JSException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JSException(String message) {
		super(message);
	}
}
