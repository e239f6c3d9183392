package com.jrefinery.chart.axis;

import org.jfree.chart.axis.TickUnitSource;

/**
 * Adapter for the JFreeChart 0.9 API the portal was written for, handing on
 * to jfree:jfreechart 1.0.13.
 */
public class NumberAxis
{
    public static TickUnitSource createIntegerTickUnits()
    {
        return org.jfree.chart.axis.NumberAxis.createIntegerTickUnits();
    }
}
