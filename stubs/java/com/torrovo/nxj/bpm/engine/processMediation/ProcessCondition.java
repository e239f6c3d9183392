package com.torrovo.nxj.bpm.engine.processMediation;

import java.io.Serializable;
import java.util.Map;

/**
 * Stand-in for the engine client library (not available): a condition on
 * the processes of one instance.
 */
public abstract class ProcessCondition implements Serializable
{
    /** @param processes the processes of the instance, by id */
    abstract boolean holds(Map processes);

    /** @return the same condition with the process and status ids mapped through ids */
    abstract ProcessCondition remap(Map ids);
}
