package com.jrefinery.chart;

import java.io.File;
import java.io.IOException;

/**
 * Adapter for the JFreeChart 0.9 API the portal was written for, handing on
 * to jfree:jfreechart 1.0.13.
 */
public class ChartUtilities
{
    public static void saveChartAsJPEG(File file, JFreeChart chart, int width, int height, ChartRenderingInfo info)
        throws IOException
    {
        org.jfree.chart.ChartUtilities.saveChartAsJPEG(file, chart.chart, width, height, info);
    }
}
