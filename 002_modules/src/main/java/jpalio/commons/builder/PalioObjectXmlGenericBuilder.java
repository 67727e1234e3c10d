package jpalio.commons.builder;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import palio.PalioException;

/**
 * Builds a T from the XML content of the object with a code.
 */
public abstract class PalioObjectXmlGenericBuilder<T> {

  private final String objectCode;

  public PalioObjectXmlGenericBuilder(String objectCode) {
    this.objectCode = objectCode;
  }

  public String getObjectCode() {
    return objectCode;
  }

  protected abstract T buildFromDocument(Document document);

  protected abstract InputSource getXmlSource();

  /** Parses the XML source and returns what buildFromDocument makes of it. */
  public T build() throws PalioException {
    try {
      // Any failure, whether in making the parser or in parsing or building, is rethrown as a
      // PalioException with its cause.
      return buildFromDocument(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(getXmlSource()));
    } catch (Exception ex) {
      throw new PalioException(ex);
    }
  }
}
