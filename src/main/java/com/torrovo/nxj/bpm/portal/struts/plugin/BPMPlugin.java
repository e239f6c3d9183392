/*
 * Struts plug-in that runs at module start-up: init() installs the configured locale as the
 * portal-wide PortalLocale and sets the proxy type BPMProxyRegistry will build, as read from
 * Portal.properties. The language, country and variant setters let the plug-in configuration
 * override the JVM default locale before init() runs.
 */
package com.torrovo.nxj.bpm.portal.struts.plugin;

import com.torrovo.nxj.bpm.engine.BPMProperties;
import com.torrovo.nxj.bpm.portal.util.BPMProxyRegistry;
import com.torrovo.nxj.bpm.portal.util.PortalLocale;

import java.util.Locale;
import java.util.Properties;

import javax.servlet.ServletException;

import org.apache.struts.action.ActionServlet;
import org.apache.struts.action.PlugIn;
import org.apache.struts.config.ModuleConfig;

public class BPMPlugin implements PlugIn {

    /**
     * Codes passed to BPMProxyRegistry.setProxyType, which accepts only these two values.
     */
    public static final int XML_INTERFACE = 1;
    public static final int EJB_INTERFACE = 2;


    protected String language = Locale.getDefault().getLanguage();
    protected String country = Locale.getDefault().getCountry();
    protected String variant = Locale.getDefault().getVariant();

    public void setCountry(String c) {
        country = c;
    }


    public void setLanguage(String l) {
        language = l;
    }


    public void setVariant(String v) {
        variant = v;
    }

    public void destroy() {
    }


    public void init(ActionServlet servlet, ModuleConfig config)
        throws ServletException {

        PortalLocale.setLocale(new Locale(language, country, variant));

        BPMProxyRegistry.setProxyType(getServerInterface());

    }

    /**
     * An absent proxy.type, or the value EJB in any case, gives EJB_INTERFACE, and any other
     * value, e.g. "xml", gives XML_INTERFACE; a missing or empty Portal.properties throws, so
     * init() fails.
     */
    protected int getServerInterface() throws ServletException {
        Properties p = BPMProperties.getProperties("Portal.properties");
        if (p != null && p.size() > 0) {
            String proxyString = p.getProperty("proxy.type");

            if(proxyString == null || proxyString.equalsIgnoreCase("EJB"))
                return EJB_INTERFACE;

            return XML_INTERFACE;
        }

        throw new ServletException("Portal.properties was not found" +
            " or malformatted.");
    }

}
