/*
 * Plain mutable holder of connection and command fields; every field is public, starts null, false
 * or zero, and callers set them directly with no checks.
 */
package com.elteria.util;

import com.elteria.parse.KeyValuePair;

/**
 * This class is used to represent devce connection parameters.
 */
public class DriverCodeDescriptor
{
    ///////////////////////////////////////////////////////////////////////////
    //
    // Class variables.
    //
    ///////////////////////////////////////////////////////////////////////////

    public String node                  = null;

    public String port                  = null;

    public String actionType            = null;

    public KeyValuePair driverCode      = null;

    public String cmdName               = null;

    public boolean whileheld            = false;

    /**
     * Defaults to zero, and nothing here bounds it, so a negative count is stored as given.
     */
    public int repeats                  = 0;
}
