/*
 * Static helpers for attachment handling: they read Portal.properties to load and initialize the
 * configured AttachmentModule by class name and to get the upload size limit, and they build the
 * attachment directory from two JNDI environment entries. The JNDI context and both entries are
 * cached in static fields, filled on the first getAttachmentDir() call, and getAttachmentTempDir()
 * builds on that directory. Lookup and parse problems are printed to standard error and replaced
 * by fallbacks rather than thrown, except module loading, which throws PortalException.
 */
package com.torrovo.nxj.bpm.portal.util;

import com.torrovo.nxj.bpm.attachments.AttachmentException;
import com.torrovo.nxj.bpm.attachments.AttachmentModule;
import com.torrovo.nxj.bpm.engine.BPMProperties;
import com.torrovo.nxj.bpm.portal.PortalException;

import java.io.File;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class AttachmentUtils {

  /**
   * Set once by getAttachmentDir(); while it stays null, the JNDI lookups are tried again on the
   * next call.
   */
  private static InitialContext context;
  private static String unifyWork;
  private static String controlCenterName;

  /**
  * return the class for the Attachment Module configured
  * in Portal.properties.
  *
  * @return an initialized AttachmentModule
  * @throws PortalException if no module was configured or it failed to initialize
  */
  public static AttachmentModule getAttachmentModule()
                      throws PortalException {

    AttachmentModule module;
    String moduleName = getAttachmentModuleName();
  if (moduleName == null)
    throw new PortalException("Attachments module was not configured");

  // createObject throws on a bad class name, and a class that does not implement AttachmentModule
  // fails here with ClassCastException.
  module = (AttachmentModule) createObject(moduleName);
    try {
      module.init();
    }
    catch (AttachmentException e) {
      System.err.println("Attachment Module initialization failed: "+
                            e.getMessage());

      if (e.getRootCause() != null)
        e.getRootCause().printStackTrace();

      throw new PortalException (
        "Error getting attachment module: "+e.getMessage(), e);

    }

    return module;
  }

  /**
   * Loads the class by name and calls its public no-argument constructor; each failure becomes a
   * PortalException naming the class.
   */
  public static Object createObject(String classname)
              throws PortalException {
    Class objClass = null;
    Object obj = null;

    try {
      objClass = Class.forName(classname);
    }
    catch (ClassNotFoundException e) {
      throw new PortalException("class not found: "+
                                      classname);
    }

    try {
      obj = objClass.newInstance();
    }
    catch (IllegalAccessException e) {
      throw new PortalException(
        "object constructor not available: "+classname, e);
    }
    catch (InstantiationException e) {
      throw new PortalException(
        "object constructor failed: "+classname, e);
    }

    if (obj == null) {
      throw new PortalException(
        "object constructor returned null: "+classname);
    }

    return obj;

  }

  public static String getAttachmentModuleName() {
    String propertyName = "attachments.module";
    String classname = null;

    Properties p = BPMProperties.getProperties("Portal.properties");
        if (p == null || p.size() <= 0) {
      System.err.println("Portal.properties was not found" +
                            " or malformatted.");
    }

    // The null check is needed because the missing-file case above only logs and then falls
    // through.
    classname = p == null ? null : p.getProperty(propertyName);

    if (classname == null)
    System.err.println("Could not find "+propertyName+
        " in Portal.properties");

    return classname;
  }


  public static synchronized String  getAttachmentDir()
                    {
    String tempDirname;

	// Once context is set, later calls skip the lookups, so an entry whose lookup failed the first
	// time is never looked up again and the "." fallback stays in use.
	if (context == null)
	{
		try
		{
			context = new InitialContext();

			try
			{
				unifyWork = (String)context.lookup("java:comp/env/UNIFY_WORK");
			}
			catch (NamingException  namingException)
			{
				System.err.println("Unable to get the UNIFY_WORK environment property: " + namingException.getMessage());
			}

			try
			{
				controlCenterName = (String)context.lookup("java:comp/env/CONTROL_CENTER_NAME");
			}
			catch (NamingException namingException)
			{
				System.err.println("Unable to get the CONTROL_CENTER_NAME environment property: " + namingException.getMessage());
			}

		}
		catch (NamingException nEx)
		{
			System.err.println("Unable to access the EJB Environment properties: " + nEx.getMessage());
		}
	}

	if (unifyWork != null && controlCenterName != null)
	{
    	// With UNIFY_WORK "/w" and CONTROL_CENTER_NAME "cc" on Unix this gives
    	// "/w/controlCenters/cc/BPM/attachments/"; the trailing separator lets callers append a
    	// name directly.
    	tempDirname = unifyWork + File.separator +
            "controlCenters" + File.separator +
            controlCenterName + File.separator +
            "BPM" + File.separator +
            "attachments" + File.separator;
    }
    else
    	tempDirname = "." + File.separator;

    return tempDirname;
  }


  public static File  getAttachmentTempDir()
                    {
    String dirName = getAttachmentDir();
    // Appends "temp" to the attachment directory, e.g. ".../attachments/temp", or gives "./temp"
    // when the JNDI entries are missing; the directory is not created here.
    File tempDir = new File(dirName+"temp");
    return tempDir;
  }


  public static int getAttachmentSizeLimit() {
    String propertyName = "attachments.file.size.limit";
    String limitString = null;
    // Default of 10485760 (10 × 1024 × 1024), used when the property is missing or is not an
    // integer after trimming.
    int limit = 10485760;

    Properties p = BPMProperties.getProperties("Portal.properties");
        if (p == null || p.size() <= 0) {
      System.err.println("Portal.properties was not found" +
                            " or malformatted.");
    }

    limitString = p == null ? null : p.getProperty(propertyName);

    if (limitString == null) {
      System.err.println("Could not find "+propertyName+
        " in Portal.properties, using default value");
      return limit;
    }

    try {
      limit = Integer.parseInt(limitString.trim());
    }
    catch(NumberFormatException e) {
      System.err.println("Could not parse "+propertyName+
      " in Portal.properties, using default value");
    }
    return limit;
  }
}
