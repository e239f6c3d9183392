package com.torrovo.nxj.bpm.i18n;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Stand-in for the product's i18n library (not available): message bundles
 * registered under short names, looked up per locale. A key that cannot be
 * found is answered with the key itself.
 */
public class Localizer
{
    /** short name -> bundle base name */
    private static final Map resources = new HashMap();
    private static final Set locales = new HashSet();

    public static synchronized void addResource(String shortName, String baseName)
    {
        resources.put(shortName, baseName);
    }

    public static synchronized boolean containsResource(String baseName)
    {
        return resources.containsValue(baseName);
    }

    public static synchronized void addLocale(Locale locale)
    {
        locales.add(locale);
    }

    public static synchronized boolean containsLocale(Locale locale)
    {
        return locales.contains(locale);
    }

    public static String localize(Locale locale, String bundle, String key)
    {
        return localizeWithParams(locale, bundle, key, new Object[0]);
    }

    public static String localizeWithParams(Locale locale, String bundle, String key, Object p1)
    {
        return localizeWithParams(locale, bundle, key, new Object[] {p1});
    }

    public static String localizeWithParams(Locale locale, String bundle, String key, Object p1, Object p2)
    {
        return localizeWithParams(locale, bundle, key, new Object[] {p1, p2});
    }

    public static String localizeWithParams(Locale locale, String bundle, String key, Object[] params)
    {
        String baseName;
        synchronized (Localizer.class)
        {
            baseName = (String)resources.get(bundle);
        }
        if (baseName == null || key == null)
        {
            return key;
        }
        try
        {
            String text = ResourceBundle.getBundle(baseName, locale == null ? Locale.getDefault() : locale)
                .getString(key);
            return params.length == 0 ? text : new MessageFormat(text, locale).format(params);
        }
        catch (MissingResourceException e)
        {
            return key;
        }
    }
}
