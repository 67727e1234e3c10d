/*
 * Runs a page's Groovy code for a request and writes what it prints as HTML, or writes an escaped
 * error page. doGet resolves the instance, loads the page body by _PageID and binds a Current to
 * the thread for the page code. It then evaluates the code with out bound to a buffer and writes
 * that buffer only after evaluation succeeds; doPost takes the same path.
 */
package html;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import palio.Current;
import palio.Instance;
import palio.Messages;
import palio.PalioServer;
import palio.config.PalioConfig;
import palio.modules.Palio;

/**
 * The page servlet, called as html.run with <code>_Instance</code> and <code>_PageID</code>: runs
 * that page's code and writes what it prints.
 */
public final class run extends HttpServlet {

  private static final long serialVersionUID = 1L;

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    // Set before the first getParameter, since the container decodes parameters with the encoding
    // in force when they are first read.
    request.setCharacterEncoding(PalioConfig.getCharset());
    String instanceName = request.getParameter("_Instance");
    Instance instance = PalioServer.getInstance(instanceName);
    // Only a null instance fails this check, so an unknown or missing _Instance gets a 404 whose
    // message ends with the given name.
    if (!instanceEnabled(instance, request)) {
      mainErrorFormatNotFound(response, Messages.getLabel("Error.NoInstance") + instanceName);
      return;
    }
    try {
      String code = instance.getPage(Palio.toLong(request.getParameter("_PageID")));
      Instance.setCurrent(new Current(instance, request));
      // Output goes to a buffer first, so an exception during eval leaves the response unwritten
      // and the 500 page can still set its status and type.
      StringWriter out = new StringWriter();
      instance.eval(code, Collections.singletonMap("out", new PrintWriter(out)));
      response.setContentType("text/html; charset=" + PalioConfig.getCharset());
      response.getWriter().write(out.toString());
    } catch (Exception ex) {
      mainErrorFormat(response, Messages.getLabel("Error.Name"), ex.getMessage(), 500, ex);
    } finally {
      // Cleared even on failure, so a pooled thread never carries this request's Current into the
      // next one.
      Instance.setCurrent(null);
    }
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    doGet(request, response);
  }

  public static boolean instanceEnabled(Instance instance, HttpServletRequest request) {
    return instance != null;
  }

  /** Writes an error page with that status code. */
  public static void mainErrorFormat(HttpServletResponse response, String title, String message,
      int code, Throwable exception) throws IOException {
    if (exception != null) {
      Logger.getLogger(run.class).error(message, exception);
    }
    response.setStatus(code);
    response.setContentType("text/html; charset=" + PalioConfig.getCharset());
    response.getWriter().write("<html><head><title>" + escape(title) + "</title></head><body><h1>"
        + escape(title) + "</h1><p>" + escape(message) + "</p></body></html>");
  }

  public static void mainErrorFormatNotFound(HttpServletResponse response, String message)
      throws IOException {
    mainErrorFormat(response, Messages.getLabel("Error.NoResource"), message, 404, null);
  }

  /**
   * String.valueOf turns a null message, as from an exception without one, into the word null;
   * ampersands are replaced first so the entities added for < are not escaped again.
   */
  private static String escape(String text) {
    return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;");
  }
}
