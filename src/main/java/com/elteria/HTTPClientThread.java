/*
 * Runs a worker thread that takes text commands from a blocking queue and carries out firmware
 * upgrades over HTTP on port 80. run takes each queued string and hands it to processRequest,
 * which splits it on apostrophes and either syncs the NRC from a zip file or uploads one bus
 * firmware file; an END command stops the loop. Both paths go through the synchronized
 * httpRequest, which reuses or opens the socket, has EncryptUtil send the headers and read the
 * reply code, then moves the body and maps the reply to the httpRequest* codes. fCredentials, set
 * by each UPGRADE command, is shared by the later PUTs, and setStateDeltaThread must be called
 * before upgrade steps can be passed on.
 */
package com.elteria;

import com.elteria.util.EncryptUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// -------------------------------------------------------------------
// Class HTTPClientThread
//
// Makes HTTP client requests.  This is useful to separate out the
// firmware upgrades into a separate thread since the upgrades can
// take a number of minutes.
// ------------------------------------------------------------------
public class HTTPClientThread extends Thread {

  // --- members ---

  private EncryptUtil fEncryptUtil;

  /**
   * Set true at the end of construction; run polls it every 500 ms before taking any request.
   */
  private boolean fThreadReady;

  private String fNRCHost;

  /**
   * Kept between calls when keepalive holds; httpRequest replaces it, together with freader and
   * fwriter, whenever it is null, unconnected, closed or has its input shut down.
   */
  private Socket fhttpSocket;

  private BufferedOutputStream fwriter;

  private BufferedInputStream  freader;
  
  private BlockingQueue fRequestQueue;

  private StateDeltaThread fStateDeltaThread;

  private StateDeltaLogger fLogger;
  
  /**
   * The "user:password" text from the last UPGRADE command; it is sent with PUT requests only,
   * since the GETs in nrcUpdate pass null.
   */
  private String fCredentials;


  // --- constants ---

  public final static int httpGET      = 1;

  public final static int httpPUT      = 2;

  public final static int httpDELETE   = 3;

  public final static int httpHEAD     = 4;

  /**
   * Result codes returned by httpRequest: zero is success and every failure is negative.
   */
  public final static int httpRequestOK         =  0;

  public final static int httpRequestGenFailure = -1;
  
  public final static int httpRequestTimout     = -2;
  
  public final static int httpRequestBadAuth    = -3;
  
  public final static int httpRequestNotFound   = -9;
  
  /**
   * Maximum attempts for one GET or PUT in nrcUpdate; a retry happens only while the result stays
   * httpRequestTimout.
   */
  public final static int httpTimoutRetries     =  3;

  // --- constructor ---

  public HTTPClientThread(String nrcHost, BlockingQueue requestQueue, StateDeltaLogger logger) {
    // Every field is cleared first, and fThreadReady becomes true only once the host and queue are
    // stored.
    fEncryptUtil = null;
    fThreadReady = false;
    fNRCHost = null;
    fhttpSocket = null;
    fwriter = null;
    freader = null;
    fRequestQueue = null;
    fStateDeltaThread = null;
    fLogger = null;
    fCredentials = null;

    setName("HttpClientTh");
    fNRCHost = nrcHost;
    fRequestQueue = requestQueue;
    fThreadReady = true;
    fLogger = logger;
    // Needs fLogger, so the logger must be assigned on the line above before this runs.
    fEncryptUtil = new EncryptUtil(fLogger);
  }

  public void setStateDeltaThread(StateDeltaThread th) {
    fStateDeltaThread = th;
  }
  
  /**
   * Returns false and logs a warning that names debugText when no StateDeltaThread has been set or
   * it is no longer alive.
   */
  private boolean isThreadLive(String debugText) {
    if (fStateDeltaThread == null || 
        ! fStateDeltaThread.isAlive()) {
      fLogger.logWarning("StateDeltaThread is not active.  Cannot send request to " + 
                         debugText + ".");
      return false;
    }
    return true;
  }

  public int httpRequest(int rType, StringBuffer sourceStr, String remoteFileName) {
    // No credentials and keepalive false, so the socket is closed once the request finishes.
    return httpRequest(rType, null, sourceStr, remoteFileName, fNRCHost, 0, false, true);
  }
  
  public int httpRequest(int rType, String credentials, StringBuffer sourceStr, String remoteFileName) {
    // keepalive is requested, but closeAfter true still closes the socket afterwards.
    return httpRequest(rType, credentials, sourceStr, remoteFileName, fNRCHost, 0, true, true);
  }
  
  /**
   * Synchronized because the socket and its streams are shared fields. For GET the body is
   * appended to sourceStr, for PUT sourceStr is the body sent; a ts above zero adds
   * If-Modified-Since.
   */
  public synchronized int httpRequest(int rType, String credentials, StringBuffer sourceStr, String remoteFileName,
                         String nrcHostName, long ts, boolean keepalive, boolean closeAfter) {

    String reqMethod = "";

    int ch = 0;

    int contentLen;
    int bodyLen;

    int retCode = HTTPClientThread.httpRequestOK;
    
    // keepalive asks to keep the socket open after the request, but only if the server agrees.
    // closeAfter overrides keepalive and always closes the socket once the request is done.

    if (! remoteFileName.startsWith("/")) {
      // A relative path gets a leading slash, so "bin/a.fw" becomes "/bin/a.fw".
      remoteFileName = "/" + remoteFileName;
    }

    // -- process the request
    try {

      if (fhttpSocket == null || ! fhttpSocket.isConnected() ||
          fhttpSocket.isClosed() || fhttpSocket.isInputShutdown()) {
        fhttpSocket   = new Socket(nrcHostName, 80);
        fhttpSocket.setTcpNoDelay(true);
        // A read that blocks for more than 30 s throws SocketTimeoutException, which maps to
        // httpRequestTimout below.
        fhttpSocket.setSoTimeout(30000);
        freader = new BufferedInputStream(fhttpSocket.getInputStream());
        fwriter = new BufferedOutputStream(fhttpSocket.getOutputStream());
      }

      // -- map the request type to the HTTP method
      switch (rType) {
        // An rType outside these four leaves reqMethod as the empty string.
        case httpGET:
          reqMethod = "GET";
          break;
        case httpPUT:
          reqMethod = "PUT";
          break;
        case httpDELETE:
          reqMethod = "DELETE";
          break;
        case httpHEAD:
          reqMethod = "HEAD";
          break;
      }

      // a PUT needs the content-length and expect headers
      if (rType == httpPUT) {
        // Counts chars; each char holds one byte value 0 to 255 and is written as one byte, so
        // this equals the bytes sent.
        fEncryptUtil.addHeaders("Content-Length: " + Integer.toString(sourceStr.length()));
        // The body is held back until the server answers 100; the PUT branch below checks for it.
        fEncryptUtil.addHeaders("Expect: 100-Continue");
      }
      
      // if we have a "Time" value (from the file system), add this to the header
      if (ts > 0) {
        //-- convert the time value to day, DD MM YY HH MM SS
        Date dt = new Date(ts);
        DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US); // HTTP dates take English names
        df.setTimeZone(TimeZone.getTimeZone("GMT")); // changes to GMT                         
        // With ts of zero or less the header is skipped, which is what the GETs and the
        // busFWUpgradeAction PUT pass.
        fEncryptUtil.addHeaders("If-Modified-Since: " + df.format(dt) + " GMT");
      }

      // -- send it off
      String uid = "";
      String pword = "";
      
      if (credentials != null) {
        // Limit 2 keeps later colons in the password: "admin:a:b" gives uid "admin" and pword
        // "a:b".
        String[] authParts = credentials.split(":", 2);
        uid = authParts[0];
        pword = authParts[1];
      }
      
      // Sends the request line plus the headers added above and returns the server's reply code,
      // zero or negative when no usable reply header came back.
      int httpReplyCode = fEncryptUtil.processHeaders(freader, fwriter, uid, pword, remoteFileName, reqMethod, nrcHostName, "", keepalive);
      if (httpReplyCode <= 0) {
        // Clearing keepalive makes the finally block close the socket after the failure.
        keepalive = false;
        if (httpReplyCode == -1) {
          throw new IOException("no hdr response.");          
        } else if (httpReplyCode == -2) {
          throw new IOException("bad hdr response.");
        } else {
          throw new IOException("unknown response.");
        }
      }

      //read the file or directory from the file response (check for length)
      switch (rType) {
        case httpGET:
        case httpHEAD:
          bodyLen = 0;
          if (rType == httpGET) {
            // check for content length
            contentLen = fEncryptUtil.hdrContentLen();

            if (contentLen >= 0) {

              // Reads byte by byte until contentLen bytes or end of stream; with contentLen 10 and
              // a stream ending after 7, bodyLen is 7 and the request fails.
              while ((bodyLen < contentLen) && ((ch = freader.read()) != -1)) {
                bodyLen++;

                sourceStr.append((char) ch);
              }

              if (bodyLen != contentLen) {
                System.err.println("HTTPCLientThread.httpRequest(): Content length mismatch.  Body length = " +
                                   bodyLen + ", content length = " + contentLen);
                retCode = HTTPClientThread.httpRequestGenFailure;
              }
            } else {
              System.err.println("HTTPCLientThread.httpRequest(): Content-Length header not specified.");
              retCode = HTTPClientThread.httpRequestGenFailure;
            }
          }
          // The reply code is judged only if the body was read in full; 404 becomes
          // httpRequestNotFound, which nrcUpdate treats as a file to write.
          if (retCode == HTTPClientThread.httpRequestOK) {
            if (httpReplyCode == 404) {
              retCode = HTTPClientThread.httpRequestNotFound;
            } else if (httpReplyCode != 200) {
              System.err.println("HTTPCLientThread.httpRequest(): Received HTTP reply code = " + httpReplyCode);
              retCode = HTTPClientThread.httpRequestGenFailure;
            }
          }

          break;
        case httpPUT:

          // 401 means bad credentials; any code but 100, even 200, fails because the body has not
          // been sent yet.
          if (httpReplyCode == 401) {
            retCode = HTTPClientThread.httpRequestBadAuth;
          } else if (httpReplyCode != 100) {
            retCode = HTTPClientThread.httpRequestGenFailure;
          } else {
            // no read timeout while writing the body, since the upload may take a long time
            fhttpSocket.setSoTimeout(0);

            // The server sent 100-Continue, so send the body now.
            for (int i = 0; i < sourceStr.length(); i++) {

              fwriter.write(sourceStr.charAt(i));

              // Flushes after each 512 chars, so a 1300-char body goes out in flushes at 512 and
              // 1024 plus the final one.
              if ((i + 1) % 512 == 0) {
                fwriter.flush();
              }
            }

            fwriter.flush();
            // Reads the server's final reply to the uploaded body; only 204 counts as success.
            httpReplyCode = fEncryptUtil.ReadHeaders(freader, fwriter);

            if (httpReplyCode != 204) {
              System.err.println("HTTPCLientThread.httpRequest(): put reply error = " + httpReplyCode);
              retCode = HTTPClientThread.httpRequestGenFailure;
            }
          }
          break;

        case httpDELETE:
          if (httpReplyCode == 401) {
            retCode = HTTPClientThread.httpRequestBadAuth;
          } else if (httpReplyCode == 404) {
            retCode = HTTPClientThread.httpRequestNotFound;
          }  else if (httpReplyCode != 200) {
            retCode = HTTPClientThread.httpRequestGenFailure;
          }
          break;   
      }
      
      // this is our final check - if the server told us to close the socket,
      // then we close it, no matter what.
      if (keepalive) {
    	  keepalive = fEncryptUtil.serverSaysKeepAlive(); // wipe out prev. keepalive
      }

    } catch (ConnectException e) {
      fLogger.logSevere("StateDeltaApplet.httpRequest(): Connection Timed out.");
      // A ConnectException from opening the socket is reported as a timeout, so the retry loops in
      // nrcUpdate try it again.
      retCode = httpRequestTimout;
      keepalive = false;
    } catch (SocketTimeoutException e) {
      fLogger.logSevere("StateDeltaApplet.httpRequest(): Socket Timed out.");
      retCode = httpRequestTimout;
      keepalive = false;
    } catch (Exception e) {
      fLogger.logSevere("StateDeltaApplet.httpRequest(): Exception caught: " + e.toString());
      retCode = httpRequestGenFailure;
      keepalive = false;
    } finally {

      // close the socket if we don't intend to keep things open
      // We make 3 checks for not closing; socket exists, socket is connected and socket is currently open

      if (fhttpSocket != null && fhttpSocket.isConnected() && ! fhttpSocket.isClosed()) {
         // nrcUpdate passes closeAfter false with keepalive true while entries remain, so the
         // socket survives only if the server also agreed to keep it.
         if (! keepalive || closeAfter) {
          try {
            fhttpSocket.close();
          } catch (IOException ie) {
            fLogger.logWarning("IOException caught closing socket: " + ie.toString());
          }
        } 
      }

    }

    return retCode;
  }
  
  /**
   * Reads a local firmware file, PUTs it to /bin/<name> on the host, then asks the
   * StateDeltaThread to start the upgrade on bus node BusID; returns false if reading, uploading
   * or the start fails.
   */
  private boolean busFWUpgradeAction(int BusID, String localFileName) {
    StringBuffer fwFile = new StringBuffer();
    String destFileNameWeb = "";
    String destFileNameFS  = "";
    String Filename        = "";

    // Keeps the text after the last backslash or slash. With neither the whole name is used.
    Filename = localFileName.substring(Math.max(localFileName.lastIndexOf('\\'), localFileName.lastIndexOf('/')) + 1);

    fLogger.logInfo("busFWUpgradeAction: starting on file " + Filename);

    FileInputStream in = null;
    try {

      in = new FileInputStream(localFileName);

      // -- read the firmware file into a string buffer
      int ch;
      while((ch = in.read()) != -1) {
        // Each byte becomes one char in 0 to 255, so the PUT writes back exactly the file's bytes.
        fwFile.append((char) ch);
      }
      
      in.close();
      
    } catch (FileNotFoundException fnfe) {
      fLogger.logSevere("busFWUpgradeAction: FileNotFoundException caught opening " +
                         localFileName + ": " + fnfe.toString());
      return false;
    } catch (IOException ie) {
      fLogger.logSevere("busFWUpgradeAction: IOException caught reading file: " + ie.toString());
      return false;
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException ie) {
          fLogger.logWarning("IOException caught closing input stream: " + ie.toString());
        }
      }
    }
    
    // put the file up on the web server; the upgrade starts only on a file that got there
    destFileNameWeb = "/bin/" + Filename;
    // Uses the credentials from the UPGRADE command; this overload closes the socket afterwards.
    int putr = httpRequest(HTTPClientThread.httpPUT, fCredentials, fwFile, destFileNameWeb);
    if (putr != HTTPClientThread.httpRequestOK) {
      if (isThreadLive("busFWUpgradeAction")) {
        // Picks the label from the result: "Auth failed", "TIMEOUT" or "ERROR".
        fStateDeltaThread.sendUpdateProgressMsg(0, BusID, true, (putr == HTTPClientThread.httpRequestBadAuth ? "Auth failed" :
            putr == HTTPClientThread.httpRequestTimout ? "TIMEOUT" : "ERROR") + " writing " + Filename + " on node " + BusID);
      }
      return false;
    }
    
    // The same uploaded file, named with backslash separators, e.g. "\bin\bus.fw" for node BusID.
    destFileNameFS = "\\bin\\" + Filename;
    return isThreadLive("busFWUpgradeAction") && fStateDeltaThread.startBusFWUpgrade(BusID, destFileNameFS);
  }

  /**
   * Sends Filename as a block of type -1, then consumes fwFile 516 chars per round: chars 0 to 255
   * as a type 0 block and 256 to 515 as a type 1 block. A 1032-char buffer takes two rounds; the
   * first false result stops it.
   */
  private boolean NRCFWUpgradeAction(StringBuffer fwFile, String Filename) {
    boolean actionGood;

    actionGood = isThreadLive("NRCFWUpgradeAction") && fStateDeltaThread.sendNRCFWBlock(-1, Filename);

    while (fwFile.length() > 0 && actionGood) {
      actionGood = isThreadLive("NRCFWUpgradeAction") && fStateDeltaThread.sendNRCFWBlock(0, fwFile.substring(0,256    ))
                && isThreadLive("NRCFWUpgradeAction") && fStateDeltaThread.sendNRCFWBlock(1, fwFile.substring(256, 516));
      // Drops the 516 chars just sent so the next round starts on the next chunk.
      fwFile.delete(0, 516);
    }

    return actionGood;
  }

  /**
   * Makes two passes over the zip entries. Pass 0 GETs each ordinary file from the host and PUTs
   * it when missing or different; pass 1 sends only FW08*.fw files in blocks through
   * NRCFWUpgradeAction. Returns false only when the zip cannot be opened or read; transfer
   * failures are reported as progress messages.
   */
  private boolean nrcUpdate(String zipFileName) {

    ZipFile zFile;
    ZipEntry zentry;
    InputStream in;
    StringBuffer fileContents = new StringBuffer();
    int totalFiles = 0;
    int curFile = 0;

    try {

      fLogger.logInfo("NrcUpdate Starting ...");
      zFile = new ZipFile(zipFileName);
      // Counts every entry, directories included, and is the base of the progress percentage.
      totalFiles = zFile.size();
      fLogger.logInfo("NrcUpdate filecount = " + totalFiles);

      for (int pass = 0; pass < 2; pass++) {

        Enumeration e = zFile.entries();

        while (e.hasMoreElements()) {

          // Runs on for every entry in both passes, so pass 0 can reach totalFiles but pass 1 goes
          // past it; the percentage is only used in pass 0.
          curFile++;

          zentry = (ZipEntry)e.nextElement();
          String filename = zentry.getName();
          long timestamp = zentry.getTime();
          // By default pass 0 handles an entry and pass 1 skips it; the FW08 rule below reverses
          // that for NRC firmware.
          boolean ignore = pass == 1 ? true : false;

          // The NRC fw files are only written on the second pass
          if (filename.startsWith("FW08") && filename.endsWith(".fw")) {
            if (pass == 0) {
              ignore = true;
            } else {
              ignore = false;
            }
          }

          // Ignore directories
          if (zentry.isDirectory()) {
            ignore = true;
          }

          if (! ignore) {

            // -- read the zip entry into an emptied string buffer
            fileContents.delete(0, fileContents.length());
            int ch = 0;
            in = null;

            try {
              in = zFile.getInputStream(zentry);
              while((ch = in.read()) != -1) {

                fileContents.append((char) ch);
              }

            } finally {
              if (in != null) {
                try {
                  in.close();
                } catch (IOException ie) {
                  fLogger.logWarning("IOException caught closing zip file input stream: " + ie.toString());
                }
              }
            }

            if (pass == 1) {
              if (fileContents.length() > 0) {
                // NRCFWUpgradeAction consumes whole 516-char chunks, so any other length is logged
                // and skipped.
                if (fileContents.length() % 516 != 0) {
                  fLogger.logInfo("NRC firmware file not in chunks of 516 " + filename);
                } else {
                  fLogger.logInfo("NRC Firmaware upgrade starting " + filename);
                  NRCFWUpgradeAction(fileContents, filename);
                }
              }

            } else {
              // E.g. the 3rd entry of 8 gives 300 / 8 = 37 percent; capped at 99 so 100 is never
              // shown during checking.
              int progPct = curFile * 100 / totalFiles;
              if (progPct > 99) {
                progPct = 99;
              }

              // Keep the connection open only if more entries follow
              boolean keepalive = e.hasMoreElements();

              if (isThreadLive("NRCFWUpgradeAction")) {
                fStateDeltaThread.sendWebviewUpdateProgress(progPct, "verifying " + filename);
              }

              fLogger.logInfo("CHECKING " + filename);

              StringBuffer nrcFileContents = new StringBuffer();

              // read the current file, retrying on timeout
              int getr = HTTPClientThread.httpRequestTimout;
              for (int retries = 0; retries < HTTPClientThread.httpTimoutRetries && getr == HTTPClientThread.httpRequestTimout; retries++) {
                // No credentials, no timestamp and closeAfter false, so the socket stays open if
                // keepalive holds and the server agrees.
                getr = httpRequest(HTTPClientThread.httpGET, null, nrcFileContents, filename, fNRCHost, 0, keepalive, false);
              }

              if (getr == HTTPClientThread.httpRequestGenFailure) {
                fStateDeltaThread.sendWebviewUpdateProgress(progPct, "ERROR reading " + filename);
                // Leaves only the entry loop of pass 0; the for loop still runs pass 1.
                break;
              } else if (getr == HTTPClientThread.httpRequestBadAuth) {
                fStateDeltaThread.sendWebviewUpdateProgress(progPct, "Auth failed reading " + filename);
                break;
              } else if (getr == HTTPClientThread.httpRequestTimout) {
                fStateDeltaThread.sendWebviewUpdateProgress(progPct, "TIMEOUT reading " + filename);
                break;
              }

              // Writes when the host has no such file or its bytes differ from the zip entry.
              if (getr == HTTPClientThread.httpRequestNotFound || ! nrcFileContents.toString().contentEquals(fileContents)) {

                if (isThreadLive("NRCFWUpgradeAction")) {
                  fStateDeltaThread.sendWebviewUpdateProgress(progPct, (getr == HTTPClientThread.httpRequestNotFound ? "writing " : "rewriting ") + filename);
                }

                fLogger.logInfo("WRITING " + filename);

                int putr = HTTPClientThread.httpRequestTimout;
                for (int retries = 0; retries < HTTPClientThread.httpTimoutRetries && putr == HTTPClientThread.httpRequestTimout; retries++) {

                // Passes the entry's time, so If-Modified-Since is added when the zip records a
                // positive time.
                putr = httpRequest(HTTPClientThread.httpPUT, fCredentials, fileContents, filename, fNRCHost, timestamp, keepalive, false);

                }

                if (putr == HTTPClientThread.httpRequestBadAuth) {
                  fStateDeltaThread.sendWebviewUpdateProgress(progPct, "Auth failed writing " + filename);
                  break;
                } else if (putr == HTTPClientThread.httpRequestGenFailure) {
                  fStateDeltaThread.sendWebviewUpdateProgress(progPct, "ERROR writing " + filename);
                  break;
                } else if (putr == HTTPClientThread.httpRequestTimout) {
                  fStateDeltaThread.sendWebviewUpdateProgress(progPct, "TIMEOUT writing " + filename);
                  break;
                }
              }
            }
          }
        }
      }
      
      // Reached only when no exception was thrown.
      zFile.close();

    } catch (FileNotFoundException fnfe) {
      fLogger.logSevere("FirmwareUpgradeStart: FileNotFoundException caught opening "  +
                         zipFileName + ": " + fnfe.toString());
      return false;
    } catch (IOException ie) {
      fLogger.logSevere("FirmwareUpgradeStart: IOException caught reading file: " + ie.toString());
      return false;
    }

    return true;

  }
  
  /**
   * Splits on apostrophes: "UPGRADE'C:\fw\pkg.zip'0'admin:pw" gives a path, bus id 0 and
   * credentials. Bus id 0 runs nrcUpdate, any other id uploads to that bus node; END returns false
   * to stop run, any other command returns true.
   */
  private boolean processRequest(String req) {
    boolean retVal = true;
    String[] args;
    
    args = req.split("'");

    if (args[0].equals("UPGRADE")) {
      // Stored before the upgrade starts so every PUT in it uses these credentials.
      fCredentials = args[3];
      
      if (Integer.parseInt(args[2]) == 0) {
        nrcUpdate(args[1]);
      } else {
        busFWUpgradeAction(Integer.parseInt(args[2]), args[1]);
      }
      
      // The upgrade result is not checked; the thread keeps taking requests either way.
      retVal = true;
    } else if (args[0].equals("END")) {
      retVal = false;
    }
    
    return retVal;
  }

  // -------------------------------------------
  // Thread run method.  Processes queued
  // requests until END is received.
  // -------------------------------------------
  @Override
  public void run() {

    try {
      // -- give things a chance to come up
      while (!fThreadReady) {
        // Waits in 500 ms steps until the constructor has marked the thread ready.
        Thread.sleep(500);
      }
      
      // take blocks until a command arrives; an exception from processRequest, such as a bad bus
      // id, ends the thread through the catch below.
      while (processRequest((String)fRequestQueue.take())) {
      }
      
    } catch (InterruptedException ie) {
      fLogger.logInfo("HttpClientThread interrupted.");
    } catch (Exception e) {

      fLogger.logSevere("HttpClientThread.run(): Exception caught: " + e.toString());
      e.printStackTrace();
    }
  }
}
