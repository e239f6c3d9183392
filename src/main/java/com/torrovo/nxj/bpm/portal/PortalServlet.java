package com.torrovo.nxj.bpm.portal;

import com.torrovo.nxj.bpm.engine.client.BPMProxy;
import com.torrovo.nxj.bpm.engine.client.EJBBPMProxy;
import com.torrovo.nxj.bpm.i18n.Localizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/** The abstract superclass for the portal servlets.
 * <p>
 * On initialization it provides a BPMProxy instance for use in derived servlets, created through the
 * EJB interface by default, and loads the portal message resources.
 */
public abstract class PortalServlet extends HttpServlet {

  /**
   * Stays null when getServerInterface returns neither constant; initWithEJB is the only method
   * here that assigns it.
   */
  protected BPMProxy engineProxy;

  /** constants to use for dispatch in getServerInterface */
  protected static final int XML_INTERFACE = 1, EJB_INTERFACE = 2;

  /** called on initialization, prepares a BPMProxy for deriving servlets */
  public void init( ServletConfig config ) throws ServletException {
    super.init( config );
    // Subclasses pick the path by overriding getServerInterface. Any other value leaves
    // engineProxy unset and raises no error.
    switch ( getServerInterface() ) {
      case XML_INTERFACE:
        initWithXML( config );  // base class throws exception
        break;
      case EJB_INTERFACE:
        initWithEJB( config );
        break;
      default:
        break;
    }
    // This runs after proxy setup, so a ServletException from initWithXML means the message
    // resources are never loaded.
    loadMessageResources();
  }

  /** returns XML_INTERFACE or EJB_INTERFACE as the current preferred interface, default is EJB */
  protected int getServerInterface() throws ServletException {
    return EJB_INTERFACE;
  }

  /** initializes a BPMProxy instance using EJB interface */
  protected void initWithEJB( ServletConfig config ) throws ServletException {
    super.init( config );
    engineProxy = new EJBBPMProxy();
  }

  /** the XML interface is not available; always throws */
  protected void initWithXML( ServletConfig config ) throws ServletException {
    throw new ServletException( "Couldn't get BPM Server URL from Portal.properties configuration file" );
  }

  /** adds the portal message resources to the Localizer unless it already has them.
   */
  private void loadMessageResources() {
    // The check uses the full bundle name but registration uses the short name. Repeated servlet
    // inits therefore register each bundle only once.
    if ( !Localizer.containsResource( "com.torrovo.nxj.bpm.i18n.BPMPortalErrors" ) )
      Localizer.addResource( "BPMPortalErrors", "com.torrovo.nxj.bpm.i18n.BPMPortalErrors" );
    if ( !Localizer.containsResource( "com.torrovo.nxj.bpm.i18n.BPMPortalResources" ) )
      Localizer.addResource( "BPMPortalResources", "com.torrovo.nxj.bpm.i18n.BPMPortalResources" );
  }
}
