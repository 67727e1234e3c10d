/*
 * Builds password rules once from an XML definition stored as the object "rules", and checks
 * passwords against them. It also checks how rules map to roles, one count constraint on its own,
 * and password age. The first rule has no roles and serves as the default: at least 8 characters
 * and 2 digits. The second rule applies to role 7 and to the role named admin, which resolves to
 * id 5. It needs at least 10 characters, 1 uppercase letter, 1 to 2 special characters, and a
 * password at most 30 days old.
 */
package palio.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import palio.Instance;
import palio.PalioServer;
import palio.modules.usersecurity.UserSecurityPasswordRule;
import palio.modules.usersecurity.UserSecurityPasswordRules;
import palio.modules.usersecurity.UserSecurityPasswordRulesXmlBuilder;
import palio.modules.usersecurity.constraints.UserSecurityCountConstraint;

class PasswordRulesTest {

  /**
   * One day in milliseconds, 86,400,000.
   */
  static final long DAY = 24L * 60 * 60 * 1000;
  static Instance instance;
  static UserSecurityPasswordRules rules;

  @BeforeAll
  static void build() throws Exception {
    PalioServer.start("/palio");
    instance = PalioServer.getInstance("test");
    instance.getPalioConnector().write("merge into P_ROLES (ID, NAME) values (5, 'admin')", null);
    instance.getPalioConnector().write("merge into P_OBJECTS (ID, CODE, BODY) values (70, 'rules', ?)", new Object[] {
        "<passwordRules><rule><constraints><length min='8'/><digits min='2'/></constraints></rule>"
        + "<rule><roles><role id='7'/><role name='admin'/><role name='ghost'/></roles><constraints><length min='10'/>"
        + "<uppercase min='1'/><special min='1' max='2'/><age max='30'/></constraints></rule></passwordRules>"});
    rules = new UserSecurityPasswordRulesXmlBuilder("rules", instance).build();
  }

  @Test
  void rulesTestAndGeneratePasswords() throws Exception {
    UserSecurityPasswordRule defaultRule = rules.getDefaultRule();
    // "abcdef12" has 8 characters and 2 digits; "abcdefg1" has only one digit.
    assertTrue(defaultRule.testPassword("abcdef12"));
    assertFalse(defaultRule.testPassword("abcdefg1"));
    UserSecurityPasswordRule admin = rules.getRule(5L);
    // The admin rule rejects this for lacking an uppercase letter and a special character.
    // "Abcdefgh!1" has 10 characters, one uppercase letter and one "!", while "Abcdefgh!!!" has
    // three specials, over the maximum of 2.
    assertFalse(admin.testPassword("abcdefghi1"));
    assertTrue(admin.testPassword("Abcdefgh!1"));
    assertFalse(admin.testPassword("Abcdefgh!!!"));
    // Each rule's generated password must pass that same rule.
    for (UserSecurityPasswordRule rule : new UserSecurityPasswordRule[] {defaultRule, admin}) {
      String password = rule.generatePasswordForRule();
      assertTrue(rule.testPassword(password), password);
    }
  }

  @Test
  void rolesResolveByIdAndNameAndUnknownAreLeftOut() {
    UserSecurityPasswordRule admin = rules.getRule(7L);
    // The role named ghost has no row in P_ROLES, so only ids 7 and 5 remain.
    assertEquals(Set.of(7L, 5L), admin.getRoleIds());
    assertSame(admin, rules.getRule(5L));
    // A role no rule lists falls back to the default rule.
    assertSame(rules.getDefaultRule(), rules.getRule(99L));
  }

  @Test
  void constraintBounds() throws Exception {
    // The registered "digits" class is built with a minimum of 1 and a maximum of 2. So "abc" (0
    // digits) and "123" (3 digits) fail, and "a1b2" (2 digits) passes.
    UserSecurityCountConstraint digits = UserSecurityCountConstraint.getRegisteredConstraints().get("digits")
        .getConstructor(Long.class, Long.class).newInstance(1L, 2L);
    assertFalse(digits.testPassword("abc"));
    assertTrue(digits.testPassword("a1b2"));
    assertFalse(digits.testPassword("123"));
    assertTrue(Character.isDigit(digits.getValidCharacter()));
  }

  @Test
  void expiredPassword() throws Exception {
    instance.getPalioConnector().write("merge into P_USERS (ID, LOGIN, PASSWORD_DATE) values (1, 'bob', ?)",
        new Object[] {new Date(System.currentTimeMillis() - 40 * DAY)});
    UserSecurityPasswordRule admin = rules.getRule(5L);
    // Age is measured up to the date given. The password set 40 days ago is over the 30-day limit
    // now, but only 20 days old relative to a date 20 days back.
    assertFalse(admin.testUserPasswordAge(instance.getPalioConnector().getUser("bob"), new Date()));
    assertTrue(admin.testUserPasswordAge(instance.getPalioConnector().getUser("bob"), new Date(System.currentTimeMillis() - 20 * DAY)));
    // The default rule has no age constraint, so the same old password passes.
    assertTrue(rules.getDefaultRule().testUserPasswordAge(instance.getPalioConnector().getUser("bob"), new Date()));
  }
}
