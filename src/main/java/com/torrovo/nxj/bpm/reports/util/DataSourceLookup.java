/*
 * Resolves the reports database and the BPM engine client from configuration files. openConnection
 * reads the audit data source name from Portal.properties, resolves it through makeConnection's
 * JNDI lookup and returns an auto-commit connection, which callers release with closeConnection.
 * getQueryClass uses such a connection only long enough to read the database product name and pick
 * a report query class name. getBPMProxy reads Portal.properties and returns either an EJB proxy
 * or, through initWithXML, an XML proxy bound to the configured server URL. Lookup failures are
 * logged and turned into null or a default, except proxy setup, which throws PortalException.
 */
package com.torrovo.nxj.bpm.reports.util;

import com.torrovo.nxj.bpm.engine.BPMProperties;
import com.torrovo.nxj.bpm.engine.client.BPMProxy;
import com.torrovo.nxj.bpm.engine.client.EJBBPMProxy;
import com.torrovo.nxj.bpm.engine.client.XMLBPMProxy;
import com.torrovo.nxj.bpm.portal.PortalException;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataSourceLookup {
    private static Log log = LogFactory.getLog(DataSourceLookup.class);

    /** Closes the given database connection. */
    public static void closeConnection(Connection connection)
    {
        // A null connection is ignored, so callers can pass whatever openConnection returned;
        // close failures are printed to standard output and never thrown.
        if (connection == null)
            return;
        try {
            connection.close();
        } catch (Exception e) {
            String msg = "Could not close database connection";
            System.out.println(msg + e);
        }
    }

    /** Looks up the named data source through JNDI; returns null on failure. */
    public static DataSource makeConnection(String dbName){
        try{

        // The JNDI environment comes from jndi.properties, not from the caller, so dbName must be
        // a name that is valid in that context.
        Properties p = BPMProperties.getProperties("jndi.properties");
        InitialContext ic = new InitialContext(p);
        if (ic == null)
          throw new Exception("initial context is null");
        // Every exception on the way is logged and mapped to null, so callers must check the
        // result rather than catch anything.
        DataSource ds = (DataSource)ic.lookup(dbName);
        ic.close();
        return ds;

        } catch (NamingException exc) {
                log.error("naming exception: " + exc.getMessage());
            return null;
        } catch (SQLException ex) {
                log.error("sql exception: " + ex.getMessage());
            return null;
        } catch (Exception except) {
                log.error("error in makeConnection " + except.getMessage());
            return null;
        }
    }

    public static Connection openConnection(){

        Connection connection;
        Properties p = BPMProperties.getProperties("Portal.properties");
        // audit.ds.name names the JNDI entry for the reports data source.
        String dsName = p.getProperty("audit.ds.name") ;

        DataSource dataSource = DataSourceLookup.makeConnection(dsName);
        // makeConnection has already logged the cause; this adds the data source name and returns
        // null.
        if (dataSource == null) {
            String msg = "Could not initialize DataSource " + dsName;
            log.error(msg);
            return null;
        }
        try {
            connection = dataSource.getConnection();
            // Auto-commit is switched on so each statement commits by itself; the caller owns the
            // connection and should release it with closeConnection.
            connection.setAutoCommit(true);
        } catch (Exception e) {
            String msg = "Could not get database connection from datasource";
            log.error(msg + e);
            return null;
        }
        return connection;
    }
    /**
     * Instantiates a BPMProxy depending on whether EJB or
     * XML is configured in Portal.properties.
     * @throws PortalException If Portal.properties is missing or the BPMProxy instantiation fails.
     * @preconditions the Portal.properties file holds the Portal properties to use.
     * @return a BPMProxy, an instance of EJBBPMProxy or XMLBPMProxy.
     */
    public static BPMProxy getBPMProxy() throws PortalException
    {
        Properties p = BPMProperties.getProperties("Portal.properties");
        if (p == null || p.size() <= 0)
            throw new PortalException("Portal.properties was not found or malformatted.");
        // A missing proxy.type, or EJB in any letter case, selects the EJB proxy; any other value
        // selects the XML proxy.
        String proxyString = p.getProperty("proxy.type");
        if (proxyString != null && !proxyString.equalsIgnoreCase("EJB"))//XML
            return initWithXML();
        return new EJBBPMProxy();
    }
    
    public static String getQueryClass()
    {
        // Package prefix to which the vendor-specific simple class name is appended.
        String queryClass = "com.torrovo.nxj.bpm.reports.";

        Connection connection = null;
     try{

    		connection = openConnection();
    	    // If openConnection returned null, this call throws, and the catch below falls back to
    	    // StdReportQuery as for any other failure.
    	    DatabaseMetaData dbMetaData = connection.getMetaData();
    	    String vendorName = dbMetaData.getDatabaseProductName();
    	    // Matching is by prefix of the product name reported by the driver; vendors that match
    	    // none of these get StdReportQuery.
    	    if (vendorName.startsWith("Microsoft SQL Server")) {
    	    	queryClass = queryClass + "MSSQLReportQuery";
    	    } else if (vendorName.startsWith("Oracle")) {
    	    	queryClass = queryClass + "OracleReportQuery";
    	    } else if (vendorName.startsWith("DB2")) {
    	    	queryClass = queryClass + "DB2ReportQuery";
    	    } else if (vendorName.startsWith("SQLBase")) {
    	    	queryClass = queryClass + "SQLBaseReportQuery";
    		} else {
    	    	queryClass = queryClass + "StdReportQuery";
    	    }
    	}catch (Exception exc) {
    		log.warn("Using default ReportQuery: " + exc.getMessage());
    	    queryClass = queryClass + "StdReportQuery";
    	} finally {
    		// The connection is only needed for its metadata, so it is closed on both the success
    		// and the failure path.
    		closeConnection(connection);
    	}

     	if (log.isDebugEnabled()) {
    	    log.debug("ReportyQuery class: " + queryClass);
    	}

         return queryClass;
         
    }

    private static BPMProxy initWithXML() throws PortalException
    {
        Properties p = BPMProperties.getProperties("Portal.properties");
        if (p == null || p.size() <= 0)
            throw new PortalException("Portal.properties was not found or malformatted.");
        // frontdesk.url must be present and a valid URL; either failure becomes a PortalException
        // rather than a null proxy.
        String urlString = p.getProperty("frontdesk.url");
        if (urlString == null)
            throw new PortalException("Couldn't get BPM Server URL from Portal.properties configuration file");
        try
        {
             return new XMLBPMProxy(new URL(urlString));
        }
        catch (MalformedURLException err)
        {
            throw new PortalException("Malformed BPM Server URL: " + urlString);
        }
    }
}
