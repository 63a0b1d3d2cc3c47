package com.elteria.tree;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class FileTree extends JTree
{

    private static final long serialVersionUID = 8625025024787896720L;

    protected boolean fHasLeaves = false;

    /**
     * The marker counts only at index 1 or later, so a name starting with "(Rev" is unrevisioned.
     * For "Proj(Rev2).drv", the prefix before the marker is "Proj" and the suffix up to the last
     * "." is "(Rev2)".
     */
    private final static String kRevisionMarker = "(Rev";

    /**
     * The model is installed only after the root is populated. A missing dir throws
     * FileNotFoundException before any model exists.
     */
    public FileTree(String dir, String fileExtension, boolean loadLatest) throws FileNotFoundException, SecurityException
    {
        // Create the tree data model and build the tree from the filesystem 
        super((TreeModel)null);
        putClientProperty("JTree.lineStyle", "Angled");
       FileTreeNode rootNode = new FileTreeNode(null, dir, fileExtension);
       // fHasLeaves is true only if the root itself holds a matching file, because subtree results
       // are discarded.
       fHasLeaves = rootNode.populateDirectories(true, loadLatest);
       setModel(new DefaultTreeModel(rootNode));
    }
    
    /**
     * setModel replaces the whole tree, so expanded paths and the selection are cleared.
     */
    public void setFileExtension(String root, String extension, boolean loadLatest) throws FileNotFoundException
    {
        // Create the tree data model and build the tree from the filesystem 
       FileTreeNode rootNode = new FileTreeNode(null, root, extension);
       fHasLeaves = rootNode.populateDirectories(true, loadLatest);
       setModel(new DefaultTreeModel(rootNode));
    }
    
    public String getPathName(TreePath p)
    {
        Object o = p.getLastPathComponent();
        if (o instanceof FileTreeNode)
        {
            return ((FileTreeNode)o).file.getAbsolutePath();
        }
        else
        {
            return null;
        }
    }
    
    public File getFile(TreePath p)
    {
        Object o = p.getLastPathComponent();
        if (o instanceof FileTreeNode)
            return ((FileTreeNode)o).file;
        else
            return null;
    }
    
    public boolean hasLeaves()
    {
        return fHasLeaves;
    }

    static public class FileTreeNode 
        extends DefaultMutableTreeNode
        implements FilenameFilter
    {
        private static final long serialVersionUID = -6390250870010945948L;

        protected File  file;
        protected String name;
        protected String extension;
        protected String allNames[];
        protected String latestNames[];
        protected boolean isDir;

        public FileTreeNode(File parent, String name, String fileExtension) throws SecurityException, FileNotFoundException
        {
            this.name = name;
            this.extension = fileExtension;
            // With a null parent the name is used as a path on its own. toString shows this name
            // as given, not the full path.
            file = new File(parent, name);
            if (!file.exists())
                throw new FileNotFoundException("File '" + name + "' does not exist.");
            isDir = file.isDirectory();
            setUserObject(file);
        }

        /**
         * This is fixed at construction, so an empty directory still shows as a branch.
         */
        public boolean isLeaf()
        { return !isDir; }

        public boolean getAllowsChildren()
        { return isDir; }

        public File getFile()
        { return file; }

        /**
         * Returns true when the listing fails, is empty, or driverName lacks a marker at index 1
         * or later. Otherwise it compares suffixes with the last sorted name whose prefix begins
         * driverName, and returns false if there is none. For example, "Proj(Rev1).drv" against a
         * listing that also holds "Proj(Rev2).drv" compares "(Rev1)" with "(Rev2)" and gives
         * false.
         */
        public boolean isLatestDriverRevision(String driverName)
        {
            boolean isLatest = true;
            allNames = file.list( this );

            if (allNames != null)
            {
                if (allNames.length >= 1)
                {
                    // Plain String order decides which revision is latest, so "(Rev10)" sorts
                    // before "(Rev2)".
                    Arrays.sort(allNames);
                    int driverRevisionIndex = driverName.indexOf(kRevisionMarker);
                    if (driverRevisionIndex >= 1)
                    {
                        String latestRevisionSuffix = null;
                        String nextName = null;
                        String currentPrefix = null;
                        for (int i = 0; i < allNames.length; i++)
                        {
                            nextName = allNames[i];

                            int revisionIndex = nextName.indexOf(kRevisionMarker);
                            // only revisioned names are candidates for a match:
                            if (revisionIndex >= 1)
                            {
                                currentPrefix = nextName.substring(0, revisionIndex);
                                // if the current prefix is found in the driverName parameter
                                // then its revision is the likely, yet unconfirmed, latest:
                                if (driverName.startsWith(currentPrefix))
                                {
                                    // Any prefix that driverName starts with counts, so
                                    // "Pro(Rev3).drv" matches "Proj(Rev1).drv". Each name needs a
                                    // "." after the marker, or substring throws.
                                    latestRevisionSuffix = 
                                        nextName.substring(revisionIndex, nextName.lastIndexOf("."));
                                    
                                }
                            }
                            
                        } // End for next name

                        // A driverName without extension, e.g. "Proj(Rev1)", has its suffix up to its end.
                        int driverExtIndex = driverName.lastIndexOf(".");
                        String driverRevisionSuffix = driverName.substring(driverRevisionIndex,
                            (driverExtIndex > driverRevisionIndex) ? driverExtIndex : driverName.length());

                        isLatest = driverRevisionSuffix.equals(latestRevisionSuffix);
                    }
                }
            }
            
            return isLatest;
        }  // End is Latest Driver Revision
       
        public String toString()
        { return name; }

        public boolean populateDirectories(boolean   adopt, boolean loadLatest)
        {
            boolean addedLeaves = false;
            allNames = file.list( this );
            // list returns null for a non-directory or an I/O error. The children are then left as
            // they were and false is returned.
            if (allNames == null)
                System.err.println("populateDirectories(): Error retrieving file list from local directory.");
            if (allNames != null)
            {
                // Assume that the files are named in some manner that allows them
                // to be sorted, whereby the highest value indicates the most recent
                // revision:
                if (allNames.length >= 1)
                {
                    Arrays.sort(allNames);

                    String nextName = null;
                    String currentPrefix = null;
                    String previousPrefix = null;
                    
                    // Use a vector just for adding the latest or all items just once:
                    Vector<String> trackingVector = new Vector<String>();
                    String previousName = null;
                    for (int i = 0; i < allNames.length; i++)
                    {
                        nextName = allNames[i];
                        int revisionIndex = nextName.indexOf(kRevisionMarker);
                        // Names without a revision marker are always listed:
                        if (revisionIndex < 1)
                        {
                            trackingVector.addElement(nextName);    
                        }
                        else
                        {
                            currentPrefix = nextName.substring(0, revisionIndex);
                            
                            // initialize the prefix on first pass:
                            if (previousPrefix == null)
                                previousPrefix = currentPrefix;

                            // Aha! We have a new set of driver revisions:
                            if (previousPrefix.equals(currentPrefix) == false)
                            {
                                trackingVector.addElement(previousName); 
                                previousPrefix = currentPrefix;
                            }
                                
                            previousName = nextName;
                        }
                    }  // End for the least/greatest set of latest driver names
                    
                    // Make sure the last revisioned driver gets added to the list:
                    if (previousName != null)
                        trackingVector.addElement(previousName);
                    
                    // Unrevisioned names land ahead of the group before them. For example,
                    // "Cam(Rev1).x", "Cam(Rev2).x", "Notes.x", "Proj(Rev1).x" give "Notes.x",
                    // "Cam(Rev2).x", "Proj(Rev1).x".
                    latestNames = new String[trackingVector.size()];
                    for (int i = 0; i < trackingVector.size(); i++)
                    {
                        latestNames[i] = trackingVector.elementAt(i);
                    }   // End for the latestNames.length
                }
                else
                {
                    // no need to convert to latest name list, just assign 
                    // the allNames list to it:
                    latestNames = allNames;
                }
                
                if (loadLatest)
                    addedLeaves = processDirectories(latestNames, adopt, loadLatest);
                else
                    addedLeaves = processDirectories(allNames, adopt, loadLatest);
                
            }   // End if allNames are found in the directory
            return addedLeaves;
        }   // End populateDirectories

        public boolean processDirectories(String[] subNames, boolean adopt, boolean loadLatest)
        {
            // Clearing first stops a repeated population from duplicating children.
            removeAllChildren();
            String subName;
            boolean addedLeaves = false;
            // Go through the list of names, and create a node for each.
            for (int i = 0; i < subNames.length; i++)
            {
                subName = subNames[i];
                File subFile = new File(file, subName);
                // An error on one entry, such as FileNotFoundException when it vanished after
                // listing, skips only that entry.
                try
                {
                    // If the item is a directory, then it is a branch node for
                    // further exploration:
                    if (subFile.isDirectory())
                    {
                        FileTreeNode node = new FileTreeNode(file, subName, extension);
                        add(node);
                        // With adopt false, entries after the first subdirectory are never added,
                        // and that subdirectory stays empty.
                        if (adopt)
                        {
                            // Recursive call to populate subtrees:
                            node.populateDirectories(false, loadLatest);
                        }
                        // When not descending, stop at the first sub-directory:
                        if (!adopt)
                            break;
                    }
                    // If the item is a file, then it is a leaf node:
                    else
                    {
                        FileTreeNode node = new FileTreeNode(file, subName, extension);
                        add(node);
                        addedLeaves = true;
                    }
                } 
                catch (Throwable t)
                {
                    // Ignore errors
                }
            } // End for


            return addedLeaves;
        }

        /**
         * The filter applies to directory names too, so with an extension set, subdirectories not
         * ending in it are hidden. Matching ignores case and needs no dot: "drv" accepts "a.DRV"
         * and "xdrv".
         */
        public boolean accept(File dir, String name)
        {
            if (extension == null || "".equals(extension))
            {
                return true;
            }
            else
                return name.toUpperCase().endsWith(extension.toUpperCase());
        }
    }   // End of FileTreeNode Class

} // End of FileTree Class
