package com.elteria.parse;

import java.io.Serializable;
import java.util.Vector;

/**
 * Ordered list of pairs searched linearly. Duplicate keys are possible through addPair, and
 * lookups return the first match.
 */
public class KeyValueClass implements Serializable {
    
	private static final long serialVersionUID = -35835205565756691L;
	private Vector<KeyValuePair>  fPairs;
    
    public KeyValueClass() {
    	fPairs = new Vector<KeyValuePair>();
    }


	/**
	 * No duplicate check: a pair added under an existing key is never returned by getValue.
	 */
	public void addPair(String key, Object value) {
		KeyValuePair pair = new KeyValuePair();
		pair.key = key;
		pair.value = value;
		fPairs.addElement(pair);
	}
	
	/** 
	 * Checks for existence of key before deciding to add it.
	 * If the pair's key cannot be found in the Vector,
	 * then the pair is added and the method returns true.
	 * 
	 * @return True if the pair was added. False otherwise.
	 */
    public boolean addUniquePair(String key, Object value) {
		if (key == null) {
			System.err.println("KeyValueClass.AddUniquePair: Key cannot be null.");
			return false;
    	}
    	int index = getIndex(key);
		if (index < 0) {
			addPair(key, value);
			return true;
		} 
		return false;
    }

    
    /**
     * Delete the pair given a specified index.
     */
    public void deletePair(int index) {
 		// Out-of-range indexes are only logged. After a removal, every later pair's index drops by
 		// one.
 		if ((index < 0) || (index >= fPairs.size())) {
			System.err.println("KeyValueClass.deletePair: Invalid index: "+index+".  Must be greater than or equal to 0 and less than the current size of the collection.  Unable to delete item.");
			return;
		} 	
		fPairs.removeElementAt(index);	
    } 
    
    public int getIndex(String key) {
       	int index = -1;
        KeyValuePair pair;
 		
		for (int i=0;i<fPairs.size(); i++) {
			pair = fPairs.elementAt(i);
			// A null key never matches, so getIndex(null) is -1 even if a stored pair has a null
			// key.
			if ((key != null) && (key.equals(pair.key) == true)) {
				index = i;
				break;
			}
		}
		
		return index;
    } 

    /**
     *  Returns a Vector of KeyValuePairs.
     *   
     * @return
     * fPairs containing KeyValuePairs. 
     */
    public Vector getKeyValuePairs() { return fPairs; }
    
 
    /**
     * Returns the value associated with the key, key,
     * passed in as a param.
     * 
     * @param key 
     * @return
     * Returns the value associated with key.  If the key is not 
     * found, then null is returned.
     */
    public Object getValue(String key) {
		// Null is returned both for a missing key and for a key stored with a null value.
		Object value = null;
		
		int i = getIndex(key);
		if (i>=0) {
			// If found
			value = fPairs.elementAt(i).value;
		}

    	return value;
    }
    
    /**
     * Returns the value associated with the index, index,
     * passed in as a param.
     * 
     * @param index
     * @return
     * Returns the value associated with index.  If the index passed in 
     * is invalid, then null is returned.
     */
    public Object getValueAtIndex(int index)  {
    	Object value = null;
     
    	if ((index >= 0) && (fPairs.size() > index)) {
    		value = fPairs.elementAt(index).value;
    	}

    	return value;
    }

    /**
     * Replaces the Vector of KeyValuePairs.
     */
    public void setKeyValuePairs(Vector<KeyValuePair> pairs) { fPairs = pairs; }
      
} // KeyValueClass
