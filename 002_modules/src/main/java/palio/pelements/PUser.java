package palio.pelements;

import java.util.Date;

/**
 * A user of the instance's schema.
 */
public class PUser {

  private final Date passwordDate;

  public PUser(Date passwordDate) {
    this.passwordDate = passwordDate;
  }

  /** Returns when the user's password last changed. */
  public Date getPasswordDate() {
    // Null when never set; UserSecurityAgeConstraint then treats the password as too old.
    return passwordDate;
  }
}
