package com.torrovo.nxj.bpm.engine.processMediation;

/**
 * Stand-in for the engine client library (not available): an operand
 * value longer than the engine can index.
 */
public class OperandLengthException extends Exception
{
    public OperandLengthException(String message)
    {
        super(message);
    }
}
