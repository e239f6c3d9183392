package com.torrovo.nxj.bpm.engine.requests;

import com.torrovo.nxj.bpm.engine.BPMResponse;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the engine client library (not available): the activities of
 * a worklist, with the title and the definition label of each, by id.
 */
public class WorklistQueryResponse extends BPMResponse
{
    private final List processList;
    private final Map titles;
    private final Map defLabels;

    public WorklistQueryResponse(List processList, Map titles, Map defLabels)
    {
        super(200);
        this.processList = processList;
        this.titles = titles;
        this.defLabels = defLabels;
    }

    public List getProcessList() { return processList; }
    public Map getTitles() { return titles; }
    public Map getDefLabels() { return defLabels; }
}
