package com.torrovo.nxj.bpm.engine.requests;

import com.torrovo.nxj.bpm.engine.processMediation.ACE;

/**
 * Stand-in for the engine client library (not available): asks for the
 * running activities whose access list holds one of the entries.
 */
public class WorklistQuery
{
    public static final int SORT_ASCENDING = 1;
    public static final int SORT_DESCENDING = 2;

    private String authToken;
    private boolean expandUser;
    private int firstItem, maxItems;
    private String order;
    private int sortDirection = SORT_ASCENDING;
    private ACE[] aces = new ACE[0];

    public void setAuthToken(String token) { authToken = token; }
    public void setExpandUser(boolean b) { expandUser = b; }
    /** Titles and definition labels always come with the answer. */
    public void setIncludeDefLabels(boolean b) { }
    public void setIncludeTitles(boolean b) { }
    public void setFirstItem(int i) { firstItem = i; }
    public void setMaxItems(int i) { maxItems = i; }
    public void setOrder(String key) { order = key; }
    public void setSortDirection(int d) { sortDirection = d; }
    public void setACEs(ACE[] aces) { this.aces = aces; }

    public String getAuthToken() { return authToken; }
    public boolean getExpandUser() { return expandUser; }
    public int getFirstItem() { return firstItem; }
    public int getMaxItems() { return maxItems; }
    public String getOrder() { return order; }
    public int getSortDirection() { return sortDirection; }
    public ACE[] getACEs() { return aces; }
}
