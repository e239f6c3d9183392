package com.torrovo.nxj.bpm.engine.requests;

/**
 * Stand-in for the engine client library (not available): a worklist request.
 */
public class WorklistQuery
{
}
