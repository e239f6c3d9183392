package com.torrovo.nxj.bpm.engine;

import java.io.Serializable;

/**
 * Stand-in for the engine client library (not available): an engine answer
 * with an HTTP-like code (410 token gone, 411 bad credentials, 413 refused).
 */
public class BPMResponse implements Serializable
{
    private final int code;

    public BPMResponse(int code)
    {
        this.code = code;
    }

    public int getCodeNumber()
    {
        return code;
    }
}
