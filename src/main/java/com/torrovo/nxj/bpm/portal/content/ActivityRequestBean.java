/*
 * Holds the state an activity form page reads: action, view and date, plus the delegation, accept,
 * decline, completion and transfer fields. Every string starts as "" except isValidOperand, which
 * starts null. setAction also drives the two derived values read by getDisable and getNotesAction.
 */
package com.torrovo.nxj.bpm.portal.content;

/**
 * A bean holding the request state of an activity form.
 */
public class ActivityRequestBean
{

    //actions include "New","Edit"
    private String disable = "";
    /**
     * Read by getNotesAction; setting it can also change disable.
     */
    private String action = "";
    private String view = "";
    private String date = "";
    /**
     * This is the only field that starts null, so callers must check it before use.
     */
    private String isValidOperand = null;
    private String delegatee = "";
    private String delegator = "";
    private String delegateMessage = "";
    private String acceptMessage = "";
    private String declineMessage = "";
    private String completionLabel = "";
    private String transferMessage = "";
    private String transferor = "";
    private String transferee = "";

    public String getAction()
    {
        return action;
    }

    public void setAction(String action)
    {
        this.action = action;
        // A null action is stored and then throws NullPointerException here. Once "Edit" sets
        // disable to "disabled", a later call with another action does not clear it.
        if(action.equals("Edit"))
        {
            disable = "disabled";
        }
    }

    public String getNotesAction()
    {
        // Example: "New" or "Edit" gives "Update"; any other value, including a null stored by
        // setAction, gives "".
        if("New".equals(action) || "Edit".equals(action))
        {
            return "Update";
        }
        return "";
    }
    
    public String getIsValidOperand()
    {
        return isValidOperand;
    }

    public void setIsValidOperand(String isValidOperand)
    {
        this.isValidOperand = isValidOperand;
    }

    public String getView()
    {
        return view;
    }

    public void setView(String view)
    {
        this.view = view;
    }

    public String getDisable()
    {
        // Either "" or "disabled", changed only through setAction because there is no setter.
        return disable;
    }

    public String getDelegateMessage()
    {
        return delegateMessage;
    }

    public void setDelegateMessage(String delegateMessage)
    {
        this.delegateMessage = delegateMessage;
    }

    public String getDelegator()
    {
        return delegator;
    }

    public void setDelegator(String delegator)
    {
        this.delegator = delegator;
    }

    public String getDate()
    {
        return date;
    }

    public void setDate(String date)
    {
        this.date = date;
    }

    public String getAcceptMessage()
    {
        return acceptMessage;
    }

    public void setAcceptMessage(String acceptMessage)
    {
        this.acceptMessage = acceptMessage;
    }

    public String getDeclineMessage()
    {
        return declineMessage;
    }

    public void setDeclineMessage(String declineMessage)
    {
        this.declineMessage = declineMessage;
    }

    public String getDelegatee()
    {
        return delegatee;
    }

    public void setDelegatee(String delegatee)
    {
        this.delegatee = delegatee;
    }

    public String getCompletionLabel()
    {
        return completionLabel;
    }

    public void setCompletionLabel(String completionLabel)
    {
        this.completionLabel = completionLabel;
    }

    public String getTransferee()
    {
        return transferee;
    }

    public void setTransferee(String transferee)
    {
        this.transferee = transferee;
    }

    public String getTransferMessage()
    {
        return transferMessage;
    }

    public void setTransferMessage(String transferMessage)
    {
        this.transferMessage = transferMessage;
    }

    public String getTransferor()
    {
        return transferor;
    }

    public void setTransferor(String transferor)
    {
        this.transferor = transferor;
    }

}
