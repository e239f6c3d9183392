package com.torrovo.util;

/**
 * Stand-in for the product's utility library (not available): copyright and
 * version lines of the installed product, here of the stand-in itself.
 */
public class VersionInfo
{
    public static String[] getCopyrights(int product)
    {
        return new String[] {"Torrovo NXJ BPM engine stand-in, for development and tests only"};
    }

    public static String getVersion(int product, String unifyHome)
    {
        return "NXJ BPM engine stand-in 1.0, installed in " + unifyHome;
    }
}
