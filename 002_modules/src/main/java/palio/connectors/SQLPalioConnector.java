/*
 * Every SQL call goes through execute, which uses the connection that transactionStart bound to
 * the calling thread, or else opens a connection for that single call and closes it afterwards.
 * The calls must come in order: transactionStart, then reads, writes, commit or rollback, and
 * finally transactionStop, which unbinds the connection and closes it. prepare binds the
 * parameters, and read copies LOB columns into Strings and byte arrays while the connection is
 * still open. Module schemas are created once and their versions are recorded in
 * P_MODULE_VERSIONS.
 */
package palio.connectors;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedList;
import java.util.Properties;

import palio.PalioException;
import palio.connectors.schema.ScriptFactory;
import palio.pelements.PRole;
import palio.pelements.PUser;

/**
 * The JDBC connector: <code>url</code>, <code>user</code>, <code>password</code> and the database
 * <code>type</code> number from its configuration; a <code>schema</code> script on the class path
 * is run when it is made.
 */
public class SQLPalioConnector extends Connector implements SQLConnectable {

  /**
   * There is one connection per thread, so concurrent threads never share a transaction. It is set
   * only between transactionStart and transactionStop.
   */
  private final ThreadLocal<Connection> transaction = new ThreadLocal<>();

  public SQLPalioConnector(Properties params) throws PalioException {
    super(params);
    // The script runs while the connector is being built, so a failing script makes construction
    // fail. Each statement runs on its own connection.
    if (params.getProperty("schema") != null) {
      runScript(params.getProperty("schema"));
    }
  }

  private interface Work<T> {
    T run(Connection connection) throws SQLException;
  }

  private Connection connect() throws SQLException {
    return DriverManager.getConnection(getUrl(), params.getProperty("user"), params.getProperty("password"));
  }

  /**
   * A bound connection is left open here because transactionStop closes it. An unbound one is
   * closed by try-with-resources after the single call.
   */
  private <T> T execute(Work<T> work) throws PalioException {
    try {
      Connection bound = transaction.get();
      if (bound != null) {
        return work.run(bound);
      }
      try (Connection connection = connect()) {
        return work.run(connection);
      }
    } catch (SQLException ex) {
      throw new PalioException(ex);
    }
  }

  private static PreparedStatement prepare(Connection connection, String sql, Object[] params)
      throws SQLException {
    PreparedStatement statement = connection.prepareStatement(sql);
    // When params is null no parameters are bound. JDBC indexes start at 1, hence i + 1.
    for (int i = 0; params != null && i < params.length; i++) {
      Object param = params[i];
      // java.sql.Date and Timestamp are subclasses of java.util.Date, so they also become a
      // Timestamp, which keeps the time of day.
      statement.setObject(i + 1, param instanceof Date ? new Timestamp(((Date) param).getTime()) : param);
    }
    return statement;
  }

  @Override
  public LinkedList<Object[]> read(String sql) throws PalioException {
    return read(sql, null);
  }

  @Override
  public LinkedList<Object[]> read(String sql, Object[] params) throws PalioException {
    return execute(connection -> {
      try (PreparedStatement statement = prepare(connection, sql, params);
          ResultSet result = statement.executeQuery()) {
        LinkedList<Object[]> rows = new LinkedList<>();
        int columns = result.getMetaData().getColumnCount();
        while (result.next()) {
          Object[] row = new Object[columns];
          for (int i = 0; i < columns; i++) {
            Object value = result.getObject(i + 1);
            if (value instanceof Clob) {
              // For example, a Clob of 10 characters is read as getSubString(1, 10), since LOB
              // positions start at 1.
              value = ((Clob) value).getSubString(1, (int) ((Clob) value).length());
            } else if (value instanceof Blob) {
              value = ((Blob) value).getBytes(1, (int) ((Blob) value).length());
            }
            row[i] = value;
          }
          rows.add(row);
        }
        return rows;
      }
    });
  }

  @Override
  public Object[] readLine(String sql, Object[] params) throws PalioException {
    LinkedList<Object[]> rows = read(sql, params);
    // Any rows after the first are read and then ignored.
    return rows.isEmpty() ? null : rows.getFirst();
  }

  /** Returns the first row for the key, or throws "No WHAT KEY" when there is none. */
  public Object[] readExisting(String sql, Object key, String what) throws PalioException {
    Object[] row = readLine(sql, new Object[] {key});
    if (row == null) {
      // For example, readExisting(sql, "admin", "role") with no matching row throws "No role
      // admin".
      throw new PalioException("No " + what + " " + key);
    }
    return row;
  }

  @Override
  public void write(String sql, Object[] params) throws PalioException {
    execute(connection -> {
      try (PreparedStatement statement = prepare(connection, sql, params)) {
        return statement.executeUpdate();
      }
    });
  }

  @Override
  public Long getSequence(String name) throws PalioException {
    // The sequence name is pasted into the SQL text. The first column of the single row is cast to
    // Long.
    return (Long) readLine("select next value for " + name, null)[0];
  }

  @Override
  public int getType() {
    // When type is unset the database type is 0.
    return Integer.parseInt(params.getProperty("type", "0"));
  }

  @Override
  public void transactionStart() throws PalioException {
    try {
      Connection connection = connect();
      // With auto-commit off, writes stay pending until commit is called on this thread.
      connection.setAutoCommit(false);
      transaction.set(connection);
    } catch (SQLException ex) {
      throw new PalioException(ex);
    }
  }

  @Override
  public void commit() throws PalioException {
    // Outside a transaction this commits on a new connection that has just been opened.
    execute(connection -> {
      connection.commit();
      return null;
    });
  }

  @Override
  public void rollback() throws PalioException {
    execute(connection -> {
      connection.rollback();
      return null;
    });
  }

  @Override
  public void transactionStop() throws PalioException {
    Connection connection = transaction.get();
    // The connection is unbound before it is closed, so the thread is cleared even if close
    // throws.
    transaction.remove();
    try {
      connection.close();
    } catch (SQLException ex) {
      throw new PalioException(ex);
    }
  }

  /**
   * Runs the statements, separated by semicolons, of a script on the class path.
   */
  public void runScript(String resource) throws PalioException {
    try (InputStream in = SQLPalioConnector.class.getResourceAsStream(resource)) {
      // The split happens at every semicolon, so a single statement cannot contain one. Blank
      // pieces, such as the text after the last semicolon, are skipped.
      for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
        if (!sql.isBlank()) {
          write(sql, null);
        }
      }
    } catch (IOException ex) {
      throw new PalioException(ex);
    }
  }

  /**
   * Creates a module's tables and sequences when no version of that module is recorded in this
   * database, or always when forced, and records the module's version.
   */
  public void createOrUpdateDatabaseForModule(boolean force, String module, String version,
      ScriptFactory factory) throws PalioException {
    // The table is created on the first call, so later lookups find it.
    write("create table if not exists P_MODULE_VERSIONS (MODULE varchar(100) primary key, VERSION varchar(50))", null);
    // Example: the first call for "newsletter" finds no row and runs the create script. Later
    // calls skip it unless force is set.
    if (force || readLine("select VERSION from P_MODULE_VERSIONS where MODULE=?", new Object[] {module}) == null) {
      runScript(factory.getCreateScript());
    }
    // The old row is deleted first because MODULE is the primary key, so inserting a second row
    // would be rejected.
    write("delete from P_MODULE_VERSIONS where MODULE=?", new Object[] {module});
    write("insert into P_MODULE_VERSIONS (MODULE, VERSION) values (?, ?)", new Object[] {module, version});
  }

  /** Returns the instance's role of that name. */
  public PRole getRole(String name) throws PalioException {
    return new PRole((Long) readExisting("select ID from P_ROLES where NAME=?", name, "role")[0]);
  }

  /** Returns the instance's user with that login. */
  public PUser getUser(String login) throws PalioException {
    return new PUser((Date) readExisting("select PASSWORD_DATE from P_USERS where LOGIN=?", login, "user")[0]);
  }
}
