package com.jrefinery.chart;

/**
 * Adapter for the JFreeChart 0.9 API the portal was written for, handing on
 * to jfree:jfreechart 1.0.13.
 */
public class JFreeChart
{
    final org.jfree.chart.JFreeChart chart;

    JFreeChart(org.jfree.chart.JFreeChart chart)
    {
        this.chart = chart;
    }
}
