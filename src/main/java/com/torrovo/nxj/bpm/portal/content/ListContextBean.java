/*
 * Keeps the paging and sorting state of one list page and is Serializable. Most setters store
 * values as given, with three exceptions: setColumn ignores null and "null", setOrder ignores
 * anything but "asc" and "desc", and setActivityListSize can lower endIndex. getPrevStartIndex and
 * getNextEndIndex derive the neighbouring page bounds from startIndex, endIndex and rowsperpage.
 */
package com.torrovo.nxj.bpm.portal.content;

import java.io.Serializable;

/**
 * Contains the UI shared state for a list; e.g., rows per page,
 * sort order, the index of the top row and bottom row,
 * etc.  Only UI-related attributes.
 */
public class ListContextBean implements Serializable
{

    private String order = "asc";
    private String order2 = "";
    private String sort = "";
    private String column = "";
    private String ascImage = "";
    private String descImage = "";
    /**
     * Null until setOrder or getImageSource picks an image. If the asc and desc image paths are
     * not set first, "" is picked.
     */
    private String imageSource = null;
    private int activityListSize = 0;
    private int rowsperpage = 10;
    private int startIndex = 0;
    /**
     * Takes rowsperpage's starting value of 10; a later setRowsperpage does not move it.
     */
    private int endIndex = rowsperpage;


    public String getColumn()
    {
        return column;
    }

    /**
     * Ignores null and the string "null".
     */
    public void setColumn(String column)
    {

        if(column == null || "null".equals(column) )
        {
            return;
        }

        this.column = column;
    }

    public String getOrder()
    {
        return order;
    }

    /**
     * Accepts only "asc" or "desc" and selects the matching image.
     */
    public void setOrder(String order)
    {
        // A null order throws NullPointerException here, and any other string leaves both the
        // order and the image unchanged.
        if (order.equals("asc"))
        {
            // The image is copied at call time, so a later setAscImage does not update
            // imageSource.
            imageSource = ascImage;
            this.order = order;
        }
        else if (order.equals("desc"))
        {
            imageSource = descImage;
            this.order = order;
        }
    }

    public String getOrder2()
    {
        return order2;
    }

    public void setOrder2(String order2)
    {
        this.order2 = order2;
    }

    public String getSort()
    {
        return sort;
    }

    public void setSort(String sort)
    {
        this.sort = sort;
    }

    public String getImageSource()
    {
        if (imageSource == null)
        {
            // Falls back to the ascending image, matching the default order "asc"; once chosen,
            // the value stays until setOrder changes it.
            imageSource = ascImage;
        }
        return imageSource;
    }

    public void setAscImage(String ascImage)
    {
        this.ascImage = ascImage;
    }

    public void setDescImage(String descImage)
    {
        this.descImage = descImage;
    }

    public int getActivityListSize()
    {
        return activityListSize;
    }

    /**
     * Also clamps the end index to the list size.
     */
    public void setActivityListSize(int activityListSize)
    {
        this.activityListSize = activityListSize;
        // Can only lower endIndex: with endIndex 10, a size of 4 gives 4, while a size of 25
        // leaves it at 10.
        if(activityListSize<endIndex)
        {
            endIndex = activityListSize;
        }
    }

    public int getEndIndex()
    {
        return endIndex;
    }

    public void setEndIndex(int endIndex)
    {
        this.endIndex = endIndex;
    }

    public int getRowsperpage()
    {
        return rowsperpage;
    }

    public void setRowsperpage(int rowsperpage)
    {
        this.rowsperpage = rowsperpage;
    }

    public int getStartIndex()
    {
        return startIndex;
    }

    public void setStartIndex(int startIndex)
    {
        this.startIndex = startIndex;
    }

    public int getPrevStartIndex()
    {
        // Example: startIndex 5 with rowsperpage 10 gives -5, which is clamped to 0; startIndex 20
        // gives 10.
        int prev = (startIndex-rowsperpage);
        if(prev<0) return 0;
        return prev;
    }
    public int getNextEndIndex()
    {
        // Not limited by the list size: endIndex 10 with 10 rows per page gives 20, even for a
        // 12-item list.
        return (endIndex+rowsperpage);
    }
}
