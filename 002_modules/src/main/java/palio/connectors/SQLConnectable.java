package palio.connectors;

import java.util.LinkedList;

import palio.PalioException;

/**
 * SQL access. Rows come as arrays of column values. Between transactionStart and transactionStop
 * the calling thread works on one connection; outside a transaction each call commits by itself.
 */
public interface SQLConnectable {

  LinkedList<Object[]> read(String sql) throws PalioException;

  LinkedList<Object[]> read(String sql, Object[] params) throws PalioException;

  /** Returns the first row, or null when there is none. */
  Object[] readLine(String sql, Object[] params) throws PalioException;

  void write(String sql, Object[] params) throws PalioException;

  /** Returns the next value of the named sequence. */
  Long getSequence(String name) throws PalioException;

  /** Returns the configured type of the database. */
  int getType();

  /**
   * Binds a connection to the calling thread, and transactionStop on that same thread unbinds it.
   */
  void transactionStart() throws PalioException;

  /**
   * Acts on the thread's bound connection. Outside a transaction it runs on a fresh connection.
   */
  void commit() throws PalioException;

  void rollback() throws PalioException;

  void transactionStop() throws PalioException;
}
