package com.jrefinery.chart.axis;

import org.jfree.chart.axis.CategoryAxis;

/**
 * Adapter for the JFreeChart 0.9 API the portal was written for, handing on
 * to jfree:jfreechart 1.0.13.
 */
public class HorizontalCategoryAxis
{
    private final CategoryAxis axis;

    public HorizontalCategoryAxis(CategoryAxis axis)
    {
        this.axis = axis;
    }

    /** 1.0.13 cannot skip labels; it fits them by writing them on two lines. */
    public void setSkipCategoryLabelsToFit(boolean flag)
    {
        axis.setMaximumCategoryLabelLines(flag ? 2 : 1);
    }
}
