/*
 * Each subclass fixes which characters are counted and which are drawn for generated passwords,
 * while min and max come from the caller. testPassword counts the matches in one pass and checks
 * the bounds, either of which may be open. getValidCharacter draws from the subclass's set with
 * one shared SecureRandom. The registry maps element names to the subclasses, each of which has a
 * (Long, Long) constructor.
 */
package palio.modules.usersecurity.constraints;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.function.IntPredicate;

/**
 * How many characters of a kind a password holds, between min and max (a null bound is open). The
 * registered kinds, by element name: length (any character), digits, lowercase, uppercase and
 * special (neither letter nor digit).
 */
public abstract class UserSecurityCountConstraint {

  /**
   * A LinkedHashMap, so the names come out in the order they are put below.
   */
  private static final Map<String, Class<? extends UserSecurityCountConstraint>> registered =
      new LinkedHashMap<String, Class<? extends UserSecurityCountConstraint>>();

  static {
    registered.put("length", Length.class);
    registered.put("digits", Digits.class);
    registered.put("lowercase", Lowercase.class);
    registered.put("uppercase", Uppercase.class);
    registered.put("special", Special.class);
  }

  private static final Random random = new SecureRandom();

  private final Long min;

  private final Long max;

  /** Which characters this constraint counts. */
  private final IntPredicate counted;

  /** The characters that getValidCharacter picks from. */
  private final String validCharacters;

  protected UserSecurityCountConstraint(Long min, Long max, IntPredicate counted, String validCharacters) {
    this.min = min;
    this.max = max;
    this.counted = counted;
    this.validCharacters = validCharacters;
  }

  public static Map<String, Class<? extends UserSecurityCountConstraint>> getRegisteredConstraints() {
    return registered;
  }

  public Long getMin() {
    return min;
  }

  public Long getMax() {
    return max;
  }

  /**
   * Counts UTF-16 chars, not code points; Length counts every one, so for it the result equals
   * password.length().
   */
  public int count(String password) {
    return (int) password.chars().filter(counted).count();
  }

  public boolean testPassword(String password) {
    int count = count(password);
    // Example: Digits(2, null) on "ab12c3" counts 3, meets the minimum and has no maximum, so
    // true; Digits(null, 2) would reject the same password.
    return (min == null || count >= min) && (max == null || count <= max);
  }

  /** Returns a random character that this constraint counts. */
  public char getValidCharacter() {
    return validCharacters.charAt(random.nextInt(validCharacters.length()));
  }

  @Override
  public String toString() {
    // Gives for example "digits [min=2, max=null]"; the lowercased simple name matches the
    // subclass's registry key.
    return getClass().getSimpleName().toLowerCase() + " [min=" + min + ", max=" + max + "]";
  }

  private static final String LOWERCASE = "abcdefghijklmnopqrstuvwxyz";

  public static class Length extends UserSecurityCountConstraint {
    public Length(Long min, Long max) {
      // Counts any character but draws only lowercase letters when asked for one.
      super(min, max, c -> true, LOWERCASE);
    }
  }

  public static class Digits extends UserSecurityCountConstraint {
    public Digits(Long min, Long max) {
      super(min, max, Character::isDigit, "0123456789");
    }
  }

  public static class Lowercase extends UserSecurityCountConstraint {
    public Lowercase(Long min, Long max) {
      super(min, max, Character::isLowerCase, LOWERCASE);
    }
  }

  public static class Uppercase extends UserSecurityCountConstraint {
    public Uppercase(Long min, Long max) {
      super(min, max, Character::isUpperCase, LOWERCASE.toUpperCase());
    }
  }

  public static class Special extends UserSecurityCountConstraint {
    public Special(Long min, Long max) {
      // Spaces and punctuation both count here, though only the listed symbols are drawn.
      super(min, max, c -> !Character.isLetterOrDigit(c), "!@#$%^&*-_=+?");
    }
  }
}
