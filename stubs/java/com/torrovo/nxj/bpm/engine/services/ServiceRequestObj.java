package com.torrovo.nxj.bpm.engine.services;

import com.torrovo.nxj.bpm.engine.processMediation.LocalEngine;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the engine client library (not available): a request to a
 * service of the engine. The one service here is the user directory:
 * "directory_lookup_email" to "DirectoryService", with the parameter
 * "username", answers the user's "email".
 */
public class ServiceRequestObj
{
    private final String operation;
    private final Map parameters = new HashMap();

    public ServiceRequestObj(String operation, String kind)
    {
        this.operation = operation;
    }

    public void setParameter(String name, String value)
    {
        parameters.put(name, value);
    }

    public ServiceResponseObj send(String service)
    {
        Map values = new HashMap();
        if ("DirectoryService".equals(service) && "directory_lookup_email".equals(operation))
        {
            String email = LocalEngine.getInstance().getEmail((String)parameters.get("username"));
            if (email != null)
            {
                values.put("email", email);
            }
        }
        return new ServiceResponseObj(values);
    }
}
