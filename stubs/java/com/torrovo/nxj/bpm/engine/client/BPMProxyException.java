package com.torrovo.nxj.bpm.engine.client;

import com.torrovo.nxj.bpm.engine.BPMResponse;

/**
 * Stand-in for the engine client library (not available): a failed engine
 * call, carrying the engine's response code.
 */
public class BPMProxyException extends Exception
{
    private int code;

    public BPMProxyException(String message, Throwable cause)
    {
        super(message, cause);
        code = cause instanceof BPMProxyException ? ((BPMProxyException)cause).code : 500;
    }

    public BPMProxyException(String message, BPMResponse response)
    {
        super(message);
        code = response == null ? 500 : response.getCodeNumber();
    }

    public int getResponseCodeNbr()
    {
        return code;
    }
}
