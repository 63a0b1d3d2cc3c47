/*
 * Stand-in for the browser Java plug-in's netscape.javascript.JSObject: the window of the page that
 * holds an applet. This machine has no browser plug-in (see README.md). Every call that reaches the
 * page is printed on stdout as one line, "js: name(arg, ...)", so that a person or a test sees the
 * page's callbacks.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

	private final String fName;

	private JSObject(String name) {
		fName = name;
	}

	/** The page window that holds the applet. */
	public static JSObject getWindow(Applet applet) throws JSException {
		return new JSObject("window");
	}

	/** The page defines every function the applets call, so any name answers a function. */
	public Object getMember(String name) throws JSException {
		return new JSObject(name);
	}

	/** Calls the page function; the page stand-in only shows the call. */
	public Object call(String name, Object... args) throws JSException {
		StringBuilder line = new StringBuilder("js: ").append(name).append('(');
		for (int i = 0; args != null && i < args.length; i++) {
			line.append(i > 0 ? ", " : "").append(args[i]);
		}
		System.out.println(line.append(')'));
		return null;
	}

	public Object eval(String script) throws JSException {
		System.out.println("js: eval(" + script + ")");
		return null;
	}

	public String toString() {
		return "window".equals(fName) ? "[object Window]" : "function " + fName + "() { [page code] }";
	}
}
