package html;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the resource that a subclass finds for a GET, with its type, length, date and name.
 */
public abstract class StaticResourceServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  /**
   * Whether a missing resource gets a 404 here; a subclass that writes its own error page clears
   * it.
   */
  protected boolean serveNotFound = true;

  /** Returns the requested resource, or null when there is none. */
  protected abstract StaticResource getStaticResource(HttpServletRequest request,
      HttpServletResponse response) throws IOException;

  /**
   * Only GET is served. getStaticResource runs before anything is written.
   */
  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    StaticResource resource = getStaticResource(request, response);
    if (resource == null) {
      if (serveNotFound) {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
      }
      return;
    }
    // The stream is closed on every path, including the 304 answer.
    try (InputStream in = resource.getStream()) {
      // HTTP dates have whole seconds
      long lastModified = resource.getLastModified() / 1000 * 1000;
      // Without the header getDateHeader gives -1, so the body is always sent. Example: 12345 ms
      // rounds to 12000, and a repeat sending that date back gets 304.
      if (request.getDateHeader("If-Modified-Since") >= lastModified) {
        response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        return;
      }
      // When neither the resource nor the container knows a type, no Content-Type is set.
      String contentType = resource.getContentType() != null ? resource.getContentType()
          : getServletContext().getMimeType(resource.getName());
      if (contentType != null) {
        response.setContentType(contentType);
      }
      response.setContentLengthLong(resource.getSize());
      response.setDateHeader("Last-Modified", lastModified);
      response.setHeader("Content-Disposition", (resource.isAsAttachment() ? "attachment" : "inline")
          + "; filename=\"" + resource.getName() + "\"");
      in.transferTo(response.getOutputStream());
    }
  }
}
