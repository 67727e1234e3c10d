package palio.modules.usersecurity.constraints;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * How many characters of a kind a password holds, between min and max (a null bound is open). The
 * registered kinds, by element name: length (any character), digits, lowercase, uppercase and
 * special (neither letter nor digit).
 */
public abstract class UserSecurityCountConstraint {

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

  protected UserSecurityCountConstraint(Long min, Long max) {
    this.min = min;
    this.max = max;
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

  /** Whether the character is of this constraint's kind. */
  protected abstract boolean counts(char c);

  /** The characters that getValidCharacter picks from. */
  protected abstract String validCharacters();

  public int count(String password) {
    int count = 0;
    for (char c : password.toCharArray()) {
      if (counts(c)) {
        count++;
      }
    }
    return count;
  }

  public boolean testPassword(String password) {
    int count = count(password);
    return (min == null || count >= min) && (max == null || count <= max);
  }

  /** Returns a random character that this constraint counts. */
  public char getValidCharacter() {
    return validCharacters().charAt(random.nextInt(validCharacters().length()));
  }

  @Override
  public String toString() {
    return getClass().getSimpleName().toLowerCase() + " [min=" + min + ", max=" + max + "]";
  }

  public static class Length extends UserSecurityCountConstraint {
    public Length(Long min, Long max) {
      super(min, max);
    }

    protected boolean counts(char c) {
      return true;
    }

    protected String validCharacters() {
      return "abcdefghijklmnopqrstuvwxyz";
    }
  }

  public static class Digits extends UserSecurityCountConstraint {
    public Digits(Long min, Long max) {
      super(min, max);
    }

    protected boolean counts(char c) {
      return Character.isDigit(c);
    }

    protected String validCharacters() {
      return "0123456789";
    }
  }

  public static class Lowercase extends UserSecurityCountConstraint {
    public Lowercase(Long min, Long max) {
      super(min, max);
    }

    protected boolean counts(char c) {
      return Character.isLowerCase(c);
    }

    protected String validCharacters() {
      return "abcdefghijklmnopqrstuvwxyz";
    }
  }

  public static class Uppercase extends UserSecurityCountConstraint {
    public Uppercase(Long min, Long max) {
      super(min, max);
    }

    protected boolean counts(char c) {
      return Character.isUpperCase(c);
    }

    protected String validCharacters() {
      return "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    }
  }

  public static class Special extends UserSecurityCountConstraint {
    public Special(Long min, Long max) {
      super(min, max);
    }

    protected boolean counts(char c) {
      return !Character.isLetterOrDigit(c);
    }

    protected String validCharacters() {
      return "!@#$%^&*-_=+?";
    }
  }
}
