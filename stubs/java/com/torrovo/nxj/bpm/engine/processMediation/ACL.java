package com.torrovo.nxj.bpm.engine.processMediation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the engine client library (not available): the access list of
 * a process. An entry may stand more than once; remove drops one.
 */
public class ACL implements Serializable
{
    private final List entries = new ArrayList();

    public boolean add(ACE ace) { return entries.add(ace); }
    public boolean remove(ACE ace) { return entries.remove(ace); }
    public boolean hasACE(ACE ace) { return entries.contains(ace); }
    public Iterator iterator() { return entries.iterator(); }
    public int size() { return entries.size(); }
}
