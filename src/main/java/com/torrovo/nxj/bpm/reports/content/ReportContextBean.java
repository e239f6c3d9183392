/*
 * Holds the settings chosen for one BPM report as plain strings, all null until set. The class is
 * Serializable, so each field must stay a serializable type for instances to be written out.
 */
package com.torrovo.nxj.bpm.reports.content;

import java.io.Serializable;

/**
 * Value object which holds the settings of a BPM report.
 */
public class ReportContextBean implements Serializable
{
  /**
   * Dates stay unparsed strings here; the query builders skip a date that is null or empty, and
   * ServletUtilities.getFormattedDate expects MM/dd/yyyy input and returns an empty string for
   * empty input.
   */
  private String dateFrom = null;
  private String dateTo = null;
  private String durationInterval = null;
  private String graphImagePath = null;
  private String page = null;
  private String refreshInterval = null;
  /**
   * Title, type, page and refresh interval are stored exactly as given, with no validation and no
   * defaults.
   */
  private String title = null;
  private String type = null;

  public ReportContextBean()
  {
  }

  public String getDateFrom()
  {
    return this.dateFrom;
  }

  public String getDateTo()
  {
    return this.dateTo;
  }

  public String getDurationInterval()
  {
    return this.durationInterval;
  }

  public String getGraphImagePath()
  {
    return graphImagePath;
  }

  public String getPage()
  {
    return page;
  }

  public String getRefreshInterval()
  {
    return refreshInterval;
  }

  public String getTitle()
  {
    return title;
  }

  public String getType()
  {
    return type;
  }

  public void setDateFrom(String dateFrom)
  {
    this.dateFrom = dateFrom;
  }

  public void setDateTo(String dateTo)
  {
    this.dateTo = dateTo;
  }
  public void setDurationInterval(String durationInterval)
  {
    this.durationInterval = durationInterval;
  }

  public void setGraphImagePath(String graphImagePath)
  {
    this.graphImagePath = graphImagePath;
  }

  public void setPage(String page)
  {
    this.page = page;
  }

  public void setRefreshInterval(String refreshInterval)
  {
    this.refreshInterval = refreshInterval;
  }

  public void setTitle(String title)
  {
    this.title = title;
  }

  public void setType(String type)
  {
    this.type = type;
  }

}
