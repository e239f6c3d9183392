package com.torrovo.nxj.bpm.engine.client;

import java.net.URL;

/**
 * Stand-in for the engine client library (not available): the HTTP/XML proxy.
 * There is no front desk to call; it talks to the in-memory engine of this JVM.
 */
public class XMLBPMProxy extends LocalBPMProxy
{
    public XMLBPMProxy(URL frontdeskUrl)
    {
    }
}
