/*
 * Reads the portal version and build strings from a PortalVersion.properties resource next to this
 * class when the object is constructed; if the resource is missing or unreadable, both getters
 * return UNKNOWN.
 */
package com.torrovo.nxj.bpm.portal;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PortalVersion {
  private Properties properties = new Properties( );

  public PortalVersion( ) {
    try {
      InputStream in = getClass( ).getResourceAsStream( "PortalVersion.properties" );
      if ( in != null )
        try {
          properties.load( in );
        } finally {
          in.close( );
        }
    } catch (IOException e ) {
      // ignored; version and build stay UNKNOWN
    }
  }

  /**
   * Returns the portal.version key as loaded by the constructor.
   */
  public String getVersion( ) {
    return properties.getProperty( "portal.version", "UNKNOWN" );
  }

  public String getBuild( ) {
    return properties.getProperty( "portal.build", "UNKNOWN" );
  }
}
