package com.torrovo.nxj.bpm.engine.processMediation;

import java.io.Serializable;

/**
 * Stand-in for the engine client library (not available): what a change
 * condition does to its process when it holds.
 */
public abstract class ProcessChange implements Serializable
{
    public abstract boolean sameAs(ProcessChange other);
}
