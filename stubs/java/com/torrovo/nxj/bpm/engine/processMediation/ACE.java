package com.torrovo.nxj.bpm.engine.processMediation;

import java.io.Serializable;

/**
 * Stand-in for the engine client library (not available): an access entry:
 * a user (3), title (4), group (5) or application role (6) in a role.
 */
public class ACE implements Serializable
{
    private final int type;
    private final String name;
    private final String role;

    public ACE(int type, String name, String role)
    {
        this.type = type;
        this.name = name;
        this.role = role;
    }

    public int getType() { return type; }
    public String getName() { return name; }
    public String getRole() { return role; }

    public boolean equals(Object o)
    {
        if (!(o instanceof ACE))
        {
            return false;
        }
        ACE a = (ACE)o;
        return type == a.type && String.valueOf(name).equals(String.valueOf(a.name))
            && String.valueOf(role).equals(String.valueOf(a.role));
    }

    public int hashCode()
    {
        return type + 31 * String.valueOf(name).hashCode() + 17 * String.valueOf(role).hashCode();
    }

    public String toString()
    {
        return role + ": " + name + " (" + type + ")";
    }
}
