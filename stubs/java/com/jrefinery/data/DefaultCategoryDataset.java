package com.jrefinery.data;

/**
 * Adapter for the JFreeChart 0.9 API the portal was written for, handing on
 * to jfree:jfreechart 1.0.13.
 */
public class DefaultCategoryDataset extends org.jfree.data.category.DefaultCategoryDataset
{
}
