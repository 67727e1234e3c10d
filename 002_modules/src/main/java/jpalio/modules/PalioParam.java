package jpalio.modules;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import pl.com.obtalor.jpalio.lang.modules.annotations.PalioParamMeaning;

/**
 * Tells what a module method's parameter means to page code.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface PalioParam {
  /**
   * Retained at run time so the meaning can be read by reflection.
   */
  PalioParamMeaning meaning();
}
