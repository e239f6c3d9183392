package com.jrefinery.chart.axis;

import org.jfree.chart.axis.TickUnitSource;

/**
 * Adapter for the JFreeChart 0.9 API the portal was written for, handing on
 * to jfree:jfreechart 1.0.13.
 */
public class ValueAxis
{
    private final org.jfree.chart.axis.ValueAxis axis;

    public ValueAxis(org.jfree.chart.axis.ValueAxis axis)
    {
        this.axis = axis;
    }

    public void setStandardTickUnits(TickUnitSource units)
    {
        axis.setStandardTickUnits(units);
    }

    public void setUpperMargin(double margin)
    {
        axis.setUpperMargin(margin);
    }
}
