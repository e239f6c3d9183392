/*
 * Holds the values of one process event row as strings, from identifiers and start and stop dates
 * through status, operand and access-control details. Values come in either through the
 * fourteen-argument constructor or one setter at a time, and the getters return them unchanged.
 * Dates and identifiers are kept as text, so any parsing or comparison is left to the caller.
 */
package com.torrovo.nxj.bpm.reports.content;

/**
 * Value object which holds the values of a BPM process event.
 */
public class ReportProcessBean
{
  private String idx;
  private String event;
  /**
   * Start and stop dates are stored as raw text in whatever format the caller supplies; nothing is
   * parsed here, so null or empty values are kept as given.
   */
  private String dateStarted;
  private String dateStopped;
  private String userName;
  private String processId;
  private String processLabel;
  /**
   * Status is held as an id and a label separately, and nothing here keeps the two consistent.
   */
  private String statusId;
  private String statusLabel;

  private String pk;
  private String operandId;
  private String operandLabel;
  private String operandValue;
  /**
   * The three ACL profile fields and policyLabel are not constructor parameters, so they stay null
   * unless their setters are called after construction.
   */
  private String aclProfileType;
  private String aclProfileName;
  private String aclProfileRole;
  private String policyLabel;
  private String definitionLabel;

  /**
   * All fourteen parameters are Strings, so passing them in the wrong order compiles without
   * error; definitionLabel comes before pk here although it is declared last among the fields, and
   * the body assigns each one by name.
   */
  public ReportProcessBean(String idx, String event,
                           String dateStarted, String dateStopped,
                           String userName, 
                           String processId, String processLabel, 
                           String statusId, String statusLabel,
                           String definitionLabel, String pk, String operandId,
                           String operandLabel, String operandValue)
  {
    this.idx = idx;
    this.event = event;
    this.dateStarted = dateStarted;
    this.dateStopped = dateStopped;
    this.userName = userName;
    this.processId = processId;
    this.processLabel = processLabel;
    this.definitionLabel = definitionLabel;
    this.statusId = statusId;
    this.statusLabel = statusLabel;
    this.pk = pk;
    this.operandId = operandId;
    this.operandLabel = operandLabel;
    this.operandValue = operandValue;
  }
  /**
   * Every field starts null, and callers fill in only what an event needs through the setters.
   */
  public ReportProcessBean()
  {
  }

  public void setIdx(String idx)
  {
    this.idx = idx;
  }
  public void setEvent(String event)
  {
    this.event = event;
  }
  public void setDateStarted(String dateStarted)
  {
    this.dateStarted = dateStarted;
  }
  public void setDateStopped(String dateStopped)
  {
    this.dateStopped = dateStopped;
  }
  public void setUserName(String userName)
  {
    this.userName = userName;
  }
  public void setProcessId(String processId)
  {
    this.processId = processId;
  }
  public void setProcessLabel(String processLabel)
  {
    this.processLabel = processLabel;
  }
  public void setStatusId(String statusId)
  {
    this.statusId = statusId;
  }
  public void setStatusLabel(String statusLabel)
  {
    this.statusLabel = statusLabel;
  }
  public void setPk(String pk)
  {
    this.pk = pk;
  }
  public void setOperandId(String operandId)
  {
    this.operandId = operandId;
  }
  public void setOperandLabel(String operandLabel)
  {
    this.operandLabel = operandLabel;
  }
  public void setOperandValue(String operandValue)
  {
    this.operandValue = operandValue;
  }
  public void setAclProfileType(String aclProfileType)
  {
    this.aclProfileType = aclProfileType;
  }
  public void setAclProfileName(String aclProfileName)
  {
    this.aclProfileName = aclProfileName;
  }
  public void setAclProfileRole(String aclProfileRole)
  {
    this.aclProfileRole = aclProfileRole;
  }
  public void setPolicyLabel(String policyLabel)
  {
    this.policyLabel = policyLabel;
  }
  public void setDefinitionLabel(String definitionLabel)
  {
    this.definitionLabel = definitionLabel;
  }
  /**
   * Getters return the stored reference directly, so a field that was never set reads as null.
   */
  public String getIdx()
  {
    return this.idx;
  }
  public String getEvent()
  {
    return this.event;
  }
  public String getDateStarted()
  {
    return this.dateStarted;
  }
  public String getDateStopped()
  {
    return this.dateStopped;
  }
  public String getUserName()
  {
    return this.userName;
  }
  public String getProcessId()
  {
    return this.processId;
  }
  public String getProcessLabel()
  {
    return this.processLabel;
  }
  public String getStatusId()
  {
    return this.statusId;
  }
  public String getStatusLabel()
  {
    return this.statusLabel;
  }
  public String getPk()
  {
    return this.pk;
  }
  public String getOperandId()
  {
    return this.operandId;
  }
  public String getOperandLabel()
  {
    return this.operandLabel;
  }
  public String getOperandValue()
  {
    return this.operandValue;
  }
  public String getAclProfileType()
  {
    return this.aclProfileType;
  }
  public String getAclProfileName()
  {
    return this.aclProfileName;
  }
  public String getAclProfileRole()
  {
    return this.aclProfileRole;
  }
  public String getPolicyLabel()
  {
    return this.policyLabel;
  }
  public String getDefinitionLabel()
  {
    return this.definitionLabel;
  }
}
