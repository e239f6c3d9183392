/*
 * Servlet that shows and saves a user's personal group: a list of process labels plus a display
 * count. These are stored as one PROCESS_GROUP row of TYPE 'PERSONAL' owned by the user, with its
 * labels in PROCESS_GROUP_ITEM. Each request needs a valid Authentication in the session, or the
 * user is forwarded to the login form. A request with a count parameter saves the submitted items,
 * and any other request loads the saved ones. In both cases the root process definitions from the
 * engine are sorted by label and passed, with the group and count, to GroupListEditor.jsp.
 */
package com.torrovo.nxj.bpm.portal;

import com.torrovo.nxj.bpm.engine.BPMObjects;
import com.torrovo.nxj.bpm.engine.BPMProperties;
import com.torrovo.nxj.bpm.engine.client.BPMProxy;
import com.torrovo.nxj.bpm.engine.client.EJBBPMProxy;
import com.torrovo.nxj.bpm.engine.client.QueryCriteria;
import com.torrovo.nxj.bpm.portal.content.ProcessContentBean;
import com.torrovo.nxj.bpm.portal.content.ProcessListBean;
import com.torrovo.nxj.bpm.portal.util.SortUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

public class EditPersonalGroupServlet extends HttpServlet {
    /**
     * Loaded once in init and read by getConnection for the data source name.
     */
    Properties props = null;
    /**
     * One engine proxy is shared by all requests; service sets the current user's token on it
     * before each query.
     */
    BPMProxy engine = null;
    /**
     * Defaults to 10, and updateGroup or loadGroup overwrites it on every request.
     */
    int displayCount = 10;

    public void init() {
        props = BPMProperties.getProperties("Portal.properties");
        engine = new EJBBPMProxy();
    }

    // one request at a time: the engine and displayCount fields hold the request's user
    public synchronized void service(HttpServletRequest request, HttpServletResponse response) 
            throws ServletException, IOException {
        try {
            HttpSession session = request.getSession();
            
            // Flag requests that come in through the NXJPortal path
            String servletPath = request.getServletPath();
            if (servletPath.startsWith("/NXJPortal")) {
            	request.setAttribute("NXJPortal", "NXJPortal");
            }
            
            Authentication auth = (Authentication)session.getAttribute("engine.authentication");
            if (auth == null || ! auth.isValid()) {
                ServletFacade.forward(request, response, Displays.LOGIN_FORM_JSP);
                return;
            }
            // The token must be set before getProcessDefinitions runs, because the query goes
            // through this shared proxy.
            engine.setAuthToken(auth.getToken());
            List groupList = null;
            
            // If we received a count of the #rows to display, 
            // we are coming from this form... 
            // so get new values and update the group list 
            String Scount = request.getParameter("count");
            // Only a submit of the editor form carries count, so its presence decides between
            // saving and loading.
            if (Scount != null ) {
            	groupList = updateGroup(request, auth);
            } else {
            	groupList = loadGroup(auth);
            }
            
            // Fetch the top level Processes to choose from 
            BPMObjects objects = getProcessDefinitions(); 
            ProcessListBean listBean = createProcessListBean(objects);
            SortUtils.sortByLabel(listBean);
            
            // the user's current group items
            request.setAttribute("groupListBean", groupList);
            // set the processes to choose from
            request.setAttribute("processListBean", listBean);
            
            // save the #rows the user wants to see
            request.setAttribute("displayCount", displayCount + "");
            request.setAttribute("formAction", "EditPersonalGroup");
            
            // show the form...
            ServletFacade.forward(request, response, "/GroupListEditor.jsp");
            return;
        } catch (Exception e) {
            System.err.println("Error running EditPersonalGroupServlet");
            e.printStackTrace();
            // Any failure, including a non-numeric count, reaches the caller as a ServletException
            // carrying the original message.
            throw new ServletException(e.getMessage());
        }
    }
	
	/**
	 * Same lookup as BPMFolder.getConnection, except that the properties are the ones loaded in
	 * init; the caller must close the connection.
	 */
	protected Connection getConnection() throws Exception {
	    Connection connection = null;
	    
	    String dsName = props.getProperty("attachments.ds.name");

	    if (dsName == null || dsName.length() <= 0)
	        throw new Exception("could not find attachments.ds.name property in Portal.properties file");

	    InitialContext context = null;
	    try {
	        context = new InitialContext();
	    } catch (NamingException nEx) {
	        throw new Exception("Unable to create a new initial context: "+nEx.getMessage());
	    }

	    DataSource ds = null;
	    try {
	        ds = (DataSource) context.lookup(dsName);
	    } catch (javax.naming.NamingException nEx) {
	        throw new Exception("Unable to create a new data source: "+nEx.getMessage());
	    }

	    try {
	        connection = ds.getConnection();
	        connection.setAutoCommit(true);
	    } catch (java.sql.SQLException sqlEx) {
	        throw new Exception("Unable to create a connection to the data source: "+sqlEx.getMessage());
	    }

	    return connection;
	}
	
	protected BPMObjects getProcessDefinitions() throws Exception {
		BPMObjects objects = null;
		QueryCriteria criteria = new QueryCriteria();
        criteria.setMustBeDefinition(true);
        criteria.setMustBeRoot(true);
        criteria.setMaxItems( 0 );
		objects = engine.query(criteria, null);
		return objects;
	}

    /**
     * Wraps each Process from the query result in a ProcessContentBean, taking owner and
     * modification date from its metadata keys "createdBy" and "dateModified". Objects of any
     * other type are skipped.
     */
    protected ProcessListBean createProcessListBean(BPMObjects objects) {
    	ProcessListBean listBean = new ProcessListBean();
    	
        // Put the matching instances into beans 
    	Iterator i = objects.getObjects().iterator();
        int ctr = 0;
        while (i.hasNext()) {
            Object obj = i.next();
            if (obj instanceof com.torrovo.nxj.bpm.engine.processMediation.Process) {
            	com.torrovo.nxj.bpm.engine.processMediation.Process p = 
                    (com.torrovo.nxj.bpm.engine.processMediation.Process)obj;
                ProcessContentBean bean = new ProcessContentBean(p);
                bean.setOwner(p.getMetadata("createdBy"));
                bean.setDateModified(p.getMetadata("dateModified"));
               
                listBean.addProcessBean(bean);
            } 
        }
        return listBean;
    } 
    
    
    /**
     * Saves the submitted count and items for the user and returns the saved labels in submitted
     * order. The personal row is updated first. If no row exists it is inserted, with the user
     * name as both LABEL and OWNER. If a row exists, its old items are deleted. The items are then
     * inserted with LIST_ORDER from 1 to n.
     */
    protected List updateGroup(HttpServletRequest request, Authentication auth) throws Exception {
	    Connection conn = getConnection();
	    try {
            ArrayList groupList = new ArrayList();
    
            // set display count 
            displayCount = Integer.parseInt( request.getParameter("count") );
        
            // preserve current count in case there are no group items assigned 
            PreparedStatement stmt = conn.prepareStatement( 
            		"UPDATE PROCESS_GROUP SET"
            		+ " DISPLAY_COUNT=?" 
            		+ " WHERE type='PERSONAL' AND owner=?" );
            stmt.setInt(1, displayCount);
            stmt.setString(2, auth.getUserName());
            int rowcount = stmt.executeUpdate();
            stmt.close();
            // No row was updated, so this user has no personal group yet.
            if (rowcount < 1) {
            	stmt = conn.prepareStatement( 
            			"INSERT INTO PROCESS_GROUP"
            			+ " (LABEL, TYPE, OWNER, DISPLAY_COUNT)"
            			+ " VALUES (?,'PERSONAL',?,?)" );
            	stmt.setString(1, auth.getUserName());
            	stmt.setString(2, auth.getUserName());
            	stmt.setInt(3, displayCount);
            } else {
            	stmt = conn.prepareStatement( "DELETE FROM PROCESS_GROUP_ITEM WHERE PROCESS_GROUP IN ("
            			+ "SELECT ID FROM PROCESS_GROUP"
            			+ " WHERE type='PERSONAL' AND owner=?)" );
            	stmt.setString(1, auth.getUserName());
            }
            stmt.executeUpdate();
            stmt.close();
        
            // populate group items 
            String[] groupItems = request.getParameterValues("groupItem");
            // Without any groupItem parameter the group is saved empty, but the count is still
            // stored.
            if (null != groupItems) {
            	stmt = conn.prepareStatement(
            			"SELECT ID from PROCESS_GROUP"
            			+ "  WHERE type='PERSONAL' AND owner=?" );
            	stmt.setString(1, auth.getUserName());
            	ResultSet rs =  stmt.executeQuery();
            	// A personal row exists at this point, because it was either updated or inserted
            	// above.
            	rs.next();
            	int pgid = rs.getInt(1);
            	rs.close();
            	stmt.close();
        	
            	stmt = conn.prepareStatement( "INSERT INTO PROCESS_GROUP_ITEM"
            			+ " (PROCESS_GROUP, LABEL, LIST_ORDER)"
            			+ " VALUES (?, ?, ?)" );
            	for (int idx = 0; idx < groupItems.length; idx++) 
            	{
            		// re-decode the parameter bytes as UTF-8
    		        try {
    		        	// If the conversion fails, the label is kept as it was received.
    		        	groupItems[idx] = new String(groupItems[idx].getBytes("8859_1"), "UTF8");
    		        } catch (Exception e) {
    		        }
            		groupList.add( groupItems[idx] );
            		stmt.setInt(1, pgid);
            		stmt.setString(2, groupItems[idx]);
            		stmt.setInt(3, idx + 1);
            		stmt.executeUpdate();
    		    }
            	stmt.close();
    	    }
	    
            return groupList;
	    } finally {
	        // The connection is closed even when a statement throws.
	        conn.close();
	    }
    }
    
    /**
     * Reads the user's saved labels in LIST_ORDER and sets displayCount from the personal row. The
     * LEFT JOIN still returns one row with a null label when the group has no items.
     */
    protected List loadGroup(Authentication auth) throws Exception {
	    Connection conn = getConnection();
	    try {
            PreparedStatement stmt = conn.prepareStatement( "SELECT gi.label, pg.display_count"
            		+ " from PROCESS_GROUP pg LEFT JOIN PROCESS_GROUP_ITEM gi ON pg.id = gi.process_group"
            		+ " WHERE pg.type='PERSONAL' AND pg.owner=?" 
            		+ " ORDER BY gi.list_order" );
            stmt.setString(1, auth.getUserName());
            ArrayList groupList = new ArrayList();
            // Reset for each request, so that a user with no personal row sees 10.
            displayCount = 10;
    
            ResultSet rs =  stmt.executeQuery();
            while (rs.next()) {
            	// a group without items still has its display count
            	if (rs.getString(1) != null)
            		groupList.add(rs.getString(1));
            	// Every row carries the same display_count, so the value from the last row read is
            	// the one kept.
            	displayCount = rs.getInt(2);
            }
	    
            stmt.close();
            return groupList;
	    } finally {
	        conn.close();
	    }
    }
}
