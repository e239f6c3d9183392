/*
 * Singleton cache of BPMProxy objects keyed by authentication token, so each token reuses one
 * proxy. The static proxy type, set by the Struts plug-in at start-up, decides whether new proxies
 * use EJB or XML over the frontdesk.url from Portal.properties; proxies already cached keep the
 * type they were created with.
 */
package com.torrovo.nxj.bpm.portal.util;

import com.torrovo.nxj.bpm.engine.BPMProperties;
import com.torrovo.nxj.bpm.engine.client.BPMProxy;
import com.torrovo.nxj.bpm.engine.client.EJBBPMProxy;
import com.torrovo.nxj.bpm.engine.client.XMLBPMProxy;
import com.torrovo.nxj.bpm.portal.Authentication;
import com.torrovo.nxj.bpm.portal.struts.plugin.BPMPlugin;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;

public class BPMProxyRegistry {
    private static BPMProxyRegistry theInstance = null;
    /**
     * Defaults to EJB until setProxyType runs; setProxyType ignores any value other than the two
     * codes.
     */
    private static int type = BPMPlugin.EJB_INTERFACE;
    private HashMap registry;

    private BPMProxyRegistry() {
        registry = new HashMap();
    }

    /**
     * Synchronized so that two requests with the same token cannot each create and store a proxy.
     */
    public synchronized BPMProxy getProxy(Authentication auth) {
        if (registry.containsKey(auth.getToken()))
            return ((BPMProxy) registry.get(auth.getToken()));

        BPMProxy p = createProxy();
        p.setAuthToken(auth.getToken());
        registry.put(auth.getToken(), p);
        return p;
    }

    public static void setProxyType(int ptype) {
        if (ptype == BPMPlugin.EJB_INTERFACE ||
            ptype == BPMPlugin.XML_INTERFACE)
            type = ptype;
    }

    public BPMProxy createProxy() {

        if (type == BPMPlugin.EJB_INTERFACE)
            return new EJBBPMProxy();

        if (type == BPMPlugin.XML_INTERFACE) {
            Properties p = BPMProperties.getProperties("Portal.properties");
            String urlString = p.getProperty("frontdesk.url");
            try {
                return new XMLBPMProxy(new URL(urlString));
            } catch (MalformedURLException err) {
                // A malformed URL surfaces as IllegalStateException carrying the parser's message.
                throw new IllegalStateException("frontdesk.url in Portal.properties: " + err.getMessage());
            }
        }

        return null;
    }

    public static synchronized BPMProxyRegistry getInstance() {
        if (theInstance == null)
            theInstance = new BPMProxyRegistry();

        return theInstance;
    }
}
