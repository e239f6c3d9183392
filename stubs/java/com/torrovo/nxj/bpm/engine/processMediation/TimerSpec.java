package com.torrovo.nxj.bpm.engine.processMediation;

import com.torrovo.nxj.bpm.engine.BPMEvent;
import java.io.Serializable;

/**
 * Stand-in for the engine client library (not available): a timer that
 * raises an event after a relative time, such as "+1d" or "+30m".
 */
public class TimerSpec implements Serializable
{
    BPMEvent event;
    String scheduleExpression = "+0m";

    public BPMEvent getEvent() { return event; }
    public void setEvent(BPMEvent event) { this.event = event; }
    public String getScheduleExpression() { return scheduleExpression; }
    public void setScheduleExpression(String expression) { scheduleExpression = expression; }
}
