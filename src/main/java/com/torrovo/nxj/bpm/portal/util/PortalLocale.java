/*
 * Holds the portal-wide Locale, first taken from PortalProperties when the class loads; setLocale
 * replaces it but ignores null.
 */
package com.torrovo.nxj.bpm.portal.util;

import java.util.Locale;

public class PortalLocale {
    private static Locale portalLocale;

	static {
		PortalProperties portalProp = new PortalProperties();
		portalLocale = portalProp.getLocale();
	}

    public static Locale getInstance() {
		return portalLocale;
    }

	public static void setLocale(Locale locale) {
		if (locale != null)
			portalLocale = locale;
	}
}
