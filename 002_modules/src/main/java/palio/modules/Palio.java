package palio.modules;

import java.util.Collections;
import java.util.Properties;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.modules.core.Module;

/**
 * The platform's own functions for page code.
 */
public class Palio extends Module {

  static {
    ModuleManager.registerModule("palio", Palio.class, 2);
  }

  public Palio(Instance instance, Properties parameters) {
    super(instance, parameters);
  }

  @Override
  public String getVersion() {
    return "1.0.0";
  }

  /**
   * Runs the object with that code, with <code>args</code> bound, and returns its value.
   */
  public Object object(String code, Object[] args) throws PalioException {
    // Kind 2 here, where Page looks pages up with kind 1.
    Long id = instance.getElementByCodeCache().getElementByCode(2, code);
    if (id == null) {
      throw new PalioException("No object with code " + code);
    }
    // The object's content is evaluated with a single variable, args, bound to the array as
    // passed.
    return instance.eval(instance.getObject(id).getTag(), Collections.singletonMap("args", args));
  }

  /** Returns the number that the text holds, null for null. */
  public static Long toLong(String value) {
    // Long.valueOf throws NumberFormatException for text that is not a decimal whole number, such
    // as "1.5".
    return value == null ? null : Long.valueOf(value);
  }
}
