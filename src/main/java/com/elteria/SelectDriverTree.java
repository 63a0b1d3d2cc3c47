/*
 * An applet that shows a tree of files under a local directory chosen from a file extension, and
 * sends the name of a chosen file to the hosting page through a JavaScript bridge. init prepares
 * the file-system database, reads the size parameters, connects the bridge, builds the tree
 * through jbInit, and then sets fReady and calls back into the page. Expanding or selecting a node
 * that allows children calls populateDirectories on it and refreshes the model when that reports a
 * change. Selecting a node without children calls setDriverInfo. setFileExtension lets the page
 * switch the extension later and depends on init having built the tree.
 */
package com.elteria;

import com.elteria.tree.FileTree;
import com.elteria.util.FileSystemDB;
import com.elteria.util.WebviewJSObject;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.JApplet;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class SelectDriverTree extends JApplet implements TreeExpansionListener, TreeSelectionListener {
	
	private static final long serialVersionUID = -2041599554763959532L;
	
	/*
	 *  App Window default values.  App window is set
	 *  to the dimensions indicated by fAppWidth and fAppHeight
	 *  unless the width and height applet parameters override them.
	 */
    public static final Color kAppBackgroundColor = Color.WHITE;
    /**
     * Default applet size. init replaces either value with a positive integer from the "width" or
     * "height" parameter, and jbInit sizes the panel and the scroll pane from these values.
     */
    public int fAppWidth = 640; 
    public int fAppHeight = 350; 
    
    /**
     * Set true only at the end of a successful init, just before appletIsReadyCallback. It stays
     * false if any earlier step returns or throws.
     */
    public boolean fReady = false;
    
    private boolean     fDebug = false;
    
    /**
     * Margin on every side of the scroll pane. With the default 640x350, the tree view is 590x300
     * at (25,25).
     */
    private int         fPadding = 25;  // In pixels

    // General UI and functional controls.     
    
    private JPanel      fPanel = null;
    private FileTree    fTree = null;
    private WebviewJSObject fJso = null;
    private FileSystemDB    fFSdb = new FileSystemDB();
    /**
     * Holds the extension passed to setFileExtension so that its privileged action can read it.
     */
    private String			fCurrentExt = null;
    
     /*
      * Initializes the Applet.
      */
    public void init() {
    	try {
    		// The database must initialize first. On failure, init returns before the bridge or
    		// the UI exist, so fReady stays false and no callback reaches the page.
    		fFSdb.initDB();
    	} catch (Exception e) {
    		System.err.println("SelectDriverTree: fFSdb.initDB() - "+e.toString());
    		return;
    	}
    	try {
    		// Check for applet parameters and initialize them.
    		String paramWidth = getParameter("width");
    		// A value that is not a plain positive number, such as a percentage, keeps the default.
    		if ((paramWidth!=null) && paramWidth.matches("[0-9]+") && (Integer.parseInt(paramWidth)>0)) {
                fAppWidth = Integer.parseInt(paramWidth);
                if (fDebug)
            	System.out.println("SelectDriverTree: Setting applet width = " + fAppWidth);
    		}
    		String paramHeight = getParameter("height");
    		if ((paramHeight!=null) && paramHeight.matches("[0-9]+") && (Integer.parseInt(paramHeight)>0)) {
                fAppHeight = Integer.parseInt(paramHeight);
                if (fDebug)
            	System.out.println("SelectDriverTree: Setting applet height = " + fAppHeight);
    		}

            // Create the JSObject bridge to the hosting page.
            fJso = new WebviewJSObject();
    		// Without a page bridge, init stops here before any UI is built, and fReady stays
    		// false.
    		boolean wvReady = fJso.getJSObject(this);
    		if (!wvReady) {
    			return;
    		}

    		// Notifies the page before the tree is built, separately from the final
    		// appletIsReadyCallback.
    		fJso.appletReadyNotify("setSelectDriverInitFlag");
    	
    		String driverExt=null;
    		try {
    			driverExt = getParameter("driverext");
    		} catch (Exception e) {
    			driverExt = null;
                // Fall back to the default extension below
    		}

    		if ((driverExt==null)||(driverExt.length()==0)) {
                // An absent or empty "driverext" parameter falls back to the database's default
                // driver extension.
                driverExt = fFSdb.kProjDriverExt;
    		}
    		jbInit(driverExt);
    		
            System.out.println("SelectDriverTree: Applet initialization complete.");
            fReady = true;
    		// Reached only if jbInit succeeded. An exception anywhere in this try block is
    		// printed, and this callback is skipped.
    		fJso.callJSFunction("appletIsReadyCallback", "SelectDriverTree");
    	
           
    	} catch (Exception e) {
    		System.out.println("SelectDriverTree: Initialization exception: "+e.toString());
    		e.printStackTrace();
    	}
    }
    
     /*
      * Start the applet.
      */
    public void start() {
        super.start();
        if (fDebug)
        	System.out.println("SelectDriverTree.start() called.");
    }

     /*
      * Stops the applet.
      */
    public void stop() {
        super.stop();
    	System.out.println("SelectDriverTree.stop() called.");
    }
    

     /*
      *  Initializes the applet UI.
      */
    private void jbInit(String extension) throws Exception {
    	fPanel=new JPanel();
        fPanel.setBounds(new Rectangle(0, 0, fAppWidth, fAppHeight));
        // With a null layout, the panel's children keep the explicit bounds set here and on the
        // scroll pane.
        fPanel.setLayout(null);
        fPanel.setBackground(kAppBackgroundColor);

        // The tree's root is the local directory that the database maps from the extension.
        // Exceptions from these lookups propagate to init, which prints them and leaves fReady
        // false.
        fTree = new FileTree(fFSdb.getLocalDir(fFSdb.getDirFromExt(extension)),extension,false);
        // Single selection makes getLastSelectedPathComponent in valueChanged refer to the one
        // chosen node.
        fTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        fTree.addTreeExpansionListener(this);
        fTree.addTreeSelectionListener(this);
        
        JScrollPane treeView = new JScrollPane(fTree);
        treeView.setBounds(new Rectangle(fPadding, fPadding, (fAppWidth - (2*fPadding)), (fAppHeight - (2*fPadding))));
        fPanel.add(treeView);
        setSize(fAppWidth, fAppHeight);
        setContentPane(fPanel);
    }
    
    public boolean setFileExtension(String extension) {
		fCurrentExt=extension;
		final Boolean response;
    	// The tree update runs inside doPrivileged, so the permission check for its file access
    	// stops at this applet's code instead of also covering callers further up the stack, such
    	// as page script.
    	response = (Boolean)AccessController.doPrivileged(new PrivilegedAction<Object>() {
    		public Object run() {	
    			try {    		    		
       				// If init has not built the tree, fTree is null, and the caught exception
       				// makes the method return false.
       				fTree.setFileExtension( fFSdb.getLocalDir(fFSdb.getDirFromExt(fCurrentExt)), fCurrentExt,false);
       				return new Boolean(true);
    			} catch (Exception e) {
    				System.err.println("setFileExtension: Exception caught: "+e.toString());
    				return (new Boolean(false));
    			}
    		}
    	});	
    	return response.booleanValue();
	}

    public void treeExpanded(TreeExpansionEvent tEvent) {
    	TreePath path=tEvent.getPath();
    	JTree tree=(JTree)tEvent.getSource();
    	FileTree.FileTreeNode node = (FileTree.FileTreeNode) path.getLastPathComponent();
    	// The model is told about the change only when populateDirectories returns true, so the
    	// view shows the new children.
    	if (node.populateDirectories(true,false)) {
    		((DefaultTreeModel)tree.getModel()).nodeStructureChanged(node);
    	}
      if (fDebug) 
  		System.out.println("SelectDriverTree: TreeExpanded event occurred.");
    }
    
    public void treeCollapsed(TreeExpansionEvent tEvent) {
      if (fDebug) 
    	System.out.println("SelectDriverTree: TreeCollapsed event occurred.");
    }
    
    /** Required 
     * by TreeSelectionListener interface. */
    public void valueChanged(TreeSelectionEvent e) {
        FileTree.FileTreeNode node = (FileTree.FileTreeNode)
                           fTree.getLastSelectedPathComponent();

        // Clearing the selection also fires this event, and there is then no selected node.
        if (node == null)
            return;
  
        if (node.getAllowsChildren()) {
        	// Only populate directories, and tell the model of the new children.
            if (node.populateDirectories(true, false)) {
            	((DefaultTreeModel)fTree.getModel()).nodeStructureChanged(node);
            }
        } else {
        	// Driver (no children).
            File selectedDriverFile = node.getFile();
    		// Only the file name, without its directory, is sent to the page.
    		fJso.callJSFunction("setDriverInfo", selectedDriverFile.getName());

        }
    }

}
