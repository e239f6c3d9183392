package com.torrovo.nxj.bpm.engine;

/**
 * Stand-in for the engine client library (not available): the objects a
 * query returns.
 */
public class BPMObjects
{
}
