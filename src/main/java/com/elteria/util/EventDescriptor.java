package com.elteria.util;

/**
 * **********************************************************************
 * This class is used to represent event descriptor info.
 * ***********************************************************************
 */
public class EventDescriptor
{
    public int    evId;             // Event numeric identifier
    public String evName;           // Short descriptive string
    public String evFullName;       // Long descriptive string
    
    public EventDescriptor( String evName, String fullName, int evId )
    {
        this.evId = evId;
        this.evName = evName;
        this.evFullName = fullName;
    }
}
