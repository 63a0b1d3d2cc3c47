/*
 * Wraps a named java.util.logging Logger with an added file handler. fDebug is false at
 * construction, so the level is WARNING and logInfo messages are dropped. close closes the handler
 * but leaves it attached to the logger.
 */
package com.elteria;

import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StateDeltaLogger {

	private boolean			fDebug = false;
	private Logger 			fLogger = null;
	private FileHandler 		fHandler = null;
	
	public StateDeltaLogger(FileHandler handler, String name) {
		fLogger = Logger.getLogger(name);
		fLogger.addHandler(handler);
		fHandler = handler;
		if (fDebug)
			fLogger.setLevel(Level.ALL);
		else
			fLogger.setLevel(Level.WARNING); 
	}
	
	public void close() {
		fHandler.close();
	}
	
	public synchronized void logInfo(String message) {
		fLogger.info(message);
	}
	public synchronized void logWarning(String message) {
		fLogger.warning(message);
	}
	public synchronized void logSevere(String message) {
		fLogger.severe(message);
	}
}
