/*
 * Looks up the entry named by _ID in the buffer of the instance named by _Instance and hands it to
 * StaticResourceServlet as a resource. A missing or empty parameter, an unknown instance or an
 * entry that is not a PBufferedImage yields null, so the base class answers 404.
 */
package html;

import java.io.ByteArrayInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import palio.Instance;
import palio.PalioServer;
import palio.pelements.buffered.PBufferedImage;

/**
 * Serves an image from an instance's buffer, called as html.buffer with <code>_Instance</code> and
 * <code>_ID</code> (see PBuffer.bufURL).
 */
public final class buffer extends StaticResourceServlet {

  private static final long serialVersionUID = 1L;

  @Override
  protected StaticResource getStaticResource(HttpServletRequest request, HttpServletResponse response) {
    Instance instance = PalioServer.getInstance(ValidParameterReader.getParameter(request, "_Instance"));
    Object entry = instance == null ? null
        : instance.getPBuffer().get(ValidParameterReader.getParameter(request, "_ID"));
    if (!(entry instanceof PBufferedImage)) {
      return null;
    }
    PBufferedImage image = (PBufferedImage) entry;
    // Size and stream both come from getBytes, so the Content-Length matches what is written; the
    // current time stands as last modification.
    return new StaticResource(image.getFileName(), image.getMimeType(), System.currentTimeMillis(),
        image.getBytes().length, new ByteArrayInputStream(image.getBytes()));
  }
}
