/*
 * Serves a media download chosen by request parameters. _Instance names the instance, _Option
 * picks the source and _ID the record. getMedia builds a PMedia for the chosen option and then
 * verifies the checksum of the whole query string unless the media opts out. getStaticResource
 * sets the request encoding, renames the thread, resolves and checks the instance, and calls
 * getMedia. It wraps the content in a StaticResource whose file name and attachment flag the
 * request may override. Failures are written to the response through run and give null, and the
 * thread name is reset on every exit.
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
import palio.config.PalioConfig;
import palio.modules.Newser;
import palio.pelements.PMedia;

/**
 * The media class. It is module-independent method for file download.
 * <p>
 * Servlet is called as html.media, passing some parameters.
 */
public final class media extends StaticResourceServlet {

  /**
   * Returning a palio media element (PMedia) based on parameters.
   * 
   * @param instance
   *          instance
   * @param request
   *          used for getting parameters from
   * @return palio media element
   * @throws PalioException
   */
  private PMedia getMedia(Instance instance, HttpServletRequest request)
      throws PalioException {
    // All parameters are read through ValidParameterReader rather than directly from the request.
    String option = ValidParameterReader.getParameter(request, "_Option");
    String ID = ValidParameterReader.getParameter(request, "_ID");
    PMedia pMedia = null;

    // Without an option there is no media; an unknown option gives none either.
    if (option == null) {
      return null;
    }
    // For "Palio", the media is read from the instance by numeric ID, so _ID must parse as a long
    // here.
    if (option.equals("Palio")) {
      // Palio media doesn't need the connector parameter
      pMedia = instance.getMedia(Long.valueOf(ID));
    } else {
      String connector = ValidParameterReader.getParameter(request,
          "_Connector");

      // NewserImage and NewserMedia read the fixed tables n_images and n_media with fixed column
      // names and no attachment column. Without _Connector, the newser module's default connector
      // is used.
      if (option.equals("NewserImage")) {
        pMedia = new PMedia(instance, (connector != null ? connector
            : ((Newser) instance.getModule("newser")).getDefaultConnector()),
            "n_images", "ID", "SOURCE", null, "MIME_TYPE", "LAST_UPDATED",
            "DOC_SIZE", "CONTENT", Long.valueOf(ID));
      } else if (option.equals("NewserMedia")) {
        pMedia = new PMedia(instance, (connector != null ? connector
            : ((Newser) instance.getModule("newser")).getDefaultConnector()),
            "n_media", "ID", "SOURCE", null, "MIME_TYPE", "LAST_UPDATED",
            "DOC_SIZE", "CONTENT", Long.valueOf(ID));
      } else if (option.equals("Thumbnail")) {
        // Thumbnail takes the connector, table and column names from the request, plus _width,
        // _height, _quality and _interpolationType. Each of these, like _ID, must parse as a long.
        pMedia = new PMedia(instance, connector, ValidParameterReader
            .getParameter(request, "_tableName"), ValidParameterReader
            .getParameter(request, "_colID"), ValidParameterReader
            .getParameter(request, "_colFileName"), ValidParameterReader
            .getParameter(request, "_colAsAttachment"), ValidParameterReader
            .getParameter(request, "_colMimeType"), ValidParameterReader
            .getParameter(request, "_colLastUpdated"), ValidParameterReader
            .getParameter(request, "_colSize"), ValidParameterReader
            .getParameter(request, "_colContent"), Long.valueOf(ID), Long
            .valueOf(ValidParameterReader.getParameter(request, "_width")), Long
            .valueOf(ValidParameterReader.getParameter(request, "_height")),
            Long.valueOf(ValidParameterReader.getParameter(request, "_quality")),
            Long.valueOf(ValidParameterReader.getParameter(request,
                "_interpolationType")));
      } else if (option.equals("Other")) {
        // Other is the same table and column lookup as Thumbnail, without the image parameters.
        pMedia = new PMedia(instance, connector, ValidParameterReader
            .getParameter(request, "_tableName"), ValidParameterReader
            .getParameter(request, "_colID"), ValidParameterReader
            .getParameter(request, "_colFileName"), ValidParameterReader
            .getParameter(request, "_colAsAttachment"), ValidParameterReader
            .getParameter(request, "_colMimeType"), ValidParameterReader
            .getParameter(request, "_colLastUpdated"), ValidParameterReader
            .getParameter(request, "_colSize"), ValidParameterReader
            .getParameter(request, "_colContent"), Long.valueOf(ID));
      } else if (option.equals("OtherString")) {
        // OtherString passes _ID unparsed, so the key may be non-numeric.
        pMedia = new PMedia(instance, connector, ValidParameterReader
            .getParameter(request, "_tableName"), ValidParameterReader
            .getParameter(request, "_colID"), ValidParameterReader
            .getParameter(request, "_colFileName"), ValidParameterReader
            .getParameter(request, "_colAsAttachment"), ValidParameterReader
            .getParameter(request, "_colMimeType"), ValidParameterReader
            .getParameter(request, "_colLastUpdated"), ValidParameterReader
            .getParameter(request, "_colSize"), ValidParameterReader
            .getParameter(request, "_colContent"), ID);
      }
    } // Palio or not

    // An unknown option leaves pMedia null, so no checksum is checked and the caller reports not
    // found.
    if ((pMedia != null) && (pMedia.getNoChecksum() == false)) {
      Utils.HTTPverifyCheckSum(instance, request.getQueryString());
    }

    return pMedia;
  }

  /**
   * Returns the static resource for the requested media.
   * 
   * @param request
   *          servlet request
   * @param response
   *          servlet response
   * @return static resource
   * @throws IOException
   *           thrown when any input/output exception encountered
   */
  protected StaticResource getStaticResource(HttpServletRequest request,
      HttpServletResponse response) throws IOException {
    // This clears the inherited serveNotFound flag before anything is served.
    serveNotFound = false;
    // Under the servlet API the encoding only applies if it is set before the first parameter is
    // read, so this must stay ahead of the reads below.
    request.setCharacterEncoding(PalioConfig.getCharset());

    String fileName = ValidParameterReader.getParameter(request, "_FileName");
    String asAttachmentParam = ValidParameterReader.getParameter(request,
        "_AsAttachment");
    String instanceName = ValidParameterReader.getParameter(request,
        "_Instance");

    // The thread carries the instance name and client address while the request runs, and the
    // finally block resets it.
    Thread.currentThread().setName(
        "jPALIO - " + instanceName + " - html.media - "
            + request.getRemoteAddr());

    try {
      // getting instance
      Instance instance = PalioServer.getInstance(instanceName);

      if (run.instanceEnabled(instance, request)) {

        PMedia media = getMedia(instance, request);

        if (media == null) {
          run.mainErrorFormatNotFound(response, Messages
              .getLabel("Error.NoResource"));
          return null;
        }
        // An explicit _FileName overrides the stored file name.
        if (fileName == null) {
          fileName = media.getFileName();
        }
        
        long lastModified = media.getLastUpdated() != null
            ? media.getLastUpdated().getTime()
            : System.currentTimeMillis(); 
        // Boolean.parseBoolean gives true only for "true" in any case, and any other value gives
        // false. A missing parameter falls back to the media's own flag.
        boolean asAttachment = asAttachmentParam == null ? media.asAttachment()
            : Boolean.parseBoolean(asAttachmentParam);

        return new StaticResource(fileName, media.getMimeType(),
            lastModified, media.getSize(), new ByteArrayInputStream(media
                .getContent()), asAttachment);
      } else {
        // For a disabled instance, the not-found message ends with the requested instance name.
        run.mainErrorFormatNotFound(response, Messages
            .getLabel("Error.NoInstance")
            + instanceName);
      }
    } catch (PalioException ex) {
      // A PalioException from the lookup or the checksum check is written as an error page, and
      // the method then returns null below.
      run.mainErrorFormat(response, Messages.getLabel("Error.Name"), ex
          .getMessage(), ex.getCode(), null);
    } finally {
      // This runs on every exit, including the returns inside the try block.
      Thread.currentThread().setName("Empty-html.media");
    }

    return null;
  }

}
