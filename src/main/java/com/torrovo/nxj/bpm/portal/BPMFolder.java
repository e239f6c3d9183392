/*
 * Reads and writes process folders, which are rows of PROCESS_GROUP with TYPE 'FOLDER', and their
 * item labels in PROCESS_GROUP_ITEM, using connections from a JNDI data source named in
 * Portal.properties. Folder objects are shared through a static table keyed by the id as a string.
 * getRoot creates a 'Top' row when no folder lacks a parent, and getFolder reloads an entry once
 * it is older than cacheDuration. Each instance loads its children and contents lazily, and the
 * methods that change them clear those lists. getConnection turns on autocommit, so each statement
 * commits on its own.
 */
package com.torrovo.nxj.bpm.portal;

import com.torrovo.nxj.bpm.engine.BPMProperties;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/** manage process folders
 */
public class BPMFolder {
	/**
	 * Maps a folder id written as a decimal string, such as "42", to its BPMFolder, shared by
	 * every caller in the class loader.
	 */
	static Hashtable cache = new Hashtable();
	/**
	 * Cache key of the root folder, null until getRoot first succeeds.
	 */
	static String rootId = null;
	/**
	 * Age limit for cached folders in milliseconds: 5 * 60 * 1000 = 300000, or five minutes.
	 */
	public static final long cacheDuration = 5 * 60 * 1000;
	
	/**
	 * Creation time of this object, which getFolder compares with cacheDuration to decide whether
	 * the cached copy is stale.
	 */
	protected long timestamp = new Date().getTime(); 
	public long id = 0;
	public String name = null;
	/**
	 * Zero stands for no parent, which getParent turns into null.
	 */
	protected long parentId = 0;
	/**
	 * Null means not loaded yet; getChildren fills the list on first use.
	 */
	protected List children = null;
	protected List contents = null;

	public static BPMFolder getRoot() {
        BPMFolder root = null;
        // The cached root is returned without any age check, so it stays until its entry is
        // removed.
        if (rootId != null) root = (BPMFolder)cache.get(rootId);
        if (root != null) return root;
        
        Connection conn = null;
        try {
	        root = new BPMFolder();
	        conn = getConnection();
            Statement stmt = conn.createStatement();
        
            String selectRoot = "SELECT ID, LABEL FROM PROCESS_GROUP "
                + "WHERE PARENT IS NULL AND TYPE='FOLDER'";
        	ResultSet rs = stmt.executeQuery(selectRoot);
        	if (rs.next()) {
        		root.id = rs.getLong(1);
        		root.name = rs.getString(2);
        	} else {
        		stmt.executeUpdate( "INSERT INTO PROCESS_GROUP( "
        				+ "LABEL, TYPE, OWNER ) "
        				+ "VALUES ( 'Top', 'FOLDER', 'ANY' )" );
        		rs = stmt.executeQuery(selectRoot);
        		rs.next();
        		root.id = rs.getLong(1);
                root.name = rs.getString(2);
        	}
        	
            rs.close();
            stmt.close();
        } catch (Exception e) {
        	System.err.println("Error loading root folder");
        	e.printStackTrace();
        	// On failure nothing is cached, and rootId keeps its old value.
        	return null;
        } finally {
        	close(conn);
        }
        
        // The key is the id as text, for example 7 becomes "7", matching the keys used by
        // getFolder.
        rootId = root.id + "";
        cache.put( rootId, root );
        return root;
	}
	
	/**
	 * Adds a folder under container. It then drops the container's cache entry, so the next
	 * getFolder(container) builds a new object whose children are read again.
	 */
	public static void addFolder(long container, String newLabel) throws Exception {
		Connection conn = getConnection();
        PreparedStatement stmt = conn.prepareStatement( "INSERT INTO PROCESS_GROUP( "
    				+ "LABEL, PARENT, TYPE, OWNER ) "
    				+ "VALUES ( ?, ?, 'FOLDER', 'ANY' )" );
        stmt.setString(1, newLabel);
        stmt.setLong(2, container);
    	stmt.executeUpdate();
    	stmt.close();
        conn.close();
        cache.remove( container + "" );
	}
	
	/**
	 * Deletes the folder with id thisOne, then removes descendant folders until a pass deletes
	 * nothing.
	 */
	public void deleteFolder(long thisOne) throws Exception {
		Connection conn = getConnection();
        Statement stmt = conn.createStatement();
    	stmt.executeUpdate( "DELETE FROM PROCESS_GROUP "
    				+ "WHERE ID = " + thisOne );
    	// one level of subfolders at a time, until none is left without its parent
    	while (stmt.executeUpdate("DELETE FROM PROCESS_GROUP "
                + "WHERE TYPE='FOLDER' AND "
                + "PARENT NOT IN ( SELECT ID FROM PROCESS_GROUP )") > 0);
    	stmt.close();
        conn.close();
        // The deleted folder's cache entry goes, and this instance's children list is cleared, so
        // getChildren reads the database again.
        cache.remove( thisOne + "" );
		children = null;
	}
	
	public static BPMFolder getFolder(long lookupId) {
		Connection conn = null;
		try {
	        // A cached folder is served only while it is younger than cacheDuration; one cached at
	        // time t is reused until t + 300000 ms.
	        BPMFolder lookupFolder = (BPMFolder)cache.get(lookupId + "");
	        if (lookupFolder != null
	        		&& (lookupFolder.timestamp + cacheDuration) 
		        > new Date().getTime()) 
	        	return lookupFolder;
	        lookupFolder = new BPMFolder();
	        lookupFolder.id = lookupId;
	        conn = getConnection();
            Statement stmt = conn.createStatement();
        
        	ResultSet rs = stmt.executeQuery( "SELECT LABEL, PARENT FROM PROCESS_GROUP "
        			+ "WHERE ID =" + lookupId );
    		
    		// When no row has this id, reading the column throws; the catch below reports it and
    		// the method returns null.
    		rs.next();
        	lookupFolder.name = rs.getString(1);
        	// A NULL PARENT reads as 0 through getInt, which marks the folder as having no parent.
        	lookupFolder.parentId = rs.getInt(2);
            rs.close();
            stmt.close();
            
            // A fresh object replaces any stale entry, which also resets its timestamp.
            cache.put( lookupId + "", lookupFolder );
            return lookupFolder;
	    } catch (Exception e) {
	    	System.err.println("Error loading folder information for #" + lookupId );
	    	e.printStackTrace();
	    } finally {
	    	close(conn);
	    }
	    return null;
	}
	
	public void rename(String newLabel) {
		Connection conn = null;
		try {
	        conn = getConnection();
            PreparedStatement stmt = conn.prepareStatement( "UPDATE PROCESS_GROUP SET LABEL=? WHERE ID=?" );
            stmt.setString(1, newLabel);
            stmt.setLong(2, id);
        
        	int count = stmt.executeUpdate();
        	
            stmt.close();
            // The cached name changes only when the database row was actually updated.
            if (count > 0) name = newLabel;
	    } catch (Exception e) {
	    	System.err.println("Error renaming folder #" + id );
	    	e.printStackTrace();
	    } finally {
	    	close(conn);
	    }
	}
	
	/**
	 * Replaces all item labels of this folder. Rows are inserted from last to first, with
	 * LIST_ORDER set to the position counted from 1; for {"a","b","c"} the rows are c→3, b→2, a→1.
	 * An empty array leaves the folder with no items.
	 */
	public void setContent(String[] labelNames) {
		Connection conn = null;
		try {
	        conn = getConnection();
            Statement stmt = conn.createStatement();
        
        	stmt.executeUpdate( "DELETE FROM PROCESS_GROUP_ITEM WHERE PROCESS_GROUP=" + id );
        	PreparedStatement insert = conn.prepareStatement( "INSERT INTO PROCESS_GROUP_ITEM( PROCESS_GROUP, LABEL, LIST_ORDER) "
        				+ "VALUES (?, ?, ?)" );
        	int idx = labelNames.length;
        	while (idx > 0) {
        		insert.setLong(1, id);
        		insert.setString(2, labelNames[idx - 1]);
        		insert.setInt(3, idx);
        		insert.executeUpdate();
        		idx--;
        	}
        	insert.close();
        	
            stmt.close();
            // Clearing contents makes the next getContents read the new labels.
            contents = null;
	    } catch (Exception e) {
	    	System.err.println("Error populating folder #" + id );
	    	e.printStackTrace();
	    } finally {
	    	close(conn);
	    }
	}
	
	
	public BPMFolder getParent() {
		if (parentId == 0) return null;
		return getFolder(parentId);
	}
	
	/**
	 * Lists every PROCESS_GROUP row whose PARENT is this id, sorted by LABEL. Each entry comes
	 * through getFolder, so it is shared with the cache. The list is kept until deleteFolder
	 * clears it.
	 */
	public List getChildren() {
		if (children != null) return children;
		children = new ArrayList();
		Connection conn = null;
		try {
	        conn = getConnection();
            Statement stmt = conn.createStatement();
        
    		ResultSet rs = stmt.executeQuery( "SELECT ID FROM PROCESS_GROUP "
    				+ "WHERE PARENT =" + id 
    				+ " ORDER BY LABEL" );
    		
    		while (rs.next()) {
    			children.add(getFolder(rs.getLong(1)));
    		}
            rs.close();
            stmt.close();
	    } catch (Exception e) {
	    	System.err.println("Error loading children for #" + id + " " + name );
	    	e.printStackTrace();
	    	// nothing is kept, so that the next call loads them again
	    	children = null;
	    } finally {
	    	close(conn);
	    }
	    return children;
	}
	
	/**
	 * Returns the item labels of this folder, sorted by LABEL, loading them once and reusing the
	 * list until setContent clears it.
	 */
	public List getContents() {
		if (contents != null) return contents;
		
		contents = new ArrayList();
		Connection conn = null;
		try {
	        conn = getConnection();
            Statement stmt = conn.createStatement();
        
    		ResultSet rs = stmt.executeQuery( "SELECT LABEL FROM PROCESS_GROUP_ITEM "
    				+ "WHERE PROCESS_GROUP =" + id 
    				+ " ORDER BY LABEL" );
    		
    		while (rs.next()) {
    			contents.add(rs.getString(1));
    		}
            rs.close();
            stmt.close();
	    } catch (Exception e) {
	    	System.err.println("Error loading contents for #" + id + " " + name );
	    	e.printStackTrace();
	    	// nothing is kept, so that the next call loads them again
	    	contents = null;
	    } finally {
	    	close(conn);
	    }
	    return contents;
	}
	
	/** closes the connection, if there is one, also after an error */
	protected static void close(Connection conn) {
		try {
			if (conn != null) conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the DataSource named by attachments.ds.name in Portal.properties through JNDI and
	 * opens a connection. Each failure is rethrown as a plain Exception with a message, and the
	 * caller must close the connection.
	 */
	protected static Connection getConnection() throws Exception {
	    Connection connection = null;

	    Properties props = BPMProperties.getProperties( "Portal.properties" );
	    String dsName = props.getProperty("attachments.ds.name");

	    if (dsName == null || dsName.length() <= 0)
	        throw new Exception("could not find attachments.ds.jndiName property in Portal.properties file");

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
	        // With autocommit, each INSERT, UPDATE or DELETE is committed as soon as it runs.
	        connection.setAutoCommit(true);
	    } catch (java.sql.SQLException sqlEx) {
	        throw new Exception("Unable to create a connection to the data source: "+sqlEx.getMessage());
	    }

	    return connection;
	} 
	
	
}
