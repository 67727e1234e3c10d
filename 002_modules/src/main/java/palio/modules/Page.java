package palio.modules;

import java.util.Properties;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.PalioServer;
import palio.modules.core.Module;

/**
 * Addresses of the current instance's pages.
 */
public class Page extends Module {

  static {
    ModuleManager.registerModule("page", Page.class, 2);
  }

  public Page(Instance instance, Properties parameters) {
    super(instance, parameters);
  }

  @Override
  public String getVersion() {
    return "1.0.0";
  }

  /**
   * Returns the address of the page servlet for the current instance's page with that code, with
   * the params appended.
   */
  public static String url(String code, String params) throws PalioException {
    // Static, so the instance comes from the current request rather than from a module field.
    Instance instance = Instance.getCurrent().getInstance();
    // Looks the code up among elements of kind 1; Palio.object looks objects up with 2, so the
    // same code may name both.
    Long id = instance.getElementByCodeCache().getElementByCode(1, code);
    if (id == null) {
      // An unknown code fails here instead of giving an address with no page id.
      throw new PalioException("No page with code " + code);
    }
    // params goes in as given after an "&". For example, id 7 and "a=1" give
    // ...html.run?_Instance=test&_PageID=7&a=1.
    return PalioServer.getContextPath() + "html.run?_Instance=" + instance.getName() + "&_PageID=" + id
        + (params != null ? "&" + params : "");
  }
}
