package com.torrovo.nxj.bpm.engine;

/**
 * Stand-in for the engine client library (not available): a label path
 * that cannot be parsed.
 */
public class LabelPathFormatException extends Exception
{
    public LabelPathFormatException(String message)
    {
        super(message);
    }
}
