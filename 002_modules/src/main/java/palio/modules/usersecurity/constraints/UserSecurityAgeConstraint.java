package palio.modules.usersecurity.constraints;

import java.util.Date;

import palio.pelements.PUser;

/**
 * How many days old a user's password may be; no maximum means any age.
 */
public class UserSecurityAgeConstraint {

  /**
   * Milliseconds in a day, with every day taken as exactly 24 hours.
   */
  private static final long DAY = 24L * 60 * 60 * 1000;

  private final Long maxDays;

  public UserSecurityAgeConstraint(Long maxDays) {
    this.maxDays = maxDays;
  }

  /** Whether the user's password is at most maxDays old at the date; one never set is too old. */
  public boolean testUserPasswordAge(PUser user, Date date) {
    // Exactly maxDays old still passes; with 90, up to 7,776,000,000 ms. A date before the
    // password date gives a negative age, which passes.
    return maxDays == null || user.getPasswordDate() != null
        && date.getTime() - user.getPasswordDate().getTime() <= maxDays * DAY;
  }

  @Override
  public String toString() {
    return "age [max=" + maxDays + "]";
  }
}
