package com.torrovo.nxj.bpm.engine.client;

/**
 * Stand-in for the engine client library (not available): the EJB proxy.
 * There is no EJB container; it talks to the in-memory engine of this JVM.
 */
public class EJBBPMProxy extends LocalBPMProxy
{
}
