package palio;

/**
 * Constants shared by the platform's modules.
 */
public interface Constants {
}
