/*
 * Wraps the JavaScript window object of an applet's page so Java can evaluate scripts and call
 * page functions. getJSObject must run first, because it fills the shared fJso field that eval,
 * callJSFunction and appletReadyNotify all use. Both call methods look up the function as a member
 * before invoking it. They report problems to stderr instead of throwing.
 */
package com.elteria.util;

import java.applet.Applet;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class WebviewJSObject {

	private JSObject fJso = null;

	//
	// Public methods
	//
	public Object eval(String script) {
		return fJso.eval(script);
	}

	public void callJSFunction(String functName, String args) {
		Object jsFunctionRef = null;
		String jsFunctionStr = null;

		if (fJso == null) {
			System.err.println("callJSFunction(): JSObject is null!");
			return;
		}

		try {
			// If this lookup throws, jsFunctionRef stays null and the call below is skipped.
			jsFunctionRef = fJso.getMember(functName);
		}
		catch (JSException jse) {
			String jsError = jse.toString();

			// An "Unknown name." error is ignored quietly; any other
			// error getting the function reference is reported.
			if (!jsError.endsWith("Unknown name.\r\n")) {
				System.err.println("callJSFunction(): Exception getting function reference for '" + functName + "': " + jse.toString());
			}
		}

		if (jsFunctionRef != null) {
			try {
				jsFunctionStr = jsFunctionRef.toString();
				// A member whose text is "undefined" is treated as absent and is not called.
				if (!"undefined".equalsIgnoreCase(jsFunctionStr)) {
					fJso.call(functName, args);
				}
			}
			catch (Exception e) {
				System.err.println("callJSFunction(): Exception caught calling function '" + functName + "' with '" + args + "': " + e.toString());
			}
		}
	}

	/**
	 * Resets fJso before trying, so a failed attempt leaves it null rather than holding an earlier
	 * window.
	 */
	public boolean getJSObject(Applet applet) {
		boolean bFailed = true;
		int retry = 0;

		fJso = null;
		// A retry counter starting at 0 gives up once it exceeds 10. That allows at most 12
		// getWindow attempts, with 11 sleeps of 10 ms between them.
		while (bFailed == true) {
			try {
				fJso = JSObject.getWindow(applet);
				bFailed = false;
			}
			catch(JSException jse) {
		
				// After more than 10 retries, give up
				if (retry > 10) {
					System.err.println ("getJSObject(): Error initializing JSObject: " + jse.toString());
					jse.printStackTrace();
					break;
				}

				// Sleep for 10 milliseconds.
				try {
					Thread.sleep(10);
					retry++;
				}
				catch(InterruptedException e) {
					System.err.println ("getJSObject(): Interrupted: " + e.toString());
					e.printStackTrace();
					break;
				}
			}
		}
		// True only when getWindow succeeded before the retries ran out or the thread was
		// interrupted.
		return (bFailed == false);
	}

	/**
	 * Returns true only when fJso is set, the lookup did not throw, and the call ran without an
	 * exception.
	 */
	public boolean appletReadyNotify(String functionName) {
		boolean bSuccess = false;

		if (fJso != null) {
			Object functionRef = null;
			String functionStr = null;
			try {
				functionRef = fJso.getMember(functionName);
				if (functionRef != null) {
					functionStr = functionRef.toString();
				}
			}
			catch (Exception e) {
				System.err.println("Exception caught referencing Javascript function '" + functionName + "'");
				return bSuccess;
			}

			try {
				if (!"undefined".equalsIgnoreCase(functionStr)) {
					fJso.call(functionName);
					bSuccess = true;
				}
			}
			catch (Exception e) {
				System.err.println("Exception caught calling Javascript function '" + functionName + "'");
			}
		}
		return bSuccess;
	}
}
