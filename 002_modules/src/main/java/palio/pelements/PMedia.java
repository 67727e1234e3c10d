package palio.pelements;

import java.util.Date;

import palio.Instance;
import palio.PalioException;
import palio.connectors.SQLConnectable;
import palio.modules.imager.ImageData;

/**
 * A media element: the instance's own, or a row of a table of an SQL connector, read by the given
 * column names when first asked for (a null column name means that value is absent). Its row holds
 * file name, as-attachment flag, mime type, last update, size, content and no-checksum flag.
 */
public class PMedia {

  private final SQLConnectable connector;

  private final String sql;

  private final Object id;

  /** Width, height, quality and interpolation type of a thumbnail; null for the element itself. */
  private final Long[] thumbnail;

  /**
   * Null until row() first reads it; the own-element constructor sets it at once.
   */
  private Object[] row;

  /** The instance's own media element, from its row. */
  public PMedia(Object[] row) {
    // Leaves sql null; getNoChecksum relies on that to tell an own element from a connector's.
    this(null, null, null, null);
    this.row = row;
  }

  public PMedia(Instance instance, String connector, String tableName, String colID, String colFileName,
      String colAsAttachment, String colMimeType, String colLastUpdated, String colSize, String colContent,
      Long id) {
    this(instance, connector, tableName, colID, colFileName, colAsAttachment, colMimeType, colLastUpdated,
        colSize, colContent, (Object) id, null);
  }

  public PMedia(Instance instance, String connector, String tableName, String colID, String colFileName,
      String colAsAttachment, String colMimeType, String colLastUpdated, String colSize, String colContent,
      String id) {
    this(instance, connector, tableName, colID, colFileName, colAsAttachment, colMimeType, colLastUpdated,
        colSize, colContent, (Object) id, null);
  }

  /** The row's image scaled to width by height with that quality (percent) and interpolation type. */
  public PMedia(Instance instance, String connector, String tableName, String colID, String colFileName,
      String colAsAttachment, String colMimeType, String colLastUpdated, String colSize, String colContent,
      Long id, Long width, Long height, Long quality, Long interpolationType) {
    this(instance, connector, tableName, colID, colFileName, colAsAttachment, colMimeType, colLastUpdated,
        colSize, colContent, (Object) id, new Long[] {width, height, quality, interpolationType});
  }

  private PMedia(Instance instance, String connector, String tableName, String colID, String colFileName,
      String colAsAttachment, String colMimeType, String colLastUpdated, String colSize, String colContent,
      Object id, Long[] thumbnail) {
    // The table and column names go into the SQL text as given, and only the id is bound. The last
    // column is the literal false, so no connector row is exempt from the checksum.
    this((SQLConnectable) instance.getConnector(connector), "select " + column(colFileName) + ","
        + column(colAsAttachment) + "," + column(colMimeType) + "," + column(colLastUpdated) + ","
        + column(colSize) + "," + column(colContent) + ",false from " + tableName + " where " + colID + "=?",
        id, thumbnail);
  }

  private PMedia(SQLConnectable connector, String sql, Object id, Long[] thumbnail) {
    this.connector = connector;
    this.sql = sql;
    this.id = id;
    this.thumbnail = thumbnail;
  }

  private static String column(String name) {
    // An absent column selects NULL in its place, which keeps the seven-column layout that the
    // getters index.
    return name == null ? "null" : name;
  }

  private Object[] row() throws PalioException {
    if (row == null) {
      Object[] read = connector.readLine(sql, new Object[] {id});
      // A null read is reported as missing media for that id.
      if (read == null) {
        throw new PalioException("No media " + id);
      }
      if (thumbnail != null) {
        try {
          // Any mime type other than image/png is rewritten as jpg.
          int type = "image/png".equals(read[2]) ? 1 : 0;
          // Quality is a percent, so 80 becomes 0.8. A null width, height, quality or type throws
          // on unboxing and is wrapped below like any other failure.
          read[5] = new ImageData((byte[]) read[5], type).resize(thumbnail[0].intValue(), thumbnail[1].intValue(),
              thumbnail[3].intValue()).getBytes(thumbnail[2] / 100f);
          read[2] = type == 1 ? "image/png" : "image/jpeg";
          // The size column described the original content; clearing it makes getSize use the
          // scaled content's length.
          read[4] = null;
        } catch (Exception ex) {
          throw new PalioException(ex);
        }
      }
      // Cached only after success, so a failed read or scale is tried again on the next call.
      row = read;
    }
    return row;
  }

  public String getFileName() throws PalioException {
    return (String) row()[0];
  }

  public boolean asAttachment() throws PalioException {
    return Boolean.TRUE.equals(row()[1]);
  }

  public String getMimeType() throws PalioException {
    return (String) row()[2];
  }

  public Date getLastUpdated() throws PalioException {
    return (Date) row()[3];
  }

  /** Returns the size column's value, or the content's length when that is absent. */
  public long getSize() throws PalioException {
    // row() is called more than once, but it reads from the connector at most once.
    return row()[4] != null ? ((Number) row()[4]).longValue() : getContent().length;
  }

  public byte[] getContent() throws PalioException {
    return (byte[]) row()[5];
  }

  /** Only the instance's own elements may be exempt from the checksum. */
  public boolean getNoChecksum() {
    // For connector elements the first operand is false, so row is never touched; own elements
    // have row set by their constructor.
    return sql == null && Boolean.TRUE.equals(row[6]);
  }
}
