package html;

import java.io.InputStream;

/**
 * A resource for StaticResourceServlet to write: its name, content type (null to guess it from the
 * name), last modification, size and content, and whether it is offered as an attachment.
 */
public class StaticResource {

  /**
   * Milliseconds; StaticResourceServlet rounds it down to whole seconds for Last-Modified and
   * If-Modified-Since.
   */
  private final String name;

  private final String contentType;

  private final long lastModified;

  /**
   * Sent as Content-Length, so it must equal the number of bytes the stream yields.
   */
  private final long size;

  /**
   * StaticResourceServlet closes the stream once it has answered.
   */
  private final InputStream stream;

  private final boolean asAttachment;

  /**
   * Offers the resource inline.
   */
  public StaticResource(String name, String contentType, long lastModified, long size, InputStream stream) {
    this(name, contentType, lastModified, size, stream, false);
  }

  public StaticResource(String name, String contentType, long lastModified, long size, InputStream stream,
      boolean asAttachment) {
    this.name = name;
    this.contentType = contentType;
    this.lastModified = lastModified;
    this.size = size;
    this.stream = stream;
    this.asAttachment = asAttachment;
  }

  public String getName() {
    return name;
  }

  public String getContentType() {
    return contentType;
  }

  public long getLastModified() {
    return lastModified;
  }

  public long getSize() {
    return size;
  }

  public InputStream getStream() {
    return stream;
  }

  public boolean isAsAttachment() {
    return asAttachment;
  }
}
