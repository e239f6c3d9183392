package com.torrovo.nxj.bpm.engine;

import java.io.Serializable;

/**
 * Stand-in for the engine client library (not available): the symbolic
 * address of an engine object:
 * <ul>
 * <li>"operand://&lt;root process id&gt;/&lt;activity&gt;/.../&lt;operand label&gt;"</li>
 * <li>(PROCESS, null, "&lt;root label&gt;/&lt;activity&gt;/...") and (OPERAND, null, "&lt;root label&gt;/.../&lt;operand label&gt;")</li>
 * <li>(package, root definition label, version)</li>
 * <li>(process id, ".") for the process, (process id, "./&lt;status label&gt;") for one of its statuses</li>
 * </ul>
 */
public class LabelPath implements Serializable
{
    public static final int PROCESS = 3;
    public static final int OPERAND = 7;

    private final int type;
    private final String base;
    private final String path;
    private String appPackage;

    public LabelPath(String url) throws LabelPathFormatException
    {
        final String prefix = "operand://";
        if (url == null || !url.startsWith(prefix) || url.indexOf('/', prefix.length()) < 0)
        {
            throw new LabelPathFormatException("Not an operand label path: " + url);
        }
        int slash = url.indexOf('/', prefix.length());
        type = OPERAND;
        base = url.substring(prefix.length(), slash);
        path = url.substring(slash + 1);
    }

    public LabelPath(int type, String base, String path)
    {
        this.type = type;
        this.base = base;
        this.path = path;
    }

    public LabelPath(String appPackage, String definitionLabel, int version)
    {
        this(PROCESS, null, definitionLabel);
        this.appPackage = appPackage;
    }

    public LabelPath(BPMObjectId base, String relative)
    {
        this(relative.equals(".") ? PROCESS : 0, base.getId(), relative.equals(".") ? "" : relative.substring(2));
    }

    public String[] getLabelArray()
    {
        return path.length() == 0 ? new String[0] : path.split("/");
    }

    /** @return PROCESS, OPERAND, or 0 for a status of the base process */
    public int getType()
    {
        return type;
    }

    /** @return the id of the process the path starts from, or null to start from the root labels */
    public String getBase()
    {
        return base;
    }

    public String getAppPackage()
    {
        return appPackage;
    }

    public String toString()
    {
        return (base == null ? "" : base + "/") + path;
    }
}
