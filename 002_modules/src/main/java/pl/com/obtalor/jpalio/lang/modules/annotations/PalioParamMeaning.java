package pl.com.obtalor.jpalio.lang.modules.annotations;

/**
 * Meanings of module parameters.
 */
public enum PalioParamMeaning {
  /** The parameter names a connector of the instance. */
  CONNECTOR_NAME
}
