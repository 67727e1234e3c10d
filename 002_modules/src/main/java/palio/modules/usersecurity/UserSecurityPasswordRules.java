package palio.modules.usersecurity;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Password rules: a rule for each set of roles and a default rule for the others.
 */
public class UserSecurityPasswordRules {

  /**
   * Kept in insertion order; getRule checks rules in that order, so for a role held by several
   * rules the earliest wins.
   */
  private final List<UserSecurityPasswordRule> rules = new ArrayList<UserSecurityPasswordRule>();

  /**
   * Null until set; getRule then returns null for any role that no rule holds.
   */
  private UserSecurityPasswordRule defaultRule;

  private final Logger logger;

  public UserSecurityPasswordRules(Logger logger) {
    this.logger = logger;
  }

  public void addRule(UserSecurityPasswordRule rule) {
    rules.add(rule);
  }

  public UserSecurityPasswordRule getDefaultRule() {
    return defaultRule;
  }

  public void setDefaultRule(UserSecurityPasswordRule rule) {
    defaultRule = rule;
  }

  /** Returns the first rule holding the role, else the default rule. */
  public UserSecurityPasswordRule getRule(Long roleId) {
    for (UserSecurityPasswordRule rule : rules) {
      if (rule.hasRole(roleId)) {
        return rule;
      }
    }
    logger.debug("No rule for role " + roleId + ", using the default rule.");
    return defaultRule;
  }
}
