package com.torrovo.nxj.bpm.engine;

/**
 * Stand-in for the engine client library (not available): the symbolic
 * address of an engine object.
 */
public class LabelPath
{
}
