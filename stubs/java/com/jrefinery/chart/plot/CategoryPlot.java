package com.jrefinery.chart.plot;

import com.jrefinery.chart.axis.HorizontalCategoryAxis;
import com.jrefinery.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.renderer.category.CategoryItemRenderer;

/**
 * Adapter for the JFreeChart 0.9 API the portal was written for, handing on
 * to jfree:jfreechart 1.0.13.
 */
public class CategoryPlot
{
    private final org.jfree.chart.plot.CategoryPlot plot;

    public CategoryPlot(org.jfree.chart.plot.CategoryPlot plot)
    {
        this.plot = plot;
    }

    /** The values written on the bars. */
    public void setValueLabelsVisible(boolean flag)
    {
        CategoryItemRenderer renderer = plot.getRenderer();
        renderer.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
        renderer.setBaseItemLabelsVisible(flag);
    }

    public HorizontalCategoryAxis getDomainAxis()
    {
        return new HorizontalCategoryAxis(plot.getDomainAxis());
    }

    public ValueAxis getRangeAxis()
    {
        return new ValueAxis(plot.getRangeAxis());
    }
}
