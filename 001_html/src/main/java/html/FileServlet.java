/*
 * Serves files from a directory on disk, using the request's path info as a path relative to that
 * directory. init must run first to fix the base directory, which getStaticResource then reads on
 * each request. A request gets null when it has no path info, when its canonical path falls
 * outside the base directory, when the file is absent or when it can't be opened. Otherwise the
 * file is returned with its name, modification time, length and a buffered stream, and no MIME
 * type.
 */
package html;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import palio.config.PalioConfig;

public class FileServlet extends StaticResourceServlet {
  /**
   * Base path initialization parameter.
   */
  public static final String PARAM_BASE_PATH = "basePath";

  /** The base path */
  private File basePath;

  @Override
  public void init() throws ServletException {
    String initParameterValue = this.getServletConfig()
        .getInitParameter(PARAM_BASE_PATH);

    // With no basePath parameter, files come from the "static" folder under PalioConfig's base
    // directory.
    basePath = (initParameterValue != null) ? new File(initParameterValue) //
        : new File(PalioConfig.getBaseDir(), "static");
  }

  @Override
  protected StaticResource getStaticResource(HttpServletRequest request,
      HttpServletResponse response) {
    if (request.getPathInfo() == null) {
      return null;
    }

    File file = new File(basePath, request.getPathInfo());

    // Canonical paths resolve ".." and links, so path info such as "/../x" that leads outside the
    // base gives null.
    if (!isInsideBasePath(file)) {
      return null;
    }

    if (!file.exists()) {
      return null;
    }

    try {
      return new StaticResource(
          file.getName(), //
          null, //
          file.lastModified(), //
          file.length(), //
          new BufferedInputStream(new FileInputStream(file))); //
    } catch (FileNotFoundException ex) {
      return null;
    }
  }

  private boolean isInsideBasePath(File file) {
    try {
      String base = basePath.getCanonicalPath();
      String path = file.getCanonicalPath();
      // The separator is added so that a sibling directory can't pass: with base /a/static, the
      // path /a/static2/f fails because the prefix is /a/static/.
      String prefix = base.endsWith(File.separator) ? base : base
          + File.separator;
      return path.equals(base) || path.startsWith(prefix);
    } catch (IOException ex) {
      // If either path can't be resolved, the file counts as outside.
      return false;
    }
  }

}
