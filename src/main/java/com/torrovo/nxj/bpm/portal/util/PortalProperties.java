package com.torrovo.nxj.bpm.portal.util;

import com.torrovo.nxj.bpm.engine.BPMProperties;
import java.util.Locale;
import java.util.Properties;

/**
 * The portal settings of Portal.properties.
 */
public class PortalProperties
{
    private final Properties props = BPMProperties.getProperties("Portal.properties");

    /**
     * @return the locale of portal.locale (language_country_variant), or the JVM default
     */
    public Locale getLocale()
    {
        String name = props.getProperty("portal.locale", "").trim();
        if (name.length() == 0)
        {
            return Locale.getDefault();
        }
        String[] parts = (name + "__").split("_", 3);
        return new Locale(parts[0], parts[1], parts[2].replaceAll("_+$", ""));
    }

    /**
     * @return the time zone id of portal.timezone; empty means the JVM default
     */
    public String getTimeZone()
    {
        return props.getProperty("portal.timezone", "").trim();
    }

    /**
     * @return the host of the SMTP server for notification mail (email.hostname)
     */
    public String getEmailHostname()
    {
        return props.getProperty("email.hostname", "localhost").trim();
    }

    /**
     * @return the date that stands for a date not set, in the format of the portal's pages
     */
    public String getInitialDate()
    {
        return "01/01/1970 00:00:00";
    }

    /**
     * @return the directory for temporary files such as chart images
     */
    public String getAttachmentTempDir()
    {
        return AttachmentUtils.getAttachmentTempDir().getPath();
    }
}
