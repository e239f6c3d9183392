package com.torrovo.nxj.bpm.engine.processMediation;

import java.io.Serializable;

/**
 * Stand-in for the engine client library (not available): a rule of the
 * process it belongs to: when the condition holds, the change is made.
 */
public class ProcessChangeCondition implements Serializable
{
    final ProcessCondition condition;
    final ProcessChange resultingChange;

    ProcessChangeCondition(ProcessCondition condition, ProcessChange resultingChange)
    {
        this.condition = condition;
        this.resultingChange = resultingChange;
    }

    public ProcessCondition getCondition() { return condition; }
    public ProcessChange getResultingChange() { return resultingChange; }
}
