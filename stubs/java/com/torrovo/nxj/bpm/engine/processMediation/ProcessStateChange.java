package com.torrovo.nxj.bpm.engine.processMediation;

/**
 * Stand-in for the engine client library (not available): puts the process
 * in a state: 2 starts it, 3 finishes it.
 */
public class ProcessStateChange extends ProcessChange
{
    final int newState;

    public ProcessStateChange(int newState)
    {
        this.newState = newState;
    }

    public boolean sameAs(ProcessChange other)
    {
        return other instanceof ProcessStateChange && ((ProcessStateChange)other).newState == newState;
    }
}
