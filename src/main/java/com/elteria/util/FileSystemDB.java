package com.elteria.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import javax.swing.JOptionPane;

/**
 * Maps file extensions to local folders under the user's documents root, creates those folders,
 * and on a first run may copy files from a fixed older install path.
 */
public class FileSystemDB {
    /**
     * File extensions
     */
	public String kProjDriverExt 	= ".prjdrv";
	public String kIRDriverExt 	= ".devir";
	public String kRS232DriverExt	= ".dev232";
	public String kAppNoteExt		= ".pdf";
	public String kFirmwareExt 	= ".fw";
	public String kWebviewExt 	= ".zip";
	public String kSavedTmpltExt 	= ".nrctpl";	
	
	/**
	 * Directory list
	 */
	public enum eDirs {
		eUserHomeDir,
		eRoomFileDir,
		eDevDriverDir,
		eProjDriverDir,
		eFirmwareDir,
		eLogsDir
	};	
	
	
	// resolve extension to directory
	public eDirs getDirFromExt (String ext) {

		// Any extension not listed, including null, resolves to the room file folder. App notes
		// (.pdf) go with projector drivers, and web view bundles (.zip) go with firmware.
		if (kProjDriverExt.equals(ext))
			return eDirs.eProjDriverDir;
		else if (kIRDriverExt.equals(ext)) 	
			return eDirs.eDevDriverDir;
		else if (kRS232DriverExt.equals(ext)) 	
			return eDirs.eDevDriverDir;
		else if (kAppNoteExt.equals(ext)) 	
			return eDirs.eProjDriverDir;
		else if (kFirmwareExt.equals(ext)) 	
			return eDirs.eFirmwareDir;
		else if (kWebviewExt.equals(ext)) 
			return eDirs.eFirmwareDir;
		else if (kSavedTmpltExt.equals(ext)) 
			return eDirs.eRoomFileDir;
		else
			return eDirs.eRoomFileDir;
	}
	
	// Documents directory root
	private static final String kUserHomeDirectoryStr = System.getProperty("user.home") +
			("\\".equals(File.separator) ? File.separator + "My Documents" : "") +
			File.separator + "SP Controls" + File.separator;

	// Base Directory for storing user room files
	private static final String kRoomFileDirectoryStr = 
		kUserHomeDirectoryStr
		+ "nrc"
		+ File.separator
		+ "userrooms"
		+ File.separator;	

	// Base Directory for storing device driver files
	private static final String kDeviceDriverDirectoryStr = 
		kUserHomeDirectoryStr
		+ "nrc"  // NOTE: this is LOWER-CASE "nrc" (the old files are stored there too!
		+ File.separator
		+ "drivers"
		+ File.separator;	

	// Directory for storing projector driver files
	private static final String kProjectorDriverDirectoryStr = 
		kUserHomeDirectoryStr
		+ "smartpanel"
		+ File.separator
		+ "drivers"
		+ File.separator;	

	// Firmware and Web View directory
	private static final String kFirmwareDirectoryStr = 
		kUserHomeDirectoryStr
		+ "nrc"
		+ File.separator
		+ "firmware"
		+ File.separator;		
	
	// Log directory
	private static final String kLogsDirectoryStr = 
		kUserHomeDirectoryStr
		+ "nrc"
		+ File.separator
		+ "logs"
		+ File.separator;	

	//-----------------------------------------------------------------
	// function to return string representation of Local directory
	// based on enum type
	public String getLocalDir (eDirs dirIdx) {
		
		String dirStr = null;

		// Every enum value has a case, so the result is null only if a new constant is added
		// without a case. A null dirIdx throws NullPointerException.
		switch (dirIdx)
		{
		case eUserHomeDir:
			dirStr = kUserHomeDirectoryStr;
			break;
		case eRoomFileDir:
			dirStr = kRoomFileDirectoryStr;		
			break;
		case eDevDriverDir:
			dirStr = kDeviceDriverDirectoryStr;
			break;
		case eProjDriverDir:
			dirStr = kProjectorDriverDirectoryStr;
			break;
		case eFirmwareDir:
			dirStr = kFirmwareDirectoryStr;
			break;
		case eLogsDir:
			dirStr = kLogsDirectoryStr;
			break;
		}
		return dirStr;
	}
    //-----------------------------------------------------------------

	// file system initialization
	// returns true if any directory had to be created
	public boolean initDB() throws Exception {
		
		
		boolean dirCreated = false;
		
		// step through directories to create
		for (eDirs dirIdx :  eDirs.values()) {
			
			// get dir to check
			String dirStr = getLocalDir(dirIdx);

			// The user home folder comes first in values(), so it exists before its subfolders are
			// checked. mkdirs would create missing parents anyway.
			File localFileDir = new File(dirStr);
			if (!localFileDir.exists()) {
				if (!localFileDir.mkdirs()) {
					throw new Exception("Failed to create directory "+localFileDir);
				}
				// Set if any one folder was missing. This flag alone decides whether a dialog is
				// shown.
				dirCreated = true;
			}
			
			// here, exists, so check that it is a directory
			if (!localFileDir.isDirectory())
				throw new Exception("Location "+localFileDir + " is not a directory!");
			
			// here, it is a directory, so check for read and write access
			if (!localFileDir.canRead())
				throw new Exception("Location "+localFileDir + " cannot be read!");
			
			// here, it is readable, so check for writable
			if (!localFileDir.canWrite())
				throw new Exception("Location "+localFileDir + " cannot be written to!");

		}
			// if the old install location exists, offer to copy its files to the new directories
		    File oldDir = new File("C:\\Program Files\\SPC\\");
			// The copy offer appears only on a run that had to create a folder. Once every folder
			// exists, neither dialog is shown again.
			if(dirCreated == true && oldDir.exists()== true)
			{
				if(JOptionPane.showConfirmDialog(null, "There are driver/setup files already in" +
						" your system." +
						" \nThe NRC software now requires them to be located in your \n'"+
						kUserHomeDirectoryStr+"' directory. \nWould you like to copy them to the new location? (recommended)" +
						"\nThis process will run in the background.", "Copy Existing driver/setup files?", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION){
					// The copy runs on its own thread, so initDB returns before any file is
					// copied.
					CopyOldRepository();
				}
			}
			else if(dirCreated == true)
			{
				JOptionPane.showMessageDialog(null, "This appears to be the first time you have configured an " +
						"\nNRC on this computer.  You should make sure to check for " +
						"\nupdates on the 'Device Setup' step 2.  This will download " +
						"\nthe latest drivers from SP.", "Please check for updates.", JOptionPane.INFORMATION_MESSAGE);
			}
		return dirCreated;
		
	}
	
	

	// resolve remote directory based on type
	public String getRemoteDir (eDirs dirIdx) {
		// Only these three folders have a remote counterpart. Room files, logs and the home root
		// return null.
		switch(dirIdx) {
		case eDevDriverDir:		return "/products/nrc/drivers/";
		case eProjDriverDir: 	return "/products/smartpanel/drivers/";
		case eFirmwareDir:		return "/products/nrc/firmware/";
	default: 			return null;	
		} 
	}
	private void copyFile(File inputFile, File outputFile) throws IOException{
	      // An existing destination is never overwritten, so running the copy again keeps files
	      // already in place.
	      if(outputFile.exists() || outputFile.isDirectory()) {
	         return;
	      }

	      FileChannel in = new FileInputStream(inputFile).getChannel();
	      FileChannel out = null;
	      try {
	         out = new FileOutputStream(outputFile).getChannel();
	         out.transferFrom(in,0,in.size());
	      } finally {
	         in.close();
	         if (out != null)
	            out.close();
	      }
	   }
	
	private void copyDirContents(String fromDir, String toDir)
	{
		
		File localFileDir = new File(fromDir);
		if (localFileDir.exists() && localFileDir.isDirectory()) 
		{
			if (localFileDir.canRead()) 
			{
		        // listFiles returns null if the folder cannot be listed. The resulting exception
		        // ends this folder's loop inside the try.
		        File[] files = localFileDir.listFiles();
		        try
		        {
		            for (Integer i = 0; i < files.length; i ++) 
		            {
		                   // toDir always ends with a separator, so appending the file name forms
		                   // the full target path. A file that cannot be copied, such as a subfolder,
		                   // is reported and skipped.
		                   try {
		                      copyFile(files[i],new File(toDir+files[i].getName()));
		                   } catch (IOException ie) {
		                      System.err.println("copyDirContents(): Failed to copy " + files[i] + ": " + ie.toString());
		                   }
		            }
		        }
		        catch(Exception e)
		        {
		        }
		     }
		}
		
		
	}
	private void CopyOldRepository()
	{
		
		 Runnable updateRunnable = new Runnable() {
		    	
				@Override
		        public void run() 
				{
					// Each source is paired with the local constant for the same kind of file.
					// Logs are not copied.
					copyDirContents("C:\\Program Files\\SPC\\nrc\\userrooms\\",kRoomFileDirectoryStr);
					copyDirContents("C:\\Program Files\\SPC\\nrc\\drivers\\",kDeviceDriverDirectoryStr);					
					copyDirContents("C:\\Program Files\\SPC\\nrc\\firmware\\",kFirmwareDirectoryStr);
					copyDirContents("C:\\Program Files\\SPC\\smartpanel\\drivers\\",kProjectorDriverDirectoryStr);					

				}
		    };
		    (new Thread(updateRunnable)).start(); 
	}

}
