/*
 * Creates and starts a StateDeltaThread when run, so that step can be handed over as a
 * PrivilegedAction; the constructor only stores the arguments for that call.
 */
package com.elteria.util;

import com.elteria.StateDeltaLogger;
import com.elteria.StateDeltaThread;

import java.security.PrivilegedAction;

public class CreateStateDeltaThread implements PrivilegedAction<Object>
{
	private WebviewJSObject fJsObject = null;
	private StateDeltaLogger fLogger = null;
	private String fStateDeltaHost = null;
	private int fStateDeltaPort = 80;
	private String fCredentials = null;
	
	
	public CreateStateDeltaThread(WebviewJSObject jsObject, StateDeltaLogger logger, String stateDeltaHost, int stateDeltaPort, String credentials )
	{
		fJsObject = jsObject;
		fLogger = logger;
		fStateDeltaHost = stateDeltaHost;
		fStateDeltaPort = stateDeltaPort;
		fCredentials = credentials;
	}
	

	@Override
	public Object run()
	{
		StateDeltaThread stateDeltaThread = null;
		fLogger.logInfo("Creating StateDeltaThread with host '" + fStateDeltaHost + "' and port '" + fStateDeltaPort + "'");
		stateDeltaThread = new StateDeltaThread(fJsObject, fLogger, fStateDeltaHost, fStateDeltaPort, fCredentials );
		stateDeltaThread.start();
		// The started thread is the action's result, returned as Object to fit
		// PrivilegedAction<Object>.
		return stateDeltaThread;
	}
}
