package html;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads request parameters; an empty value counts as absent.
 */
public final class ValidParameterReader {

  private ValidParameterReader() {
  }

  public static String getParameter(HttpServletRequest request, String name) {
    String value = request.getParameter(name);
    // "?x=" and a missing x both give null.
    return value == null || value.isEmpty() ? null : value;
  }
}
