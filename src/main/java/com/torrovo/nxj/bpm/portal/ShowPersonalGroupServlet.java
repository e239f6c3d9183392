/*
 * Lists the processes in the logged-in user's personal process group and forwards them to a JSP.
 * For each request, service checks the session's authentication and hands its token to the shared
 * engine proxy. It then queries the group's labels in list order over a connection from
 * getConnection, loads each labelled process from the engine and wraps it in a content bean for
 * the page. init must run before service, because it loads the properties that getConnection reads
 * and creates the proxy that service uses.
 */
package com.torrovo.nxj.bpm.portal;

import com.torrovo.nxj.bpm.engine.BPMProperties;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.client.BPMProxy;
import com.torrovo.nxj.bpm.engine.client.EJBBPMProxy;
import com.torrovo.nxj.bpm.portal.content.ProcessContentBean;
import com.torrovo.nxj.bpm.portal.content.ProcessListBean;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

public class ShowPersonalGroupServlet extends HttpServlet
{
    /**
     * Loaded once in init; getConnection reads the data source name from it.
     */
    Properties props = null;
    /**
     * A single proxy is shared by every request, and service overwrites its auth token on each
     * call.
     */
    BPMProxy engine = null;
    
    public void init()
    {
        props = BPMProperties.getProperties("Portal.properties");
        engine = new EJBBPMProxy();
    }

    // one request at a time: the engine field gets each request's token
    public synchronized void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        try
        {
            // Check if the user is logged in and has a valid authentication
            HttpSession session = request.getSession();

            // A missing or invalid authentication goes to "/Login", which ServletFacade.forward
            // handles by storing the requested URL in the session under "login.redirect" and
            // redirecting instead of forwarding.
            Authentication auth = (Authentication)session.getAttribute("engine.authentication");
            if (auth == null || !auth.isValid())
            {
                ServletFacade.forward(request,response,"/Login");
                return;
            }

            // This must happen before engine.get below so that process lookups run with this
            // user's token.
            engine.setAuthToken(auth.getToken());

            conn = getConnection();

            // Joins each personal group owned by the user to its items. Column 1 is the item label
            // and column 2 is the group's display_count, which is repeated on every row.
            stmt = conn.prepareStatement("SELECT gi.label, pg.display_count from PROCESS_GROUP pg, PROCESS_GROUP_ITEM gi WHERE pg.id = gi.process_group AND pg.type='PERSONAL' AND pg.owner=? ORDER BY gi.list_order");
            stmt.setString(1, auth.getUserName());
            ResultSet rs = stmt.executeQuery();

            // Stays 10 when no row's process loads; otherwise it ends as the display_count of the
            // last row whose process loaded.
            int displayCount=10;

            // Create a ProcessListBean and add a ProcessContentBean to it for each process
            ProcessListBean listBean = new ProcessListBean();

            while (rs.next())
            {
                com.torrovo.nxj.bpm.engine.processMediation.Process proc = null;
                try
                {
                    // Labels are stored as "package/name"; the package part is optional
                    String appPackageName=null;

                    // Example: the label "sales/Order" gives package "sales" and name "Order",
                    // while "Order" alone leaves the package null. A null label skips the row.
                    String procDefName = rs.getString(1);
                    if(procDefName == null) continue;
                    int slashIndex = procDefName.indexOf('/');
                    if(slashIndex != -1)
                    {
                        appPackageName = procDefName.substring(0, slashIndex);
                        procDefName = procDefName.substring(slashIndex + 1);
                    }               
                    // Any exception from the lookup or the cast skips the row, so one bad label
                    // never fails the page.
                    proc = (com.torrovo.nxj.bpm.engine.processMediation.Process)engine.get(new LabelPath(appPackageName, procDefName, 1));
                }
                catch(Exception e)
                {
                    // Skip processes that cannot be loaded
                    continue;
                }

                ProcessContentBean bean = new ProcessContentBean(proc);
                // Owner and modification date come from the process metadata keys "createdBy" and
                // "dateModified".
                bean.setOwner(proc.getMetadata("createdBy"));
                bean.setDateModified(proc.getMetadata("dateModified"));               
                listBean.addProcessBean(bean);
                displayCount=rs.getInt(2);
            }
            rs.close();

            // The beans for the JSP
            request.setAttribute("processListBean", listBean);
            // The count is passed to the JSP as a string.
            request.setAttribute("displayCount", ""+displayCount); 

            // Set sortKey for the UI
            request.setAttribute("sortKey", "personalGroupList");

            // Forward the servlet to the process list page
            ServletFacade.forward(request,response,"/GroupList.jsp");
        }
        catch(Exception e)
        {
            // Every failure, including a failed forward, is logged and rethrown as a
            // ServletException that carries only the message.
            System.err.println("Error running ShowPersonalGroupServlet");
            e.printStackTrace();
            throw new ServletException(e.getMessage());
        }
        finally
        {
            // The statement and connection are closed on every path, including the early return to
            // login, where both are still null. Close errors are ignored.
            try
            {
                if (stmt != null) stmt.close();
                if (conn != null) conn.close();
            }
            catch (SQLException e)
            {
            }
        }
    }
    
    
    /**
     * Gets a connection from the data source named in Portal.properties.
     */
    protected Connection getConnection() throws Exception
    {
        // Looks up the DataSource named by "attachments.ds.name" through a new InitialContext and
        // returns an auto-commit connection that the caller must close. Each failing step is
        // rethrown as a plain Exception naming that step.
        Connection connection = null;

        // Create a JNDI context and get a JDBC datasource
        String dsName = props.getProperty("attachments.ds.name");
        if (dsName != null && dsName.length() > 0)
        {
            InitialContext context = null;
            try
            {
                context = new InitialContext();
            }
            catch (NamingException nEx)
            {
                throw new Exception("Unable to create a new initial context: " + nEx.getMessage());
            }

            DataSource ds = null;
            try
            {
                ds = (DataSource)context.lookup(dsName);
            }
            catch (NamingException nEx)
            {
                throw new Exception("Unable to create a new data source: " + nEx.getMessage());
            }

            try
            {
                connection = ds.getConnection();
                connection.setAutoCommit(true);
            }
            catch (SQLException sqlEx)
            {
                throw new Exception("Unable to create a connection to the data source: " + sqlEx.getMessage());
            }

        }
        else
        {
            throw new Exception("could not find attachments.ds.jndiName property in Portal.properties file");
        }
        return(connection);
    }
}
