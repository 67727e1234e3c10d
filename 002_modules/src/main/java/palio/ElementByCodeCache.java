package palio;

/**
 * Finds an element of the instance's schema by its code.
 */
public class ElementByCodeCache {

  /** Tables by element type: 1 pages, 2 objects, 3 media. */
  private static final String[] TABLES = {null, "P_PAGES", "P_OBJECTS", "P_MEDIA"};

  private final Instance instance;

  ElementByCodeCache(Instance instance) {
    this.instance = instance;
  }

  /**
   * Returns the id of the element of that type with that code, null when there is none.
   */
  public Long getElementByCode(int type, String code) throws PalioException {
    // The type must be 1 to 3: 0 names no table, and above 3 throws
    // ArrayIndexOutOfBoundsException.
    Object[] row = instance.getPalioConnector().readLine(
        "select ID from " + TABLES[type] + " where CODE=?", new Object[] {code});
    return row == null ? null : (Long) row[0];
  }
}
