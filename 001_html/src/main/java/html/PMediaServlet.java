/*
 * Serves a media element named in the path info as /instance/code, where further slashes in the
 * code become dots. It looks up the instance and asks run whether it is enabled for the request.
 * It then fetches the media by code through the element code cache, using element type 3. The
 * checksum is verified unless the media opts out, and the content comes back as an in-memory
 * StaticResource. A PalioException is written out through run.mainErrorFormat, and every other
 * failed path is reported as not found. Both cases return null.
 */
package html;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import palio.Instance;
import palio.Messages;
import palio.PalioException;
import palio.PalioServer;
import palio.Utils;
import palio.pelements.PMedia;

public class PMediaServlet extends StaticResourceServlet {

  protected StaticResource getStaticResource(HttpServletRequest request,
      HttpServletResponse response) throws IOException {
    serveNotFound = false;

    try {
      String requestPathInfo = request.getPathInfo();

      if (requestPathInfo != null) {
        // This drops the leading slash. For example, "/shop/img/logo/png" becomes
        // "shop/img/logo/png", with index 4, instance "shop" and code "img.logo.png".
        requestPathInfo = requestPathInfo.substring(1);

        int index = requestPathInfo.indexOf("/");

        if (index >= 0) {
          String mediaCodePart = requestPathInfo.substring(index + 1);
          String mediaCode = mediaCodePart.replace('/', '.');
          String instanceName = requestPathInfo.substring(0, index);
          Instance instance = PalioServer.getInstance(instanceName);

          if (run.instanceEnabled(instance, request)) {
            PMedia media = instance.getMedia(instance.getElementByCodeCache()
                .getElementByCode(3, mediaCode));

            if (!media.getNoChecksum()) {
              // The checksum covers the full path info and the query string, joined by "?".
              Utils.HTTPverifyCheckSum(instance, request.getPathInfo() + "?"
                  + request.getQueryString());
            }

            // With no last-updated date, the current time is used, so the resource always looks
            // newly modified.
            return new StaticResource(media.getFileName(), media.getMimeType(), media
                .getLastUpdated() != null ? media.getLastUpdated().getTime()
                : System.currentTimeMillis(), media.getSize(),
                new ByteArrayInputStream(media.getContent()));
          }
        }
      }
    } catch (PalioException ex) {
      run.mainErrorFormat(response, Messages.getLabel("Error.Name"),
          ex.getMessage(), ex.getCode(), ex);
      return null;
    }
    // This is reached when the path info is null, when it has no second segment or when the
    // instance isn't enabled.
    run.mainErrorFormatNotFound(response, Messages
        .getLabel("Error.NoResource"));
    return null;
  }

  private static Instance getInstance(String requestPathInfo) {
    String instanceName = requestPathInfo.substring(1, requestPathInfo.indexOf(
        "/", 1));
    return PalioServer.getInstance(instanceName);
  }
}
