/*
 * Stores attachment files on disk and their metadata in an ATTACHMENT database table. init reads
 * Portal.properties and two JNDI environment entries to place a temp directory and a files
 * directory. It must run before the other methods, which read those fields. Adding or replacing
 * moves the uploaded file from temp into files under a generated name, then writes the metadata
 * row through a connection fetched per call from a lazily looked-up DataSource. Reads return
 * metadata only, and delete refuses any attachment that has a handle.
 */
package com.torrovo.nxj.bpm.attachments;

import com.torrovo.nxj.bpm.engine.BPMProperties;
import com.torrovo.nxj.bpm.util.UniqueId;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StrawmanAttachmentModule extends AttachmentModule {
	
	/**
	 * Loaded by init; it also supplies attachments.ds.name when getConnection first looks up the
	 * DataSource.
	 */
	protected Properties properties;
	protected File tempDir;
	protected File saveDir;
	/**
	 * Looked up once by makeConnection and reused for every later connection.
	 */
	private DataSource dataSource;
	
    private static Log log = LogFactory.getLog(StrawmanAttachmentModule.class);
  
	public StrawmanAttachmentModule() {	
	}

	public void init() throws AttachmentException {

		properties = BPMProperties.getProperties("Portal.properties");
		
        // An empty properties set is rejected in the same way as a missing one.
        if((properties == null ) || (properties.size() <= 0))
          throw new AttachmentException("Portal.properties was not found or malformatted.");
          
        //	Vars for attachments
        String unifyWork = null;
  		String controlCenterName = null;
  	
        //    Get the working directory
        try {
  		  // A failure to create the context falls to the outer catch, while each lookup failure
  		  // gets its own message.
  		  InitialContext context = new InitialContext();
  		  
		  try
			{
				unifyWork = (String)context.lookup("java:comp/env/UNIFY_WORK");
			} catch(NamingException e)
			{
				throw new AttachmentException("Unable to get the UNIFY_WORK environment property");
			}
		
			try
			{
				controlCenterName = (String)context.lookup("java:comp/env/CONTROL_CENTER_NAME");
			} catch(NamingException e)
			{
				throw new AttachmentException("Unable to get the CONTROL_CENTER_NAME environment property");
			}
		   	
			}catch (NamingException nEx)
			{
				throw new AttachmentException("Unable to access the EJB Environment properties");
			}
		
		
		
		// Locations for the tempDir and saveDir. 
        String fileDirname = 
  			unifyWork + 
  			File.separator + 
  			"controlCenters" + 
  			File.separator + 
  			controlCenterName + 
  			File.separator + 
  			"BPM" + 
  			File.separator + 
  			"attachments" + 
  			File.separator + 
  			"files";

		// Both directories sit side by side under UNIFY_WORK. For example, with UNIFY_WORK=/work,
		// name cc1 and '/' as separator they are /work/controlCenters/cc1/BPM/attachments/temp and
		// .../files.
		String tempDirname = 
	  		unifyWork + 
	  		File.separator + 
	  		"controlCenters" + 
	  		File.separator + 
	  		controlCenterName + 
	  		File.separator + 
	  		"BPM" + 
	  		File.separator + 
	  		"attachments" + 
	  		File.separator + 
	  		"temp";				
		
		//	Initialize the object values for tempDir and saveDir
		tempDir = new File(tempDirname);
		
		saveDir = new File(fileDirname);		
				
        // mkdirs also creates missing parent directories; a directory that already exists is
        // accepted as is.
        if (!tempDir.exists() && !tempDir.mkdirs()) 
        {
          throw new AttachmentException("Cannot create directory " + tempDir);
        }
    
        if (!saveDir.exists() && !saveDir.mkdirs()) 
        {
          throw new AttachmentException("Cannot create directory " + saveDir);
        }	
        
	}

	public AttachmentHandle addAttachment(Attachment attachment)
		throws AttachmentException {
		
		// The file is moved first so that the row records the generated name in saveDir, not the
		// uploaded name.
		moveAttachmentFile(attachment);

		// This fresh id becomes both the HANDLE column value and the returned handle; the
		// attachment's own handle field is not updated.
		String id = UniqueId.getId();
		
		Connection connection = getConnection();

		String sql = "INSERT INTO ATTACHMENT (HANDLE, TITLE, CONTENT_TYPE, FILENAME, FILESIZE) VALUES (?, ?, ?, ?, ?)";

		  
		try{
		  PreparedStatement ps= connection.prepareStatement(sql);
		  int n = 1;
		  ps.setString(n++, id);
		  ps.setString(n++, getFileTitle(attachment.getTitle(), attachment.getFilename()));
		  ps.setString(n++, attachment.getContentType());
		  ps.setString(n++, attachment.getFilename());
		  ps.setLong(n++, attachment.getSize());
	  
		  int rows = ps.executeUpdate();
		  // An insert that affects zero rows counts as a failure.
		  if(rows == 0)
		  	throw new AttachmentException("attachment metadata was not inserted into database");
	  
		}catch(SQLException e){
		   throw new AttachmentException("error saving attachment metadata", e);
		}finally{
		  // The connection is closed whether or not the insert succeeded, and a failure to close
		  // is ignored.
		  try{ connection.close(); }catch(SQLException e){}
		}    
		return new AttachmentHandle(id);
	}

/**
 * Moves the file named by the attachment's filename from tempDir into saveDir, then rewrites that
 * filename to the new name.
 */
protected void moveAttachmentFile(Attachment attachment)
		throws AttachmentException {
		String filename = attachment.getFilename();
    	try{
    	
    	  if(filename == null || filename.length() == 0)
    		throw 
    			new AttachmentException("attachment had no filename");
    		
    	  //move the file
    	  if(tempDir == null)
    	  	throw
    	  		new AttachmentException("attachment temporary directory not initialized");
    	  		
    	  if(saveDir == null)
    	  	throw
    	  		new AttachmentException("attachment files directory not initialized");

		  // createTempFile picks an unused name in saveDir and creates the file empty. For
		  // example, 'report.pdf' becomes a name that starts with 'file' and ends with '.pdf'.
		  File destFile =
		   		File.createTempFile("file", getFilenameExtension(filename), saveDir);
			
    	  String tempDirPath = tempDir.getCanonicalPath();
    	  File tempFile = 
    	  	new File(tempDirPath+File.separatorChar+filename);
    	  
    	  // Canonical paths resolve '..' and links, so a name such as '../x' that lands outside
    	  // tempDir is rejected. The trailing separator keeps a sibling directory that shares the
    	  // prefix from matching.
    	  if(!tempFile.getCanonicalPath().startsWith(tempDirPath+File.separatorChar))
    	  	throw
    	  		new AttachmentException("attachment filename is outside the temporary directory: "+filename);
    	
    	  // If renameTo returns false, the bytes are copied into the already created destFile, and
    	  // the temp file is deleted after both streams close.
    	  if(!tempFile.renameTo(destFile)){
    	
    		 try(BufferedInputStream in =
    		   new BufferedInputStream(new FileInputStream(tempFile));
    		 BufferedOutputStream out =
    		   new BufferedOutputStream(new FileOutputStream(destFile))){
    		   
    		 int bufSize = 8192;
    		 byte[] buffer = new byte[bufSize];
    		 int bytes = in.read(buffer, 0, bufSize);
    		 while(bytes != -1){
    			out.write(buffer, 0, bytes);
    			bytes = in.read(buffer, 0, bufSize);
    		 }
    		   
    		}
    		
    		tempFile.delete();
    	  }
    	
    	  // Only the bare name is kept; replaceAttachment later resolves it against saveDir.
    	  attachment.setFilename(destFile.getName());
    	   	
		}catch(IOException e){
		   throw
		   	 new AttachmentException("could not move file "+filename, e);
		}

	}
	
		//method extracts file name extension of attachment
  protected String getFilenameExtension(String filename){
  	// Returns the text from the last dot, dot included, or '.bin'. For example 'a.tar.gz' gives
  	// '.gz', while 'report', 'report.', null and empty all give '.bin'.
  	String defaultExt = ".bin";
  	
  	if(filename != null && filename.length() > 0){
  	int dotIndex = filename.lastIndexOf('.');
  	
  	if(dotIndex == -1)
  		return defaultExt;
    else
    	if((dotIndex+1) >= filename.length())
    		return defaultExt;
        else
        	return filename.substring(dotIndex); 
    }else
      return defaultExt;
  }

  /**
   * Keeps what follows the last '\' or '/' in the title, so 'C:\docs\report.pdf' gives
   * 'report.pdf'. A title with no separator is returned as is. A title that ends in a separator,
   * such as 'dir/', or a null or empty title gives 'default' plus the filename's extension, e.g.
   * 'default.pdf'.
   */
  protected String getFileTitle(String title, String filename){
  
    // the extension already starts with a dot
    String defaultTitle = 
    	"default"+getFilenameExtension(filename);
    
  	if(title != null && title.length() > 0)
  	{
  		int backslashIndex = title.lastIndexOf("\\");
  		int slashIndex = title.lastIndexOf('/');
  		
  		if(backslashIndex == -1 && slashIndex == -1)
  			return title;
  		else
  			if((backslashIndex+1) >= title.length() || (slashIndex+1) >= title.length())
  				return defaultTitle;
  			else
  				if(backslashIndex > slashIndex)
  					return title.substring(backslashIndex+1);
  				else
  					if(slashIndex != -1)
  						return title.substring(slashIndex+1);
  					else
  						return filename;
  	}
  	else	
  		return defaultTitle;
  
  }

/**
 * Returns null when no row matches the handle's string. The returned attachment reuses the
 * caller's handle object and leaves content unset.
 */
public Attachment getAttachment(AttachmentHandle handle)
		throws AttachmentException {
		//queries the database for the metadata, but not the file

		Connection connection = getConnection();		
			
		String sql = "SELECT * FROM ATTACHMENT WHERE HANDLE = ?";
		Attachment attachment = null;

		try{
		  PreparedStatement ps= connection.prepareStatement(sql);
		  	  
		  ps.setString(1, handle.getString());
		 
		  ResultSet result = ps.executeQuery();
		   	  
		  if(!result.next())
	  	    return null;
														
		  attachment = new Attachment();
  
		  attachment.setHandle(handle);
	  
		  // JDBC matches column labels case-insensitively, so these lower-case names read the
		  // upper-case columns.
		  attachment.setTitle(result.getString("title"));
  	  
		  attachment.setContentType(result.getString("content_type"));
	  
		  attachment.setFilename(result.getString("filename"));
	  
		  attachment.setSize(result.getLong("filesize"));

		   	
		}catch(SQLException e){
		  e.printStackTrace();
		  throw new AttachmentException("Could not get attachment metadata", e);
		}finally{
		  try{ connection.close(); }catch(SQLException e){}
		}
			
		return attachment;
		
		}

	public boolean replaceAttachment(Attachment attachment)
	throws AttachmentException {

	AttachmentHandle handle = attachment.getHandle();
	// A null handle, or a handle with no stored row, returns false before any file is moved.
	if(handle == null)
		return false;
	String id = handle.getString();

	//finds the pre-modified file, removed from the storage directory once the new one is stored
	
	Attachment oldAttach = getAttachment(handle);
	if(oldAttach == null)
		return false;
	String preFile = oldAttach.getFilename();
	
	File oldFile;
	try{
	  // The path is built from the stored row's filename. The old file is deleted only after the
	  // update succeeds, so a failed move or update leaves it in place.
	  oldFile = new File(saveDir.getCanonicalPath()+File.separatorChar+preFile); 
	}catch(IOException e){
	  throw new AttachmentException("Unable to remove old File "+preFile, e);
	}
	
	
	//moves the new file into the attachments
	moveAttachmentFile(attachment);
	
	//modifies the data in the attachment table
	Connection connection = getConnection();
	
	String sql = "UPDATE ATTACHMENT SET TITLE = ?, CONTENT_TYPE = ?, FILENAME = ?, FILESIZE = ? WHERE HANDLE = ?";
	
	try{
		PreparedStatement ps= connection.prepareStatement(sql);
		
		int n = 1;
		ps.setString(n++, getFileTitle(attachment.getTitle(), attachment.getFilename()));
		ps.setString(n++, attachment.getContentType());
		ps.setString(n++, attachment.getFilename());
		ps.setLong(n++, attachment.getSize());
		ps.setString(n++, id);
	
		int rows = ps.executeUpdate();
		
		if(rows == 0)
			throw new AttachmentException("attachment metadata was not updated into database");
			
		// The old file is removed only once the row points at the new file; the result of delete
		// is not checked.
		oldFile.delete();
		return true;	
		
	}catch(SQLException e){
	   throw new AttachmentException("error updating attachment metadata", e);
	}finally{
	   try{ connection.close(); }catch(SQLException e){}
	}

	}

	public boolean deleteAttachment(Attachment attachment)
		throws AttachmentException {
	  AttachmentHandle handle = attachment.getHandle();
	  if (handle == null)
		return false;
	
	  // False comes back only for a null handle; any attachment with a handle gets an exception.
	  throw new AttachmentException("'delete' operation not supported");
	}	
	
  /**
   * Looks up dbName through JNDI and caches the DataSource. Lookup errors are logged, then
   * reported as a single AttachmentException when dataSource is still null.
   */
  public void makeConnection(String dbName) throws AttachmentException {
    try {
      // get a naming context
      InitialContext ic = new InitialContext();
	  if (ic == null) {
	    throw new Exception("initial context is null");
	  }

      dataSource = (DataSource)ic.lookup(dbName);

    }catch(NamingException exc){
      log.error("naming exception: "+exc.getMessage());
    }
    catch(SQLException ex){
      log.error("sql exception: "+ex.getMessage());
    }
    catch (Exception except) {
      log.error("error in makeConnection "+except.getMessage());
    }
    if (dataSource == null)
      throw new AttachmentException("Could not look up the datasource "+dbName);
  }
  
  public java.sql.Connection getConnection() throws AttachmentException {
	    Connection connection = null;
	    
	    try
	    {
		  // Only the first call looks up the DataSource named by attachments.ds.name. Each call
		  // returns a new connection in auto-commit mode, which the caller must close.
		  if(dataSource == null){
		  //data source name from the portal properties
			String dbCon = properties.getProperty("attachments.ds.name"); 
			this.makeConnection(dbCon);
		  }	
		  connection = dataSource.getConnection();
		  connection.setAutoCommit(true);
		  return connection;
	     }
	     catch (Exception e) {
	       String msg = "Could not get database connection from datasource";
	       log.error(msg + " " + e);
	       throw new AttachmentException(msg, e);
	     }	
	  }	
}
