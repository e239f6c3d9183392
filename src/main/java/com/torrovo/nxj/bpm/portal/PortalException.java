package com.torrovo.nxj.bpm.portal;

import javax.servlet.ServletException;

/**
 * An error of the portal, with a message for the user. Actions put it in the
 * request attribute "engine.error" for the error page, or throw it.
 */
public class PortalException extends ServletException
{
    public PortalException(String message)
    {
        super(message);
    }

    public PortalException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
