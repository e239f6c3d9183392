package com.torrovo.nxj.bpm.engine.processMediation;

import com.torrovo.nxj.bpm.engine.BPMProperties;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * Stand-in for the workflow engine (not available): the engine's tables. The
 * audit tables (BPM_Event and one detail table per kind of event, joined on
 * idx) live in the data source named by audit.ds.name; the PROCESS table of the
 * root definitions, which the portal's search reads, in attachments.ds.name.
 * The tables are created on first use. A database that cannot be reached is
 * reported and otherwise ignored: the engine runs on without its audit.
 */
class EngineDatabase
{
    private static final String[] AUDIT_TABLES = {
        "CREATE TABLE IF NOT EXISTS BPM_Event (idx BIGINT NOT NULL PRIMARY KEY, event VARCHAR(64) NOT NULL,"
            + " event_date TIMESTAMP NOT NULL, username VARCHAR(255))",
        "CREATE TABLE IF NOT EXISTS BPM_ProcessStarted (idx BIGINT NOT NULL PRIMARY KEY, process_id VARCHAR(255) NOT NULL,"
            + " process_label VARCHAR(255))",
        "CREATE TABLE IF NOT EXISTS BPM_ProcessStopped (idx BIGINT NOT NULL PRIMARY KEY, process_id VARCHAR(255) NOT NULL,"
            + " process_label VARCHAR(255))",
        "CREATE TABLE IF NOT EXISTS BPM_StatusAdded (idx BIGINT NOT NULL PRIMARY KEY, process_id VARCHAR(255) NOT NULL,"
            + " process_label VARCHAR(255), status_label VARCHAR(255))",
        "CREATE TABLE IF NOT EXISTS BPM_StatusRemoved (idx BIGINT NOT NULL PRIMARY KEY, process_id VARCHAR(255) NOT NULL,"
            + " process_label VARCHAR(255), status_label VARCHAR(255))",
        "CREATE TABLE IF NOT EXISTS BPM_AclUpdated (idx BIGINT NOT NULL PRIMARY KEY, object_id VARCHAR(255) NOT NULL,"
            + " profile_type INTEGER NOT NULL, profile_name VARCHAR(255), engine_role VARCHAR(255))",
        "CREATE TABLE IF NOT EXISTS BPM_PolicyExecuted (idx BIGINT NOT NULL PRIMARY KEY, policy_id VARCHAR(255) NOT NULL,"
            + " policy_label VARCHAR(255))",
        "CREATE TABLE IF NOT EXISTS BPM_OperandUpdated (idx BIGINT NOT NULL PRIMARY KEY, operand_id VARCHAR(255) NOT NULL,"
            + " operand_label VARCHAR(255), index_value VARCHAR(4000))"};
    private static final String PROCESS_TABLE =
        "CREATE TABLE IF NOT EXISTS PROCESS (ID VARCHAR(255) NOT NULL PRIMARY KEY, LABEL VARCHAR(255) NOT NULL,"
            + " DESCRIPTION VARCHAR(4000), ISDEFINITION SMALLINT NOT NULL, PARENT VARCHAR(255))";

    private long lastIdx = -1;

    private Connection connect(String key, String[] tables) throws Exception
    {
        String name = BPMProperties.getProperties("Portal.properties").getProperty(key);
        Connection con = ((DataSource)new InitialContext().lookup(name)).getConnection();
        try (Statement st = con.createStatement())
        {
            for (int i = 0; i < tables.length; i++)
            {
                st.execute(tables[i]);
            }
        }
        return con;
    }

    /** Creates the audit tables, so that reports can be read before the engine has done anything. */
    void createAuditTables()
    {
        try (Connection con = connect("audit.ds.name", AUDIT_TABLES))
        {
        }
        catch (Exception e)
        {
            System.err.println("Engine stand-in: audit tables not created: " + e);
        }
    }

    /** Writes a BPM_Event row and its detail row into table with the columns and values. */
    void event(String user, String event, String table, String[] columns, Object[] values)
    {
        try (Connection con = connect("audit.ds.name", AUDIT_TABLES))
        {
            if (lastIdx < 0)
            {
                try (ResultSet rs = con.createStatement().executeQuery("SELECT MAX(idx) FROM BPM_Event"))
                {
                    rs.next();
                    lastIdx = rs.getLong(1);
                }
            }
            long idx = ++lastIdx;
            try (PreparedStatement ps = con.prepareStatement(
                "INSERT INTO BPM_Event (idx, event, event_date, username) VALUES (?,?,?,?)"))
            {
                ps.setLong(1, idx);
                ps.setString(2, event);
                ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                ps.setString(4, user);
                ps.executeUpdate();
            }
            StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (idx");
            for (int i = 0; i < columns.length; i++)
            {
                sql.append(", ").append(columns[i]);
            }
            sql.append(") VALUES (?").append(", ?".repeat(columns.length)).append(')');
            try (PreparedStatement ps = con.prepareStatement(sql.toString()))
            {
                ps.setLong(1, idx);
                for (int i = 0; i < values.length; i++)
                {
                    ps.setObject(i + 2, values[i]);
                }
                ps.executeUpdate();
            }
        }
        catch (Exception e)
        {
            System.err.println("Engine stand-in: audit of " + event + " not written: " + e);
        }
    }

    void addDefinition(Process root)
    {
        try (Connection con = connect("attachments.ds.name", new String[] {PROCESS_TABLE});
             PreparedStatement ps = con.prepareStatement(
                 "INSERT INTO PROCESS (ID, LABEL, DESCRIPTION, ISDEFINITION, PARENT) VALUES (?,?,?,1,NULL)"))
        {
            ps.setString(1, root.id);
            ps.setString(2, root.label);
            ps.setString(3, root.description);
            ps.executeUpdate();
        }
        catch (Exception e)
        {
            System.err.println("Engine stand-in: definition " + root.label + " not written: " + e);
        }
    }

    void removeDefinition(Process root)
    {
        try (Connection con = connect("attachments.ds.name", new String[] {PROCESS_TABLE});
             PreparedStatement ps = con.prepareStatement("DELETE FROM PROCESS WHERE ID = ?"))
        {
            ps.setString(1, root.id);
            ps.executeUpdate();
        }
        catch (Exception e)
        {
            System.err.println("Engine stand-in: definition " + root.label + " not removed: " + e);
        }
    }
}
