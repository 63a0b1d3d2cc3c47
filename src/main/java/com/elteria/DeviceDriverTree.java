package com.elteria;

import com.elteria.parse.KeyValueClass;
import com.elteria.parse.KeyValuePair;
import com.elteria.parse.LexGrammarType;
import com.elteria.parse.ParseProjectorDriver;
import com.elteria.serialize.RoomFileWrapper;
import com.elteria.tree.FileTree;
import com.elteria.util.FileSystemDB;
import com.elteria.util.WebviewJSObject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The {@code DeviceDriverTree} class provides a {@code JApplet} interface for displaying and selecting 
 * local display driver files.
 * 
 * <p>Applet parameters available via HTML:
 * <ul>
 * <li>baseurl = A base URL to be used when expanding relative URLs.
 * <li>showlatest = Set to true to show only the latest version of each driver file in the tree.
 * <li>width = Set the width of the applet.
 * <li>height = Set the height of the applet.
 * </ul>
 * 
 * <p>The applet will attempt to use the following Javascript functions, if the callJSFunction() method
 * is called with these function names in the firstArg parameter:
 * <ul>
 * <li>appletIsReadyCallback(appletName) - Used to notify the overall display driver UI that the applet has been initialized
 *  and is ready to use.  Does not return a result.</li>
 * <li>updatePowerSenseOptions(options) - Used to pass parsed POWER-SENSE-OPTION entries to the display driver UI.</li>
 * </ul>
 */
public class DeviceDriverTree extends JApplet implements TreeExpansionListener, TreeSelectionListener, ActionListener {

	private static final long serialVersionUID = -4146974211430861542L;
	
	/*
	 * The application-wide background/foreground colors, font type/style, and font size.
	 */
	public static final Color kAppBackgroundColor = Color.WHITE;
	public static final Color kAppForegroundColor = Color.BLACK;
	public static final String kAppFont = "Arial";
	public static final int kAppFontStyle = Font.PLAIN;
	public static final int kAppFontSize = 12;
	
	/*
	 * Applet state.  The base URL and applet size are initialized from HTML applet parameters.
	 */
	public String fBaseUrl = null;
	public int fAppWidth = 640;
	public int fAppHeight = 350;
	public boolean fReady = false;
	public KeyValueClass[] fDriverValues = null;
	public LexGrammarType[] fLexGrammarTable = null;
	public int fParseResult = -1;
	protected String fProjectorInputs = null;
	
	/*
	 * Set to true if debug output is desired.
	 */
	private boolean fDebug = true;
	
	/*
	 * Set to true to show the latest version of each driver only.  The default is false
	 * (show all versions).
	 */
	private boolean fShowLatestVersion = false;
	
	/*
	 * Applet layout padding in pixels.  Used to spread out GUI elements within the applet.
	 */
	private int fPadding = 10;
	
	/*
	 * The JTree displaying the local display driver files.
	 */
	private FileTree fTree = null;
	
	/*
	 * The currently-selected driver file.
	 */
	private File fSelectedDriverFile = null;
	
	/*
	 * The Show All Driver Versions check box, allowing the display driver installer to select
	 * the latest driver only or view all driver versions.
	 */
	private JCheckBox fShowAll = null;
	
	/*
	 * The View App Note button, which opens a PDF containing driver operational notes for the
	 * currently-selected driver.
	 */
	private JButton fViewAppNote = null;
	
	/*
	 * The Update Drivers button, used to compare local display driver files with the files in the
	 * driver directories on the remote server and download any updated driver files.
	 */
	private JButton fUpdateDrivers = null;
	
	/*
	 * A JS wrapper object used to facilitate Javascript communication with the display driver UI.
	 */
	private WebviewJSObject fJso = null;
	
	/*
	 * Full path of the room file being updated.
	 */
	private String fRoomFileName = null;
	
	/*
	 * The selected driver name
	 */
	private String fSelectedDriverName;
	
	/*
	 * The currently selected node and the top-level node in the tree.
	 */
	private FileTree.FileTreeNode fNode = null;
	private FileTree.FileTreeNode fRootNode = null;
	
	/*
	 * The Update Drivers frame displayed during the update process.
	 */
	private JFrame fUpdateFrame = null;
	
	/*
	 * The TextField displayed in the UpdateFrame.
	 */
	private JTextField fUpdateText = null;
	
	/*
	 * The JProgressBar used to animate progress during the Update Drivers process.
	 */
	private JProgressBar fUpdateProgressBar = null;
	
	/*
	 * Progress bar index.
	 */
	private int fUpdateProgressBarIndex = 0;
	
	/*
	 * Vectors storing driver delta filenames to be retrieved from the remote display driver server.
	 */
	private Vector fPrjdrvDeltaFiles = null;			// display driver description files
	private Vector fAppNoteDeltaFiles = null;			// application notes
	private Vector fIrDriverDeltaFiles = null;			// IR driver files
	private Vector fRs232DriverDeltaFiles = null;		// RS-232 driver files
	private Vector<String> fFirmwareDeltaFiles = null;		// firmware files
	private Vector<String> fWebviewDeltaFiles = null;		// webview files
	
	/*
	 * The total number of the files from all update delta vectors.
	 */
	private int fDeltaFileCount = 0;
	
	/*
	 * A FileSystemDB object to hold information on local/remote paths used by this tool.
	 */
	private FileSystemDB fFSdb = new FileSystemDB();
	
	/**
	 * The {@code init()} method is called by the JApplet container at startup time to set up the
	 * applet.  This method creates the GUI elements and registers listeners which allow the applet
	 * to handle user interaction.
	 * 
	 * @see JApplet#init()
	 */
	@Override
	public void init() {
		
		// Initialize the database from the local filesystem.  If this fails, terminate the applet.
		try {
			fFSdb.initDB();
		} catch (Exception e) {
			System.err.println("DeviceDriverTree: fFSdb.initDB() - " + e.toString());
			return;
		}
		
		try {
			fBaseUrl = this.getParameter("baseurl");
			if (fDebug)
				System.out.println("Using base URL = " + fBaseUrl);
			
			String showLatestVersionOnlyParam = this.getParameter("showlatest");
			if ((showLatestVersionOnlyParam != null) &&
				("true".equalsIgnoreCase(showLatestVersionOnlyParam))) {
				fShowLatestVersion = true;
				if (fDebug)
					System.out.println("Displaying latest file version only");
			} else {
				fShowLatestVersion = false;
				if (fDebug)
					System.out.println("Displaying all file versions");
			}
			String paramWidth = this.getParameter("width");
			if ((paramWidth != null) && paramWidth.matches("[0-9]+") && (Integer.parseInt(paramWidth) > 0)) {
				fAppWidth = Integer.parseInt(paramWidth);
				if (fDebug)
					System.out.println("Setting applet width = " + fAppWidth);
			}
			String paramHeight = this.getParameter("height");
			if ((paramHeight != null) && paramHeight.matches("[0-9]+") && (Integer.parseInt(paramHeight) > 0)) {
				fAppHeight = Integer.parseInt(paramHeight);
				if (fDebug)
					System.out.println("Setting applet height = " + fAppHeight);
			}
			
			// Get a JSObject instance and call the Javascript init function.
			fJso = new WebviewJSObject();
			if (!fJso.getJSObject(this))
				return;
			
			// Register this applet with the Javascript UI
			fJso.appletReadyNotify("setDeviceDriverInitFlag");
			
			if (fDebug)
				System.out.println("Initializing the GUI...");
			this.jbInit();
			
			if (fDebug)
				System.out.println("Setting applet init complete state.");
			fReady = true;
			fJso.callJSFunction("appletIsReadyCallback", "DeviceDriverTree");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The {@code start()} method is called by the JApplet container after the init() method in order
	 * to set up applet execution start time conditions.
	 * 
	 * @see JApplet#start()
	 */
	@Override
	public void start() {
		super.start();
		if (fDebug) {
			System.out.println("DeviceDriverTree.start() called.");
		}
	}
	
	/**
	 * The {@code stop()} method is called by the JApplet container to halt applet execution.
	 * 
	 * @see JApplet#stop()
	 */
	@Override
	public void stop() {
		super.stop();
		if (fDebug) {
			System.out.println("DeviceDriverTree.stop() called.");
		}
	}
	
	/**
	 * The {@code destroy()} method is called to destroy the applet container to free up system
	 * resources when an applet's execution is complete.
	 * 
	 * @see JApplet#destroy()
	 */
	@Override
	public void destroy() {
		super.destroy();
		if (fDebug) {
			System.out.println("DeviceDriverTree.destroy() called.");
		}
	}
	
	/**
	 * The {@code displayAppNote()} method displays the appnote PDF file if one exists for
	 * the selected display driver file.  It does this by constructing the appropriate operating 
	 * system command and then executing it with a {@code ProcessBuilder} that shares this console.  If no
	 * driver file is currently selected, the method does nothing.
	 */
	public void displayAppNote() {
		if (fSelectedDriverFile != null) {
			StringBuffer cmdBuffer = new StringBuffer();
			try {
				String prjdrvName = fSelectedDriverFile.getCanonicalPath();  // Get name of current selected project driver file
				cmdBuffer.append(prjdrvName.substring(0,prjdrvName.lastIndexOf('.')));  // Copy project driver file name minus the extension
				cmdBuffer.append(fFSdb.kAppNoteExt);  // Add appnote file extension.
				String[] cmdArray = {"cmd.exe","/c","start","Open PDF",cmdBuffer.toString()};
				new ProcessBuilder(cmdArray).inheritIO().start();
			} catch (IOException ie) {
				System.err.println("IOException caught executing runtime command '" + cmdBuffer.toString() + "': " + ie.toString());
			}
		}
	}
	
	/**
	 * The {@code downloadUpdateDeltas()} method is used to download additions and updates to the local
	 * display driver/appnote/firmware database from the remote display driver/appnote/firmware server.
	 * It takes a Vector of delta filenames, a String defining the path that should be prepended to
	 * each delta filename, and a String defining the local directory to which the updated files will
	 * be written.  Errors for individual files are logged and do not change the returned status.
	 * 
	 * @param deltaFiles A Java Vector that holds Strings describing the filenames and URL encodings
	 *                   that define new/updated driver files to be downloaded.
	 * @param updatePath A String that defines the base path on the remote server where driver files 
	 *                   should be retrieved from.
	 * @param localDirectory A String that defines the local directory where retrieved driver files
	 *                       should be stored.
	 * @return The boolean {@code true}.
	 * @throws Exception If file processing to parse/store downloaded updates raises an exception.
	 */
	private boolean downloadUpdateDeltas(Vector deltaFiles, String updatePath, String localDirectory)
		throws Exception {
		
		if (deltaFiles == null)
			return true;
		
		for (int i=0; i < deltaFiles.size(); i++) {
			SwingUtilities.invokeLater(new Runnable(){
				public void run() {
					fUpdateProgressBar.setMinimum(0);
					fUpdateProgressBar.setMaximum(fDeltaFileCount);
					fUpdateProgressBar.setValue(fUpdateProgressBarIndex);
				}
			});
			
			String driverFileName = (String)deltaFiles.elementAt(i);
			BufferedInputStream reader = null;
			OutputStreamWriter writer = null;
			
			try {
				
				URL downloadUrl = new URL(fBaseUrl + updatePath + driverFileName);
				if (fDebug)
					System.out.println("Downloading updated driver from URL " + downloadUrl.toString());
				HttpURLConnection downloadConn = (HttpURLConnection)downloadUrl.openConnection();
				downloadConn.setRequestMethod("GET");
				
				// Read update contents into a buffer, one byte per character.
				reader = new BufferedInputStream(downloadConn.getInputStream());
				StringBuffer contentBuffer = new StringBuffer();
				int ch = 0;
				while ( (ch = reader.read()) != -1) {
					contentBuffer.append((char)ch);
				}
				
				// Open a local file in the local directory and write the downloaded updates to
				// it.  The local filename must be URL-decoded to avoid odd characters
				// appearing in the filesystem.
				String decodedDriverFileName = URLDecoder.decode(driverFileName, "UTF-8");
				String localDriverFileName = localDirectory + decodedDriverFileName;
				File localDriverFile = new File(localDriverFileName);
				if (!isInsideDir(new File(localDirectory), localDriverFile))
					throw new IOException("Driver file name '" + decodedDriverFileName + "' resolves outside of the local directory.");
				if (fDebug)
					System.out.println("Writing local file: " + localDriverFileName);
				if (localDriverFile.exists())
					System.err.println("A local driver file with the name '" + localDriverFileName + "' already exists.");
				
				// Write the local file using the ISO8859_1 character set so each byte is preserved.
				writer = new OutputStreamWriter(new FileOutputStream(localDriverFile),"ISO8859_1");
				writer.write(contentBuffer.toString());
				writer.flush();
				
			} catch (Exception ex) {
				System.err.println("Exception caught: " + ex.toString());
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception ex) {
						System.err.println("downloadBinaryUpdateDeltas(): Exception caught closing InputStream from driver file update URL: " + ex.toString());
					}
				}
				if (writer != null) {
					try {
						writer.close();
					} catch (Exception ex) {
						System.err.println("downloadBinaryUpdateDeltas(): Exception caught closing OutputStreamWriter for writing local driver files: " + ex.toString());
					}
				}
			}  // End try/catch/finally
			fUpdateProgressBarIndex++;
		}
		
		return true;
	}
	
	// isInsideDir() - Check that the given file resolves to a location within the given directory
	private static boolean isInsideDir(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	/**
	 * The {@code getProjectorInputs()} method returns a String containing the list of input
	 * configurations for the currently-selected projector.  Each input is listed in the String
	 * using the format <input-name>;.
	 * 
	 * @return A semicolon-delimited list of inputs for the currently-selected projector.
	 */
	public String getProjectorInputs() {
		return fProjectorInputs;
	}
	
	/**
	 * The {@code getSelectedDeviceDriver()} method returns a String representing the name of the
	 * selected device driver in the JTree, or {@code null} if no device driver has been selected. 
	 * 
	 * @return A String containing the selected device driver's name, or {@code null} if no device
	 * driver is currently selected.
	 */
	public String getSelectedDeviceDriver() {
		String selectedDeviceDriverName = null;
		
		int[] selectedRows = fTree.getSelectionRows();
		if ((selectedRows != null) && (selectedRows.length > 0)) {
			TreePath path = fTree.getPathForRow(selectedRows[0]);
			FileTree.FileTreeNode node = (FileTree.FileTreeNode) path.getLastPathComponent();
			selectedDeviceDriverName = node.getFile().getName();
		}
		
		return selectedDeviceDriverName;
	}
	
	/**
	 * The {@code getUpdateDeltas()} method is used to get a list of file deltas on the remote server's
	 * driver directory, which represent new or revised driver files that need to be downloaded to this
	 * local system.  It takes as input a String defining the path to prepend to each filename on the
	 * remote server, a String pointing to the local directory we query for existing driver files, a
	 * String defining the fileExtension this method should filter on, and a boolean set to true to
	 * indicate that only the latest file version should be downloaded, and compares the remote list
	 * of files to the contents of the local directory.  When latestVersion is true, the method compares
	 * the filename's version field to determine which file is newer.
	 * 
	 * When this method completes, each file in the remote directory with the provided 
	 * fileExtension that is not contained in the local directory becomes 
	 * part of the update deltas vector, unless latestVersion is true and there already exists
	 * a local file with the same prefix and a higher version.
	 * 
	 * @param updatePath A String defining the path that must be prepended to the directory list
	 *                   from the remote server in order to create a meaningful handle-like reference
	 *                   to a downloadable file on the server.
	 * @param localDirectory A String pointing to the local system directory related to fileExtension's
	 *                       file type.
	 * @param fileExtension The file extension of the files being searched for.
	 * @param latestVersion A boolean set to {@code true} if we are requesting only the latest version
	 *                      of file(s) related to the fileExtension we are querying.
	 * @return A Vector object containing a list of remote files that are not contained in the 
	 * local directory, or an empty Vector if no updates are found.
	 * @throws Exception if an error occurs during processing.
	 */
	private Vector getUpdateDeltas(String updatePath, String localDirectory, String fileExtension, boolean latestVersion)
		throws Exception {
		
		// Open a handle to the remote directory listing page.
		BufferedReader reader = null;
		Vector<String> deltaFiles = new Vector<String>();
		try {
			URL url = new URL(fBaseUrl + updatePath);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("GET");
			if (fDebug) {
				StringBuffer sbDebug = new StringBuffer();
				sbDebug.append("getUpdateDeltas(): Connection status to URL ");
				sbDebug.append(url.toString());
				sbDebug.append(" = ");
				sbDebug.append(conn.getResponseCode());
				sbDebug.append(":");
				sbDebug.append(conn.getResponseMessage());
				System.out.println(sbDebug.toString());
			}
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			
			// Read the update page contents into a buffer.
			StringBuffer contents = new StringBuffer();
			String readLine = null;
			while ((readLine = reader.readLine()) != null) {
				contents.append(readLine);
				contents.append("\n");
			}
			
			// Get all filenames with the requested extension from the update page.  We wind up creating two
			// arrays: the first array is formatted exactly as read from the HTML page, and we want to preserve
			// this format for later use.  The second array contains the URL-decoded version of each of these
			// filenames, so we can compare them to the decoded filenames in our local directory.
			fileExtension = fileExtension.toUpperCase();
			StringTokenizer lineTokenizer = new StringTokenizer(contents.toString(),"\n");
			Vector<String> rawServerFiles = new Vector<String>();
			Vector<String> serverFiles = new Vector<String>();
			while (lineTokenizer.hasMoreTokens()) {
				String line = lineTokenizer.nextToken();
				int hrefIndex = line.indexOf("href");
				if (hrefIndex < 0)
					continue;  // Get next line
				int firstQuoteIndex = line.indexOf('"',hrefIndex);
				int secondQuoteIndex = line.indexOf('"',firstQuoteIndex+1);
				if ((firstQuoteIndex >= 0) && (secondQuoteIndex >= 0)) {
					String fileName = line.substring(firstQuoteIndex+1,secondQuoteIndex);
					if (fileName.toUpperCase().endsWith(fileExtension)) {
						rawServerFiles.addElement(fileName);  // Warning: contains URL encoding from the web page
						serverFiles.addElement(URLDecoder.decode(fileName, "UTF-8"));
					}
				} else {
					System.err.println("getUpdateDeltas(): Invalid line format from update page HTML.  Did not find doublequotes after href tag.");
				}
			}
			
			// Get all filenames with the requested extension from the local directory
			File localFileDir = new File(localDirectory);
			String[] fileList = localFileDir.list();
			Vector<String> localFiles = new Vector<String>();
			for (int i=0; i < fileList.length; i++) {
				if (fileList[i].toUpperCase().endsWith(fileExtension))
					localFiles.addElement(fileList[i].trim());
			}
			
			// Compare the contents of each list.  We add any server file that cannot be matched to a file
			// in the localFiles list, unless the latestVersion flag is set and we're observing a higher
			// version file in the localFiles list.  The list of files to add to the update task is stored
			// in deltaFiles, which then gets returned to the calling method.  Note that we store the
			// "raw encoded" version of the filename in deltaFiles, so that the filenames we send back to
			// the remote server match the format we received.  Filenames are compared case-independently.
			for (int i=0; i < serverFiles.size(); i++) {
				
				// The encoded filename from the directory listing.
				String rawServerFile = rawServerFiles.elementAt(i);
				
				// The decoded filename from the directory listing.
				String serverFile = serverFiles.elementAt(i);
				if (serverFile.length() >= 11) {
					
					// Process the server filename to derive necessary tokens for later comparison.
					String serverFilePrefix = serverFile.substring(0,4);  // filename prefix
					
					boolean localFileExists = false;
					for (int j=0; j < localFiles.size(); j++) {
						String localFile = localFiles.elementAt(j);
						
						// Is the remote file also listed in our local files list?
						if (serverFile.toUpperCase().equals(localFile.toUpperCase())) {
							localFileExists = true;
							break;  // Look at next element in serverFiles.
						} else {
							
							// Do we care about the revision level of the file, and is this the higher version we've found?
							// Compare the version numbers if the filename prefixes are the same.
							if (latestVersion) {
								if (localFile.length() < 11) {
									System.err.println("getUpdateDeltas(): Invalid local localFile '" + localFile + "'.  Must be at least 11 characters in length.");
								} else {
									String localFilePrefix = localFile.substring(0,4);  // filename prefix
									if (localFilePrefix.equalsIgnoreCase(serverFilePrefix)) {
										int serverVersion = 0;
										try {
											serverVersion = Integer.parseInt(serverFile.substring(4,8),16);
										} catch (NumberFormatException nfe) {
											System.err.println("getUpdateDeltas(): Invalid server file version " + serverFile.substring(4,8) + ".  Must be a valid hexadecimal value.");
										}
										int localVersion = 0;
										try {
											localVersion = Integer.parseInt(localFile.substring(4,8),16);
										} catch (NumberFormatException nfe) {
											System.err.println("getUpdateDeltas(): Invalid local file version " + localFile.substring(4,8) + ".  Must be a valid hexadecimal value.");
										}
										
										// Local version is newer than remote version, so don't add 
										// the remote file to the update list.
										if (localVersion > serverVersion) {
											localFileExists = true;
											break;  // Look at next element in serverFiles.
										}
									}
								}
							}
						}
					}
					if (!localFileExists) {  // Didn't find a matching or higher-version local file
						deltaFiles.addElement(rawServerFile);
					}
				} else {
					System.err.println("getUpdateDeltas(): Invalid server filename '" + serverFile + "'.  Must be at least 11 characters in length.");
				}
			}
			
			// Debug
			Enumeration deltaFileEnum = deltaFiles.elements();
			if (fDebug) {
				System.out.println("getUpdateDeltas(): Found deltas:");
				while (deltaFileEnum.hasMoreElements()) {
					System.out.println("\t" + URLDecoder.decode((String)deltaFileEnum.nextElement(), "UTF-8"));
				}
			}
			
			return deltaFiles;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ex) {
					System.err.println("getUpdateDeltas(): Exception caught closing InputStreamReader from driver file update URL: " + ex.toString());
				}
			}
		}
	}
	
	/**
	 * The {@code getUpdatedDrivers()} method is executed when the Update Drivers button
	 * is pressed, and initiates the driver update process.
	 */
	public void getUpdatedDrivers() {
		// Note: we're expecting the remote driver file directory to be provided as an HTML
		// directory listing, rather than as an XML file using semantic markup.  While we're
		// using standard URLConnection methods to connect to a remote web server, we're doing
		// a lot of odd filename parsing to get the filenames.
		Runnable updateRunnable = new Runnable() {
			public void run() {
				
				// Display the Display Driver Update frame.  The Swing components are changed on the
				// event dispatch thread; this thread only fetches the files.
				fUpdateProgressBarIndex = 0;
				SwingUtilities.invokeLater(new Runnable(){
					public void run() {
						fUpdateText.setText("Checking for updated drivers...");
						fUpdateProgressBar.setValue(fUpdateProgressBarIndex);
						fUpdateFrame.setVisible(true);
					}
				});
				
				try {
					// Get display driver description files
					fPrjdrvDeltaFiles = getUpdateDeltas(fFSdb.getRemoteDir(FileSystemDB.eDirs.eProjDriverDir),
							fFSdb.getLocalDir(FileSystemDB.eDirs.eProjDriverDir), fFSdb.kProjDriverExt, false);
					
					// Get app note files
					fAppNoteDeltaFiles = getUpdateDeltas(fFSdb.getRemoteDir(FileSystemDB.eDirs.eProjDriverDir),
							fFSdb.getLocalDir(FileSystemDB.eDirs.eProjDriverDir), fFSdb.kAppNoteExt, false);
					
					// Get IR driver files
					fIrDriverDeltaFiles = getUpdateDeltas(fFSdb.getRemoteDir(FileSystemDB.eDirs.eDevDriverDir),
							fFSdb.getLocalDir(FileSystemDB.eDirs.eDevDriverDir), fFSdb.kIRDriverExt, false);
					
					// Get RS-232 driver files
					fRs232DriverDeltaFiles = getUpdateDeltas(fFSdb.getRemoteDir(FileSystemDB.eDirs.eDevDriverDir),
							fFSdb.getLocalDir(FileSystemDB.eDirs.eDevDriverDir), fFSdb.kRS232DriverExt, false);
					
					// Get firmware files (latest only)
					Vector allFirmwareDeltaFiles = getUpdateDeltas(fFSdb.getRemoteDir(FileSystemDB.eDirs.eFirmwareDir),
							fFSdb.getLocalDir(FileSystemDB.eDirs.eFirmwareDir), fFSdb.kFirmwareExt, true);
					
					// Only keep latest version for each family of firmware files
					fFirmwareDeltaFiles = new Vector<String>();
					if (allFirmwareDeltaFiles.size() > 0) {
						Object[] firmwareDeltaArray = allFirmwareDeltaFiles.toArray();
						Arrays.sort(firmwareDeltaArray);
						
						String candidate = (String) firmwareDeltaArray[0];
						String candidatePrefix = candidate.substring(0, 4);
						for (int i = 1; i < firmwareDeltaArray.length; i++) {
							String nextPrefix = ((String)firmwareDeltaArray[i]).substring(0, 4);
							if (!nextPrefix.equalsIgnoreCase(candidatePrefix)) {
								fFirmwareDeltaFiles.addElement(candidate);
							}
							candidate = (String) firmwareDeltaArray[i];
							candidatePrefix = candidate.substring(0, 4);
						}
						fFirmwareDeltaFiles.addElement(candidate); // add last set of files
					}
					
					// Get webview files (latest only)
					Vector allWebviewDeltaFiles = getUpdateDeltas(fFSdb.getRemoteDir(FileSystemDB.eDirs.eFirmwareDir),
							fFSdb.getLocalDir(FileSystemDB.eDirs.eFirmwareDir), fFSdb.kWebviewExt, true);
					
					// Only keep latest version for each family of webview files
					fWebviewDeltaFiles = new Vector<String>();
					if (allWebviewDeltaFiles.size() > 0) {
						Object[] webviewDeltaArray = allWebviewDeltaFiles.toArray();
						Arrays.sort(webviewDeltaArray);
						String candidate = (String) webviewDeltaArray[0];
						String candidatePrefix = candidate.substring(0, 4);
						for (int i = 1; i < webviewDeltaArray.length; i++) {
							String nextPrefix = ((String)webviewDeltaArray[i]).substring(0, 4);
							if (!nextPrefix.equalsIgnoreCase(candidatePrefix)) {
								fWebviewDeltaFiles.addElement(candidate);
							}
							candidate = (String) webviewDeltaArray[i];
							candidatePrefix = candidate.substring(0, 4);
						}
						fWebviewDeltaFiles.addElement(candidate); // add last set of files
					}
					
					// Count the filename deltas, download them and update the driver tree.
					fDeltaFileCount = fPrjdrvDeltaFiles.size() + fAppNoteDeltaFiles.size() +
						fIrDriverDeltaFiles.size() + fRs232DriverDeltaFiles.size() +
						fFirmwareDeltaFiles.size() + fWebviewDeltaFiles.size();
					if (fDeltaFileCount > 0) {
						fUpdateProgressBarIndex = 0;
						SwingUtilities.invokeAndWait(new Runnable(){
							public void run() {
								fUpdateText.setText("Update progress:");
								fUpdateProgressBar.requestFocusInWindow();
							}
						});
						boolean updateStatus = downloadUpdateDeltas(fPrjdrvDeltaFiles, fFSdb.getRemoteDir(FileSystemDB.eDirs.eProjDriverDir),
								fFSdb.getLocalDir(FileSystemDB.eDirs.eProjDriverDir))
								&& downloadUpdateDeltas(fAppNoteDeltaFiles, fFSdb.getRemoteDir(FileSystemDB.eDirs.eProjDriverDir),
									fFSdb.getLocalDir(FileSystemDB.eDirs.eProjDriverDir))
								&& downloadUpdateDeltas(fIrDriverDeltaFiles, fFSdb.getRemoteDir(FileSystemDB.eDirs.eDevDriverDir),
									fFSdb.getLocalDir(FileSystemDB.eDirs.eDevDriverDir))
								&& downloadUpdateDeltas(fRs232DriverDeltaFiles, fFSdb.getRemoteDir(FileSystemDB.eDirs.eDevDriverDir),
									fFSdb.getLocalDir(FileSystemDB.eDirs.eDevDriverDir))
								&& downloadUpdateDeltas(fFirmwareDeltaFiles,
									fFSdb.getRemoteDir(FileSystemDB.eDirs.eFirmwareDir), fFSdb.getLocalDir(FileSystemDB.eDirs.eFirmwareDir))
								&& downloadUpdateDeltas(fWebviewDeltaFiles,
									fFSdb.getRemoteDir(FileSystemDB.eDirs.eFirmwareDir), fFSdb.getLocalDir(FileSystemDB.eDirs.eFirmwareDir));
						if (!updateStatus) {
							throw new Exception("Download of updated driver files failed.");
						}
						
						// Updates were downloaded, so refresh the JTree contents by calling the same tree-building
						// code we use when initializing the tree UI.
						SwingUtilities.invokeAndWait(new Runnable(){
							public void run() {
								TreePath rootPath = fTree.getPathForRow(0);
							    FileTree.FileTreeNode rootNode = (FileTree.FileTreeNode)rootPath.getLastPathComponent();
							    rootNode.removeAllChildren();  // Set up for reinitialization of the tree.
							    if (rootNode.populateDirectories(true, fShowLatestVersion)) {
							    	((DefaultTreeModel)fTree.getModel()).nodeStructureChanged(rootNode);  // Use nodeStructureChanged() not nodesChanged()
							    }
							    
							    // Determine whether the currently-selected driver displays an App Note.
							    fViewAppNote.setEnabled(isAppNoteAvailable());
							}
						});
					}
					
					// Updates complete - notify the user
					SwingUtilities.invokeAndWait(new Runnable(){
						public void run() {
							fUpdateFrame.setVisible(false);
							JOptionPane.showMessageDialog(null, "Display driver update complete.", "Display Driver Update Complete",
									JOptionPane.INFORMATION_MESSAGE);
						}
					});
					
				} catch (Exception e) {
					
					// Report a failed update
					System.err.println("getUpdatedDrivers(): Exception caught: " + e.toString());
					SwingUtilities.invokeLater(new Runnable(){
						public void run() {
							fUpdateFrame.setVisible(false);
							JOptionPane.showMessageDialog(null, "Display driver update failed.  Please see the Java console for details.",
									"Display Driver Update Failed", JOptionPane.ERROR_MESSAGE);
						}
					});
				}
			}
		};
		new Thread(updateRunnable).start();
	}
	
	/**
	 * The {@code isAppNoteAvailable()} method determines whether an App Note exists for the 
	 * currently-selected driver file and returns true if the note is available; false if not.
	 * 
	 * @return {@code true} if an App Note exists for the currently-selected driver.<br>
	 * False if either no driver is currently selected, or if an App Note does not exist for 
	 * the selected driver.
	 */
	private boolean isAppNoteAvailable() {
		if (fSelectedDriverName != null) {
			// Look at the file system and check existence of appNote inside a privileged block.
			Boolean response = (Boolean)AccessController.doPrivileged(new PrivilegedAction<Object>(){
				public Object run() {
					StringBuffer appNoteName = new StringBuffer();
					appNoteName.append(fFSdb.getLocalDir(FileSystemDB.eDirs.eProjDriverDir));
					if (fSelectedDriverName.lastIndexOf('.') > 0)
						appNoteName.append(fSelectedDriverName.substring(0,fSelectedDriverName.lastIndexOf('.')));
					else
						appNoteName.append(fSelectedDriverName);
					appNoteName.append(fFSdb.kAppNoteExt);
					if (fDebug) {
						System.out.println("isAppNoteAvailable(): Looking for app note '" + appNoteName.toString() + "'");
					}
					File appNoteFile = new File(appNoteName.toString());
					
					return new Boolean(appNoteFile.exists());
				}
			});
			
			boolean appNoteExists = response.booleanValue();
			if (fDebug)
				System.out.println("isAppNoteAvailable(): App note exists = " + appNoteExists);
			
			return appNoteExists;
		} else {
			return false;
		}
	}

	/**
	 * The {@code jbInit()} method is a private method used to initialize the applet's GUI.
	 * 
	 * @throws Exception if GUI initialization fails.
	 */
	private void jbInit() throws Exception {
		
		// Create the applet UI.
		
		// Create the main panel and its layout manager
		JPanel mainPanel = new JPanel();
		mainPanel.setBounds(new Rectangle(0, 0, fAppWidth, fAppHeight));
		mainPanel.setLayout(new BorderLayout());
		mainPanel.setBackground(kAppBackgroundColor);
		
		// Panel for driver tree
		JPanel treePanel = new JPanel();
		treePanel.setBounds(0,0,300,200);
		treePanel.setLayout(new BoxLayout(treePanel, BoxLayout.Y_AXIS));
		treePanel.setBorder(BorderFactory.createEmptyBorder(fPadding,fPadding,fPadding,fPadding));
		treePanel.setBackground(kAppBackgroundColor);
		
		// Create the FileTree used for display driver selection
		fTree = new FileTree(
					fFSdb.getLocalDir(FileSystemDB.eDirs.eProjDriverDir), fFSdb.kProjDriverExt,
					fShowLatestVersion);
		fTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		fTree.addTreeExpansionListener(this);
		fTree.addTreeSelectionListener(this);
		JScrollPane treeView = new JScrollPane(fTree);
		treeView.setPreferredSize(new Dimension((int)Math.round(fAppWidth*0.70),fAppHeight-fPadding));
		treeView.setBackground(kAppBackgroundColor);
		treeView.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		treeView.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		treePanel.add(treeView);
		
		// Panel for buttons
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridLayout(8, 1));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(fPadding,fPadding,fPadding,fPadding));
		buttonPanel.setBackground(kAppBackgroundColor);
		
		fShowAll = new JCheckBox("Show All Driver Versions", !fShowLatestVersion);
		fShowAll.addActionListener(this);
		fShowAll.setBackground(kAppBackgroundColor);
		buttonPanel.add(fShowAll);
		buttonPanel.add(Box.createRigidArea(new Dimension(0, fPadding)));
		
		fViewAppNote = new JButton("View App Note");
		fViewAppNote.addActionListener(this);
		buttonPanel.add(fViewAppNote);
		buttonPanel.add(Box.createRigidArea(new Dimension(0, fPadding)));

		fUpdateDrivers = new JButton("Update Drivers");
		fUpdateDrivers.addActionListener(this);
		buttonPanel.add(fUpdateDrivers);
		buttonPanel.add(Box.createRigidArea(new Dimension(0, fPadding)));
		buttonPanel.add(Box.createRigidArea(new Dimension(0, fPadding)));
		buttonPanel.add(Box.createRigidArea(new Dimension(0, fPadding)));
		
		// Add the various panels to the main interface
		mainPanel.add(treePanel, BorderLayout.WEST);
		mainPanel.add(buttonPanel, BorderLayout.EAST);
		
		// Set the application size.
		this.setSize(fAppWidth, fAppHeight);
		
		// Set the JPanel
		this.setContentPane(mainPanel);
		
		// Create the Driver Update frame displayed while updates are being downloaded
		fUpdateFrame = new JFrame("Update Progress");
		fUpdateText = new JTextField("Checking for updated drivers...");
		fUpdateText.setBorder(BorderFactory.createEmptyBorder(fPadding,fPadding,fPadding,fPadding));
		fUpdateText.setBackground(kAppBackgroundColor);
		fUpdateProgressBar = new JProgressBar();
		fUpdateProgressBar.setStringPainted(true);
		fUpdateProgressBar.setBorder(BorderFactory.createEmptyBorder(fPadding,fPadding,fPadding,fPadding));
		fUpdateProgressBar.setBackground(kAppBackgroundColor);
		fUpdateFrame.getContentPane().add(fUpdateText, BorderLayout.NORTH);
		fUpdateFrame.getContentPane().add(fUpdateProgressBar, BorderLayout.SOUTH);
		fUpdateFrame.pack();
		fUpdateFrame.setLocationRelativeTo(null);
	}

	/**
	 * The {@code parseSelectedDriverFile()} method parses the currently-selected driver
	 * file and returns a value indicating the parse success/failure status.
	 * @return The driver validation result (0 on success), or 1 if no file is selected or
	 * the file could not be parsed.
	 */
	public int parseSelectedDriverFile() {
        String driverFileName = (fSelectedDriverFile == null) ? null : fSelectedDriverFile.getName();
        if ((driverFileName == null) || (driverFileName.length() < 1)) {
            System.err.println("No driver file selected.");
            return 1;
        } else {
        	StringBuffer fullDriverFileName = new StringBuffer();
        	fullDriverFileName.append(fFSdb.getLocalDir(FileSystemDB.eDirs.eProjDriverDir));
        	fullDriverFileName.append(driverFileName);
            if (fDebug) {
                System.out.println("Parse driver file: " + fullDriverFileName.toString());
            }
            // Parse the selected file with our local parser.
            ParseProjectorDriver parser = new ParseProjectorDriver();
            boolean parseResult = parser.readAndParsePrjdrvFile(fullDriverFileName.toString());
            if (parseResult) {
            	int validationResult = parser.isDriverValid();
                if (validationResult == 0) {
                	fDriverValues = parser.getDriverValues();
                	fLexGrammarTable = ParseProjectorDriver.kLexGrammarTable;
                	StringBuffer projectorInputBuffer = new StringBuffer();
                	StringBuffer powerSenseOptions = new StringBuffer();
                	for (int i = 0; i < fDriverValues.length; i++) {
                		if (fDriverValues[i] != null) {
                			String keyWord = ParseProjectorDriver.kLexGrammarTable[i].textKey;
                			if (keyWord.equals("IRCODE") || keyWord.equals("RSCODE")) {
                				// Add nested IRCODE/RSCODE inputs only if they're selectable
                				Vector keyValuePairs = fDriverValues[i].getKeyValuePairs();
                				for (int j = 0; j < keyValuePairs.size(); j++) {
                					KeyValuePair keyValuePair = (KeyValuePair)keyValuePairs.elementAt(j);
                					String input = keyValuePair.key;
                					Object value = keyValuePair.value;
                					if (value != null && (value instanceof KeyValueClass)) {
                						Vector pairs = ((KeyValueClass)value).getKeyValuePairs();
                						for (int k = 0; k < pairs.size(); k++) {
                							KeyValuePair pair = (KeyValuePair)pairs.elementAt(k);
                							String flag = pair.key;
                							if (flag.equals("IS-SELECTION")) {
                								if (fDebug)
                									System.out.println("Found selectable input: '" + input + "'");
                								projectorInputBuffer.append(input);
                								projectorInputBuffer.append(';');
                								break;
                							}
                						}
                					}
                				}
                			}
                			// Grab the POWER-SENSE-OPTION if it exists
                			else if (keyWord.equals("POWER-SENSE-OPTIONS")) {
                					Vector keyValuePairs = fDriverValues[i].getKeyValuePairs();
                					for (int j = 0; j < keyValuePairs.size(); j++) {
                    					KeyValuePair keyValuePair = (KeyValuePair)keyValuePairs.elementAt(j);
                    					String value = (String)keyValuePair.value;
    									if (fDebug)
    										System.out.println("Found POWER-SENSE-OPTION: '" + value + "'");
    									powerSenseOptions.append(value);
    									powerSenseOptions.append(';');
                					}
                			}
                		}
                	}
                	fProjectorInputs = projectorInputBuffer.toString();
                	// Send the PowerSenseOptions to the driver UI.
                	fJso.callJSFunction("updatePowerSenseOptions", powerSenseOptions.toString());
                }
                return validationResult;
            } else {
            	// Failed to parse the selected driver file.  
            	return 1;
            }
        }
	}
	
	/**
	 * The {@code saveProjectorSettingsToRoomFile()} method updates an existing room file
	 * with the parsed driver values, lex grammar table and projector inputs.
	 * 
	 * @param roomFileName A String defining the room filename that we want to open.
	 * @return {@code true} if room file is updated successfully; {@code false} on error.
	 */
	public boolean saveProjectorSettingsToRoomFile(String roomFileName) {
		fRoomFileName = fFSdb.getLocalDir(FileSystemDB.eDirs.eRoomFileDir) + roomFileName;
		
		// Read and update the room file within a privileged block.
		Boolean response = (Boolean)AccessController.doPrivileged(new PrivilegedAction<Object>(){
			public Object run() {
				File roomFile = new File(fRoomFileName);
				if (!roomFile.exists()) {
					System.err.println("Local room file " + fRoomFileName + " does not exist.");
					return new Boolean(false);
				}
				
				ObjectInputStream objectInputStream = null;
				FileInputStream fileInputStream = null;
				RoomFileWrapper wrapper = null;
				try {
					if (!isInsideDir(new File(fFSdb.getLocalDir(FileSystemDB.eDirs.eRoomFileDir)), roomFile))
						throw new IOException("Room file name '" + roomFileName + "' resolves outside of the room file directory.");
					fileInputStream = new FileInputStream(roomFile);
					objectInputStream = new ObjectInputStream(fileInputStream);
					wrapper = (RoomFileWrapper) objectInputStream.readObject();
					
					// Replace wrapper's previous values for PrjdrvElements, LexGrammarTable,
					// and ProjectorEntries with our saved arrays.
					wrapper.setProjectorDriverElements(fDriverValues);
					wrapper.setLexGrammarTable(fLexGrammarTable);
					wrapper.setProjectorInputs(fProjectorInputs);
				} catch (Exception ee) {
					System.err.println("Exception caught reading local room file: " + ee.toString());
					return new Boolean(false);
				} finally {
					if (objectInputStream != null) {
						try {
							objectInputStream.close();
						} catch (IOException ie) {
							System.err.println("IOException caught closing ObjectInputStream: " + ie.toString());
						}
					} else if (fileInputStream != null) {
						try {
							fileInputStream.close();
						} catch (IOException ie) {
							System.err.println("IOException caught closing FileInputStream: " + ie.toString());
						}
					}
				}
				
				ObjectOutputStream objectOutputStream = null;
				try {
					objectOutputStream = new ObjectOutputStream(new FileOutputStream(roomFile));
					objectOutputStream.writeObject(wrapper);
					return new Boolean(true);
				} catch (Exception ee) {
					System.err.println("Exception caught writing local room file: " + ee.toString());
					return new Boolean(false);
				} finally {
					if (objectOutputStream != null) {
						try {
							objectOutputStream.close();
						} catch (IOException ie) {
							System.err.println("IOException caught closing ObjectOutputStream: " + ie.toString());
						}
					}
				}
			}
		});
		
		return response.booleanValue();
	}
	
	/**
	 * The {@code selectDeviceDriver()} method searches the driver tree for the display driver
	 * name passed into the method, or if the passed-in name is null, previously-selected display
	 * driver name, and selects the tree nodes that match the driver name and configures 
	 * the UI accordingly.
	 * 
	 * If the requested driver is not the latest version of that driver, the Show All Driver
	 * Versions state is switched on so that all driver revisions are shown.
	 * 
	 * @param driverName driver name to select.<br>
	 * If the driver name passed in is null or an empty String, this method attempts to
	 * select the previously-selected display driver.<br>
	 * If driverName ends with the driver file extension, it is matched exactly (case-insensitive);
	 * otherwise every driver whose filename starts with driverName is selected.
	 */
	public void selectDeviceDriver(String driverName) {
		if ((driverName == null) || ("".equals(driverName.trim()))) {
			if ((fSelectedDriverName != null) && (!("".equals(fSelectedDriverName.trim())))) {
				driverName = fSelectedDriverName;
			} else {
				// No driver has been selected yet, so there is nothing to select.
				return;
			}
		} else {
			fSelectedDriverName = driverName;
		}
		
		if (fDebug)
			System.out.println("selectDeviceDriver(): Selecting entry for " + driverName);
		
		// Retrieve a handle for the JTree's root node.
		TreePath rootPath = fTree.getPathForRow(0);
	    FileTree.FileTreeNode rootNode = (FileTree.FileTreeNode)rootPath.getLastPathComponent();
	    fRootNode = rootNode;
	    
	    AccessController.doPrivileged(new PrivilegedAction<Object>(){
			public Object run() {
				// Determine whether the selected driver name identifies the latest version for the
				// driver.
			    if (!(fRootNode.isLatestDriverRevision(fSelectedDriverName))) {
			    	// Driver is an older version, so click Show All Driver Versions and refresh
			    	// the tree.
			    	fShowAll.setSelected(true);
			    	setShowAllVersions("true",false);  // Don't call selectDeviceDriver()
			    }
				return null;
			}
		});
	    
	    // Iterate through all of the root node's children and select the ones that match the value of driverName.
	    Enumeration childNodes = rootNode.children();
	    while (childNodes.hasMoreElements()) {
	    	FileTree.FileTreeNode nextNode = (FileTree.FileTreeNode)childNodes.nextElement();
	    	if (nextNode.isLeaf()) {
	    		
	    		// Does the driver file name match the requested driver name?
	    		boolean matchedName = false;
	    		String nodeName = nextNode.getFile().getName();  // Name of this driver file.
	    		
	    		// If driverName has the driver extension, it is an exact driver filename, so we do an
	    		// exact case-insensitive comparison of driverName and nodeName.
	    		if (driverName.endsWith(fFSdb.kProjDriverExt)) {
	    			matchedName = nodeName.equalsIgnoreCase(driverName);
	    		} 
	    		
	    		// If driverName didn't end with the driver extension, assume we're being asked to find all
	    		// file versions.  In this case we just want to see if nodeName starts with driverName.
	    		else {
	    			matchedName = nodeName.startsWith(driverName);  // Case-sensitive comparison.
	    		}
	    		
	    		 // Select the node in the tree display if we match the driver name
	    	    if (matchedName) {
	    	    	if (fDebug)
	    	    		System.out.println("selectDeviceDriver(): Selecting node in tree");
			    	TreePath treePath = new TreePath(nextNode.getPath());
			    	fTree.setSelectionPath(treePath);  // Locate the specific driver row in the tree and select that entry.
			        fTree.scrollPathToVisible(treePath);
			        
			        // Determine whether the currently-selected driver displays an App Note.
				    fViewAppNote.setEnabled(isAppNoteAvailable());
	    		}
	    	}
	    }
	    if (fDebug)
			System.out.println("selectDeviceDriver(): Done selecting driver entry");
	}
	
	/**
	 * The {@code setShowAllVersions()} method is used to set the applet's display state to either
	 * show all versions of driver files or only the latest version.  The method takes a String 
	 * indicating the desired version display state.
	 * 
	 * @param showAllVersionsState "true" if the driver tree should show all file versions; "false"
	 *        if the tree should show only the latest version for each driver file. 
	 * @return The String "Request successful" on success; "Request failed" otherwise.
	 */
	public String setShowAllVersions(String showAllVersionsState) {
		return setShowAllVersions(showAllVersionsState, true);
	}
	
	/**
	 * The {@code setShowAllVersions()} method is used to set the applet's display state to either
	 * show all versions of driver files or only the latest version.  The method takes a String 
	 * indicating the desired version display state and a boolean indicating whether this
	 * method should call selectDeviceDriver() after updating the tree's display.
	 * 
	 * @param showAllVersionsState "true" if the driver tree should show all file versions; "false"
	 *        if the tree should show only the latest version for each driver file. 
	 * @param selectDriver If {@code true}, the method calls selectDeviceDriver() at the end of
	 * its processing; if {@code false}, the method skips the selectDeviceDriver() call.
	 * @return The String "Request successful" on success; "Request failed" otherwise.
	 */
	private String setShowAllVersions(String showAllVersionsState, boolean selectDriver) {
		String result = "Request failed";
		boolean stateChanged = false;
		
		if (showAllVersionsState != null) {
			if ("true".equalsIgnoreCase(showAllVersionsState)) {
				if (fShowLatestVersion) {  // Don't refresh the tree if we're already in the true state
					fShowLatestVersion = false;
					stateChanged = true;
				}
			} else {
				if (!fShowLatestVersion) {  // Don't refresh the tree if we're already in this state
					fShowLatestVersion = true;
					stateChanged = true;
				}
			}

			// If our show versions state changed, refresh the tree display.
			if (stateChanged) {
				fShowAll.setSelected(!fShowLatestVersion);  // The check box follows page calls too.
				if (fDebug)
					System.out.println("Refreshing tree display with showLatestVersion = " + fShowLatestVersion);
				try {
					TreePath rootPath = fTree.getPathForRow(0);
					FileTree.FileTreeNode rootNode = (FileTree.FileTreeNode)rootPath.getLastPathComponent();
					rootNode.removeAllChildren();
					if (rootNode.populateDirectories(true, fShowLatestVersion)) {
						((DefaultTreeModel)fTree.getModel()).nodeStructureChanged(rootNode);
					}
					if (selectDriver)
						selectDeviceDriver(null);  // Select previous Project driver, if possible.
					result = "Request successful";
				} catch (Exception e) {
					System.err.println("Exception caught refreshing JTree display: " + e.toString());
				}
			} else {
				// Asked for the same value we're in, so log success.
				result = "Request successful";
			}
		}
		
		return result;
	}
	
	/**
	 * The {@code actionPerformed()} method handles button-related events for the applet.
	 * @param e The {@code ActionEvent} object to handle.
	 */
	public void actionPerformed(ActionEvent e) {
		if ((e.getSource() == fShowAll) && (fShowAll.isSelected())) {
			setShowAllVersions("true");
		}
		else if ((e.getSource() == fShowAll) && (!fShowAll.isSelected())) {
			setShowAllVersions("false");
		}
		if (e.getSource() == fUpdateDrivers) {
			getUpdatedDrivers();
		}
		if (e.getSource() == fViewAppNote) {
			displayAppNote();
		}
	}
	
	/**
	 * The {@code treeExpanded()} method is used to populate the tree with data when
	 * a user expands an existing file tree node via the mouse.
	 * 
	 * @param evt the {@code TreeExpansionEvent} that triggered this method call.
	 */
	public void treeExpanded(TreeExpansionEvent evt) {
		 TreePath path = evt.getPath();
		 JTree tree = (JTree)evt.getSource();
		 FileTree.FileTreeNode node = (FileTree.FileTreeNode)path.getLastPathComponent();
		    if (node.populateDirectories(true, fShowLatestVersion)) {
		    	((DefaultTreeModel)tree.getModel()).nodeStructureChanged(node);
		    }
		    if (fDebug)
		    	System.out.println("TreeExpanded event occurred.");
	}
	
	/**
	 * The {@code treeCollapsed()} method only logs the event.
	 * 
	 * @param evt the {@code TreeExpansionEvent} that triggered this method call.
	 */
	public void treeCollapsed(TreeExpansionEvent evt) {
		if (fDebug)
			System.out.println("TreeCollapsed event occurred.");
	}
	
	/**
	 * The {@code valueChanged()} method is called when a user selects a new file in the tree
	 * using the mouse.
	 * 
	 * @param e the {@code TreeSelectionEvent} that triggered this method call.
	 */
	public void valueChanged(TreeSelectionEvent e) {
		fNode = (FileTree.FileTreeNode)fTree.getLastSelectedPathComponent();
		if (fNode == null) return;
		if (fNode.getAllowsChildren()) {
			// Directory node: populate its children, and tell the model of them.
			if (fNode.populateDirectories(true, fShowLatestVersion)) {
				((DefaultTreeModel)fTree.getModel()).nodeStructureChanged(fNode);
			}
		} else {
			AccessController.doPrivileged(new PrivilegedAction<Object>(){
				public Object run() {
					fSelectedDriverFile = fNode.getFile();
					fSelectedDriverName = fNode.toString();
					if (fDebug)
						System.out.println("File selected: " + fNode.toString());
					
					// Parse the selected file.  
					fParseResult = parseSelectedDriverFile();
					if (fDebug)
				        System.out.println("Parse result: " + fParseResult);
					
					// Determine whether the selected driver displays an App Note.
				    fViewAppNote.setEnabled(isAppNoteAvailable());
					
					return null;
				}
			});
		}
	}
}
