/*
 * Finds process definitions whose label or description match a user search string, and returns one
 * folder id and label pair per match. search opens a connection from the JNDI data source named in
 * Portal.properties. It picks a database adapter factory once, from the database product name, and
 * caches it in a static field. It then asks a fresh adapter to turn the search string into a SQL
 * condition. The adapter first parses the string into a flat list of fragments, AND/OR/~ operators
 * and parentheses. It then renders each fragment as a case-insensitive LIKE test or, on SQL Server
 * with an active full-text index, as a CONTAINS term.
 */
package com.torrovo.nxj.bpm.portal;

import com.torrovo.nxj.bpm.engine.BPMProperties;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/** The temporary Object used to hold search results
 */
public class SearchResult {
  /**
   * Holds the process group id from the first result column; process holds the matching label from
   * the second.
   */
  public int folder;
  public String process;
  /**
   * Chosen on the first search from that connection's product name, then reused by every later
   * search, even on new connections.
   */
  private static DatabaseAdapterFactory dbAdapterFactory;

  /** constructor that takes the values    
   *  @param folder folder
   *  @param process process
   */  
  public SearchResult( int folder, String process ) {
    this.folder = folder;
    this.process = process;
  }

  /** searches for processes that contain the specified searchString input
   *  @param searchString The string to search for.
   *  @return the List of SearchResults. This list can be empty, but never null.
   */  
  public static List search( String searchString ) {
    // Any failure below is printed to standard error, and the rows read so far are returned, so
    // callers get an empty or partial list rather than an exception.
    List results = new ArrayList();
    String query = "";
    Connection conn = null;
    Statement stmt = null;
    try {
      conn = getConnection();
      stmt = conn.createStatement();
      if (dbAdapterFactory == null) {
        dbAdapterFactory = createDatabaseAdapterFactory(conn);
      }
      DatabaseAdapter dbAdapter = dbAdapterFactory.createAdapter(conn);
      // A null result means the string produced no tokens; no extra condition is then added, and
      // every top-level definition filed in a folder matches.
      String searchPart = dbAdapter.searchStringToQueryFragment(searchString);
      if (searchPart == null)
        searchPart = "";
      else
        searchPart = " AND (" + searchPart + ")";
      // Joins each process definition to the folder-type groups that list its label; the adapter
      // supplies the boolean literal for isDefinition, e.g. 1.
      query = new StringBuffer()
        .append("SELECT pgi.PROCESS_GROUP, pgi.LABEL ")
        .append("FROM PROCESS_GROUP_ITEM pgi, PROCESS_GROUP pg, PROCESS pr ")
        .append("WHERE pr.LABEL = pgi.LABEL ")
        .append("AND pr.isDefinition=")
        .append(dbAdapter.getBooleanTrueLiteral())
        .append(" ")
        .append("AND pr.parent IS NULL ")
        .append("AND pg.ID = pgi.PROCESS_GROUP ")
        .append("AND pg.TYPE= 'FOLDER'")
        .append(searchPart)
        .toString();
      ResultSet rs = stmt.executeQuery( query );
      while (rs.next())
        results.add( new SearchResult( rs.getInt(1), rs.getString(2)));
    } catch (Exception e) {
      System.err.println("Error in Search");
      System.err.println("Query: " + query);
      e.printStackTrace();
    } finally {
      // The statement is closed before the connection, and a failure while closing is ignored so
      // the results are still returned.
      try {
        if (stmt != null)
          stmt.close();
        if (conn != null)
          conn.close();
      }
      catch (SQLException ignore) {}
    }
    return results;
  }

  /** Wraps each run of words between the operators "or", "and" and "~" in double quotes.
   *  Already quoted substrings are kept as they are.
   *  @param original the original string to sanitize.
   *  @return the String the sanitized string.
   */  
  protected static String sanitize( String original ) {
      // Handles the first complete pair of double quotes: the text before and after it is
      // sanitized recursively, and the quoted part is kept verbatim between spaces, e.g. x "y z" w
      // becomes "x" "y z" "w".
      int pos = original.indexOf( "\"" ); 
      if ( pos >= 0 ) {
         int end = original.indexOf( "\"", pos+1 );
         if ( end >= 0 ) {
            original = sanitize( original.substring( 0, pos ) ) + " " + original.substring( pos, end+1 ) + " "
                     + sanitize( original.substring( end + 1 ) );
            return original;
         }
      }

      // Blank input is returned unchanged, so recursing on an empty piece adds nothing but the
      // joining spaces.
      if ( original.trim().length() <= 0 )
         return original;

      // Splitting on whitespace can yield a leading empty word for input that starts with a space;
      // such words are skipped below.
      String[] words = original.split( "[\\s]+" );
      StringBuffer newString = new StringBuffer() ;
      String tmpString = "";
      int last = 0 ;
      for ( int ptr = 0; ptr < words.length; ptr++ ) {
         if ( words[ptr].length() == 0 )
            continue;
         // Only the exact lowercase words or and and, and ~, count as operators; each one closes
         // the pending run of words, e.g. a b or c gives "a b" or "c".
         if ( words[ptr].equals( "or" ) || words[ptr].equals("and") || words[ptr].equals("~") ) {
            if ( tmpString.trim().length() > 0 ) {
               newString.append( " \"" );
               newString.append( tmpString.trim() );
               newString.append( "\" ");
            }
            newString.append( words[ptr] );
            tmpString = "";
            last = ptr+1 ;
         }
         else {
          tmpString = tmpString + " " + words[ptr];
         }
      } 
      
      // Words after the last operator are quoted as well; an unmatched double quote never reaches
      // the first branch and stays inside its word.
      if ( tmpString.length() > 0 ) {
         newString.append( " \"" );
         newString.append( tmpString.trim() );
         newString.append( "\"" );
      }

      return newString.toString().trim(); 

  }

  /** returns a JDBC connection from datasource attachments name specified in Portal.properties file
   */    
  protected static Connection getConnection() throws Exception {
  
    Connection connection = null;
    // The caller owns the returned connection and must close it; every lookup or connect failure
    // is rethrown as a plain Exception carrying the original message.
    Properties props = BPMProperties.getProperties( "Portal.properties" );
    String dsName = props.getProperty("attachments.ds.name");
    // A missing or empty attachments.ds.name property fails at once, without touching JNDI.
    if (dsName != null && dsName.length() > 0) {
        InitialContext context;
        // create a new context
        try {
          context = new InitialContext();
        }
        catch (javax.naming.NamingException nEx) {
          throw new Exception("Unable to create a new initial context: " + nEx.getMessage());
        }

        DataSource ds;

        // get the data source
        try {
          ds = (DataSource) context.lookup(dsName);
        }
        catch (NamingException nEx) {
          throw new Exception("Unable to create a new data source: " + nEx.getMessage());
        }
        
        // get the connection
          try {
            connection = ds.getConnection();
            connection.setAutoCommit(true);
          }
          catch (SQLException sqlEx) {
            throw new Exception("Unable to create a connection to the data source: " + sqlEx.getMessage());
          }
      }
      else {
        throw new Exception("could not find attachments.ds.name property in Portal.properties file");
      }
    return connection;
  }
  
  private static final DatabaseAdapterFactory createDatabaseAdapterFactory(
      Connection conn) throws SQLException {
    // If the metadata cannot be read, the name stays null and the generic factory is used.
    String productType =  null;
    try {
      DatabaseMetaData dbMetaData = conn.getMetaData();
      productType = dbMetaData.getDatabaseProductName();
    }
    catch (Exception ignore) {
    }
    // Product names are compared exactly as the driver reports them.
    if ("Oracle".equals(productType)) {
      return new OracleDatabaseAdapterFactory();
    }
    else if ("Microsoft SQL Server".equals(productType)) {
      return new SqlServerDatabaseAdapterFactory();
    }
    else {
      // some databases may behave nicely enough to not require a specific
      // adapter or adapter factory
      return new DatabaseAdapterFactory();
    }
  }
  
  /**
   * The base factory hands out the generic adapter, which matches lowercased text with LIKE.
   */
  private static class DatabaseAdapterFactory {
    DatabaseAdapter createAdapter(Connection conn) throws Exception {
      return new DatabaseAdapter();
    }
  }
  
  private static class SqlServerDatabaseAdapterFactory extends DatabaseAdapterFactory {
    /**
     * Yields 1 when the Process table has an active full-text index; any other value, or no row,
     * selects LIKE matching.
     */
    private final String hasFullTextIndexQuery = "SELECT OBJECTPROPERTY (OBJECT_ID('dbo.Process'), 'TableHasActiveFulltextIndex')";
    
    /**
     * The check runs on each call, so each search follows the index state at that moment.
     */
    DatabaseAdapter createAdapter(Connection conn) throws Exception {
      boolean useFullTextIndex;
      Statement stmt = null;
      try {
        stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery(hasFullTextIndexQuery);
        useFullTextIndex = (rs.next() && rs.getInt(1) == 1);
      }
      finally {
        try {
          if (stmt != null)
            stmt.close();
        }
        catch (Exception ignore) {}
      }
      return new SqlServerDatabaseAdapter(useFullTextIndex);
    }
  }
  
  private static class OracleDatabaseAdapterFactory extends DatabaseAdapterFactory {
    DatabaseAdapter createAdapter(Connection conn) throws Exception {
      return new OracleDatabaseAdapter();
    }
  }
  
  /**
   * Turns free text into a SQL condition in two passes: parseSearchString builds a token list, and
   * appendExpressionFromParsedList renders it.
   */
  private static class DatabaseAdapter {
    protected static final String LPAREN = "(";
    protected static final String RPAREN = ")";
    protected static final String TILDE = "~";
  
    private static final int TOKEN_OPERATOR = 1;
    private static final int TOKEN_LPAREN = 2;
    private static final int TOKEN_RPAREN = 3;
    private static final int TOKEN_FRAGMENT = 4;
  
    private static final String OPERATOR_AND = "AND";
    private static final String OPERATOR_OR = "OR";
    
    /**
     * Operator words are matched ignoring case and stored in this uppercase form.
     */
    private final static String[] operators = {
      OPERATOR_AND, OPERATOR_OR
    };
    
    /**
     * Characters that end a fragment; any other character is part of the fragment text, including
     * ~ under the default set, where a~b is a single fragment.
     */
    private final char[] fragmentDelimiters; 
    static final char[] defaultFragmentDelimiters = " \"()".toCharArray();
    
    DatabaseAdapter() {
      this( defaultFragmentDelimiters ); 
    }
    
    protected DatabaseAdapter(char[] delimiters) {
      fragmentDelimiters = delimiters;
    }
    
    String getBooleanTrueLiteral() {
      return "1";
    }
  
    /**
     * Returns null when no usable tokens are found, e.g. for blank text, a lone operator or an
     * empty pair of parentheses; the buffer is presized at 64 chars per token.
     */
    String searchStringToQueryFragment(String searchString) {
      List list = parseSearchString( searchString );
      if (list.size() == 0)
        return null;
      StringBuffer sbuf = new StringBuffer( (list.size()*64) );
      appendExpressionFromParsedList(list, sbuf);
      return sbuf.toString();
    }
    
    /**
     * Matches the fragment anywhere in the label or description, ignoring case; for example O'Neil
     * becomes o''neil inside the LIKE pattern.
     */
    protected void appendFragment(StringBuffer sbuf, String fragment) {
      // single quotes are doubled so the fragment stays inside the SQL literal
      fragment = fragment.toLowerCase().replace("'", "''");
      sbuf
      .append("(LOWER(pr.LABEL) LIKE '%")
      .append(fragment)
      .append("%' ")
      .append("OR LOWER(pr.DESCRIPTION) LIKE '%")
      .append(fragment)
      .append("%')");
    }
    
    /**
     * Returns the index of the first delimiter at or after offset, or -1 when the rest of the
     * string is one fragment.
     */
    private final int nextFragmentDelimiter(String searchString, int offset) {
      int len = searchString.length();
      while (offset < len) {
        final char c = searchString.charAt(offset);
        for (int idx=0; idx<fragmentDelimiters.length; ++idx) {
          if (c == fragmentDelimiters[idx])
            return(offset);
        }
        ++offset;
      }
      return(-1);
    }
  
    /**
     * Keeps operators between operands: adjacent fragments get an implicit AND, operators that
     * don't follow a fragment or ) are dropped, empty parentheses and dangling operators are
     * removed, and open parentheses are closed at the end; e.g. foo bar gives [foo, AND, bar] and
     * (a or gives [(, a, )].
     */
    protected List parseSearchString(String searchString){
      int pos, idx;
      String str;
      List list = new ArrayList();
      final int len = searchString.length();
      int start = 0;
      int openParens = 0;
      int lastToken = 0;
  
      parseMain: while ( start < len ) {
        // Skips runs of spaces; reaching the end here means only trailing blanks were left.
        while ( searchString.charAt( start ) == ' ' ) {
          if ( ++start == len ) {
            break parseMain;
          }
        } 
        pos = nextFragmentDelimiter( searchString, start );
        // When a delimiter sits right at start there is no fragment text, and only the delimiter
        // is handled.
        if ( pos < 0    // this is last fragment in input string
            || start < pos   // all of this value is part of fragment
            ) {
          str = pos < 0 ? searchString.substring( start ) : searchString.substring( start, pos );
          for ( idx = 0; idx < operators.length; ++idx )
            if ( str.equalsIgnoreCase( operators[idx] ) )
              break;
          // A bare and/or word becomes an operator only after a fragment or ); anywhere else it is
          // dropped, e.g. or x yields just [x].
          if ( idx < operators.length ) {
            if ( lastToken == TOKEN_FRAGMENT
                || lastToken == TOKEN_RPAREN ) {
              list.add( operators[idx] );
              lastToken = TOKEN_OPERATOR;
            }
          } else {
            // Two operands in a row get an implicit AND between them.
            if ( lastToken == TOKEN_FRAGMENT 
                || lastToken == TOKEN_RPAREN ) {
              list.add( OPERATOR_AND );
            }
            list.add( str );
            lastToken = TOKEN_FRAGMENT;
          }
          if ( pos < 0 ) {
            // this is last fragment in input string
            break;
          }
        }
        // pos now moves past the delimiter; it cannot be -1 here, because the last-fragment case
        // broke out above.
        switch ( searchString.charAt( pos++ ) ) {
          case '"':
            if ( lastToken == TOKEN_FRAGMENT 
                || lastToken == TOKEN_RPAREN ) {
              list.add( OPERATOR_AND ); 
            }
            // Text up to the next double quote becomes one fragment, spaces and operator words
            // included; with no closing quote, the rest of the input is taken and parsing stops.
            final int endQuote = searchString.indexOf( '"', pos );
            if ( endQuote < 0 ) {
              list.add( searchString.substring( pos ) );
              lastToken = TOKEN_FRAGMENT;
              break parseMain;
            } else {
              list.add( searchString.substring( pos, endQuote ) );
              lastToken = TOKEN_FRAGMENT;
            }
            pos = endQuote + 1;
            break;
          // Reached only with a delimiter set that contains ~; it is kept as an operator after a
          // fragment and ignored elsewhere.
          case '~':
            if ( lastToken == TOKEN_FRAGMENT ) {
              list.add( TILDE );
              lastToken = TOKEN_OPERATOR;
            }
            break;
          case '(':
            if ( lastToken == TOKEN_FRAGMENT 
                || lastToken == TOKEN_RPAREN ) {
              list.add( OPERATOR_AND );
            }
            ++openParens;
            list.add( LPAREN );
            lastToken = TOKEN_LPAREN;
            break;
          case ')':
            if ( openParens == 0 )
              break; // ignore unbalanced right parens;
            --openParens;
            // A ( directly before ) is removed instead of emitting (); the last token is then
            // recomputed from what ends the list, which can only be nothing, another ( or an
            // operator, e.g. (a) () leaves [(, a, ), AND].
            if ( lastToken == TOKEN_LPAREN ) {
              // drop the empty parenthesis pair
              list.remove( list.size() - 1 );
              lastToken = list.isEmpty()
                          ? 0
                          : LPAREN == list.get( list.size() - 1 )
                          ? TOKEN_LPAREN
                          : TOKEN_OPERATOR;  
            } else {
              // An operator directly before ) has no right operand and is dropped, e.g. (a or)
              // gives [(, a, )].
              if ( lastToken == TOKEN_OPERATOR ) {
                list.remove( list.size() - 1 );
              }
              list.add( RPAREN );
              lastToken = TOKEN_RPAREN;
            }
            break;
          // Spaces only separate fragments; the implicit AND is added when the next fragment
          // arrives.
          case ' ':
            break;
          default:
            // Only delimiter characters reach this switch, so this case is hit only by a delimiter
            // that has no case above.
            throw new IllegalStateException();
        }

        start = pos;    
      }
      // close the parentheses left open
      while ( openParens-- > 0 ) {
        // Each group left open is closed the same way as an explicit ), so a trailing empty (
        // disappears.
        if ( lastToken == TOKEN_LPAREN ) {
          list.remove( list.size() - 1 );
          lastToken = list.isEmpty()
                          ? 0
                          : LPAREN == list.get( list.size() - 1 )
                          ? TOKEN_LPAREN
                          : TOKEN_OPERATOR;  
        } else {
          if ( lastToken == TOKEN_OPERATOR ) {
            list.remove( list.size() - 1 );
          }
          list.add( RPAREN );
          lastToken = TOKEN_RPAREN;
        }
      }
      // A trailing operator has no right operand, e.g. a and becomes [a], which is why the AND in
      // the (a) () example is removed here.
      if ( lastToken == TOKEN_OPERATOR ) {
        list.remove( list.size() - 1 );
      }
      return list;
    }
    
    /**
     * Expects a non-empty list as parseSearchString builds it: each run of ( is followed by a
     * fragment, then any ), then an operator or the end, since an empty list would make the first
     * next() throw. Parentheses are recognised by identity with the LPAREN and RPAREN constants,
     * not by text.
     */
    protected void appendExpressionFromParsedList(List list, StringBuffer sbuf) {
      Iterator iter = list.iterator();
      Object obj;
      for ( ;; ) {
        obj = iter.next();
        while ( obj == LPAREN ) {
          sbuf.append( LPAREN );
          obj = iter.next();
        }
        appendFragment( sbuf, (String)obj ); 
        obj = iter.hasNext() ? iter.next() : null;
        while ( obj == RPAREN ) {
          sbuf.append( RPAREN );
          obj = iter.hasNext() ? iter.next() : null;
        }
        if ( obj == null ) {
          break;
        }
        // Operators are written between spaces, e.g. foo AND bar renders as the two fragment tests
        // joined by AND.
        sbuf.append(' ').append(obj).append(' ');
      }
    }
  }

  /**
   * A SQL Server adapter that emits full-text CONTAINS terms when the index check succeeded, and
   * falls back to the inherited LIKE matching otherwise.
   */
  private static class SqlServerDatabaseAdapter extends DatabaseAdapter {
    private final boolean useFullTextIndex;
    /**
     * Adds ~ to the default delimiters, so that the parser reads it as a separate operator token.
     */
    private static final char[] fullTextFragmentDelimiters = " \"()~".toCharArray();
    
    SqlServerDatabaseAdapter(boolean useFullTextIndex) {
      super( useFullTextIndex ? defaultFragmentDelimiters : fullTextFragmentDelimiters );
      this.useFullTextIndex = useFullTextIndex;
    }
    
    /**
     * Builds one full-text expression and applies it to both columns, e.g. foo bar becomes
     * CONTAINS (pr.LABEL, '"foo" AND "bar"') OR CONTAINS (pr.DESCRIPTION, '"foo" AND "bar"');
     * search wraps this in parentheses, so the OR stays grouped.
     */
    String searchStringToQueryFragment(String searchString) {
      if (!useFullTextIndex) {
        return super.searchStringToQueryFragment(searchString);
      }
      List list = parseSearchString( searchString );
      if (list.size() == 0)
        return null;
      StringBuffer sbuf = new StringBuffer( (list.size()*32) );
      appendExpressionFromParsedList(list, sbuf);
      String expr = sbuf.toString();
      return new StringBuffer()
        .append("CONTAINS (pr.LABEL, '")
        .append(expr)
        .append("') OR CONTAINS (pr.DESCRIPTION, '")
        .append(expr)
        .append("')")
        .toString();
    }
    
    protected void appendFragment(StringBuffer sbuf, String fragment) {
      if (useFullTextIndex) {
        // Each fragment becomes a double-quoted phrase term; single quotes are doubled because the
        // whole expression sits inside a SQL string literal.
        sbuf.append('"').append(fragment.replace("'", "''")).append('"');
      }
      else {
        super.appendFragment(sbuf, fragment);
      }
    }
  }
  
  /**
   * Uses the generic delimiters and the LIKE matching unchanged.
   */
  private static class OracleDatabaseAdapter extends DatabaseAdapter {
    String searchStringToQueryFragment(String searchString) {
      return super.searchStringToQueryFragment(searchString);
    }
    
    protected void appendFragment(StringBuffer sbuf, String fragment) {
      // uses the default fragment matching
      super.appendFragment(sbuf, fragment);
    }
  }
}
