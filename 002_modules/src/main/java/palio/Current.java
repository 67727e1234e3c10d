package palio;

import javax.servlet.http.HttpServletRequest;

/**
 * What the calling thread works for: an instance and, when serving a page, its request.
 */
public class Current {

  private final Instance instance;

  private final HttpServletRequest request;

  public Current(Instance instance) {
    this(instance, null);
  }

  public Current(Instance instance, HttpServletRequest request) {
    this.instance = instance;
    this.request = request;
  }

  public Instance getInstance() {
    return instance;
  }

  public HttpServletRequest getRequest() {
    return request;
  }

  public String getClientIP() {
    // This and the other query getters need a request; built with Current(instance) alone, they
    // throw NullPointerException.
    return request.getRemoteAddr();
  }

  public String getQueryProtocol() {
    return request.getScheme();
  }

  /** Returns the requested host, with its port when the request named one. */
  public String getQueryHost() {
    String host = request.getHeader("Host");
    return host != null ? host : request.getServerName();
  }

  public String getQueryURI() {
    return request.getRequestURI();
  }

  public String getQueryParams() {
    return request.getQueryString();
  }
}
