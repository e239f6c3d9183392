package com.jrefinery.chart;

/**
 * Adapter for the JFreeChart 0.9 API the portal was written for, handing on
 * to jfree:jfreechart 1.0.13.
 */
public class ChartRenderingInfo extends org.jfree.chart.ChartRenderingInfo
{
}
