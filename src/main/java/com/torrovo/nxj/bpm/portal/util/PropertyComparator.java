package com.torrovo.nxj.bpm.portal.util;

import java.util.Comparator;

/**
 * Compares objects by a text that getProperty takes from them, ignoring case;
 * null comes first.
 */
public abstract class PropertyComparator implements Comparator {
    public abstract String getProperty(Object obj);

    public int compare(Object o1, Object o2) {
        String p1 = getProperty(o1);
        String p2 = getProperty(o2);
        // Two nulls compare equal, and a lone null gives -1 or 1, so it sorts before any text.
        if (p1 == null || p2 == null)
            return (p1 == null ? 0 : 1) - (p2 == null ? 0 : 1);
        return p1.compareToIgnoreCase(p2);
    }
}
