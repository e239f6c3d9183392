package com.torrovo.nxj.bpm.portal.util;

import java.util.Comparator;

/**
 * Compares objects by a number that getProperty takes from them; null comes first.
 */
public abstract class IntegerComparator implements Comparator {
    public abstract Integer getProperty(Object obj);

    public int compare(Object o1, Object o2) {
        Integer p1 = getProperty(o1);
        Integer p2 = getProperty(o2);
        // Two nulls compare equal, and a lone null gives -1 or 1, so it sorts before any number.
        if (p1 == null || p2 == null)
            return (p1 == null ? 0 : 1) - (p2 == null ? 0 : 1);
        return p1.compareTo(p2);
    }
}
