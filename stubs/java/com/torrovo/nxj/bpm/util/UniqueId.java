package com.torrovo.nxj.bpm.util;

import java.util.UUID;

/**
 * Stand-in for the engine client library (not available): new unique ids for
 * engine objects and attachment handles.
 */
public class UniqueId
{
    public static String getId()
    {
        return UUID.randomUUID().toString();
    }
}
