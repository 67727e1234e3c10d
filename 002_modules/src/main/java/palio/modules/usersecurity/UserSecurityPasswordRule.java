package palio.modules.usersecurity;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.log4j.Logger;

import palio.modules.usersecurity.constraints.UserSecurityAgeConstraint;
import palio.modules.usersecurity.constraints.UserSecurityCountConstraint;
import palio.pelements.PUser;

public class UserSecurityPasswordRule {

    /**
     * Roles for password rule.
     */
    private Set<Long> roleIds = new HashSet<Long>();
    /**
     * Constraints map. At this moment map can contain only constraint
     * for minimal or maximal occurence of character.
     * Key is constraint's name.
     */
    private Map<String, UserSecurityCountConstraint> countConstraints =
            new HashMap<String, UserSecurityCountConstraint>();
    /**
     * Age constraint.
     */
    private UserSecurityAgeConstraint ageConstraint;

    /**
     * Logger.
     */
    private Logger logger;

    /**
     * Shared by all rules and used only to shuffle the generated password.
     */
    private static Random random = new SecureRandom();

    public UserSecurityPasswordRule(Logger logger) {
        this.logger = logger;
    }

    /**
     * Test password against specified constraint which is often one of
     * constraints defined for this rule (@see countConstraints).
     * @throws UserSecurityException
     */
    public boolean testCountConstraint(String password, UserSecurityCountConstraint constraint) throws UserSecurityException {
        // A null constraint counts as passed.
        if (constraint != null) {
            logger.debug("Testing constraint: " + constraint.toString());
            return constraint.testPassword(password);
        } else {
            logger.warn("Testing null constraint, returning true.");
            return true;
        }
    }

    /**
     * Test password against one of constraints which is defined
     * for this rule (@see countConstraints). The constraint is identified
     * by its name.
     * @param password tested password
     * @param constraintName name of constraint to test with
     * @return true if password match constraint rule
     * @throws UserSecurityException if rule or constraint is incorrectly defined
     */
    public boolean testCountConstraint(String password, String constraintName) throws UserSecurityException {
        UserSecurityCountConstraint constraint = countConstraints.get(constraintName);
        if (constraint == null) {
            // An unknown constraint name counts as passed, not as a failure.
            logger.warn("Constraint " + constraintName + "doesnt exist, returning true.");
            return true;
        } else {
            return testCountConstraint(password, constraint);
        }
    }

    /**
     * Test tested password against rule and all its constraints.
     * All constraints must be true to be rule true, however, first failed
     * constraint omit testing rest constraints.
     * @param password tested password
     * @return true iff password match all constraints for this rule
     * @throws UserSecurityException if rule or constraint is incorrectly defined
     */
    public boolean testPassword(String password) throws UserSecurityException {
        if (password == null) {
            return false;
        }
        // The constraints come in HashMap order, so which failure is logged first can vary. The
        // boolean result does not.
        for (Map.Entry<String, UserSecurityCountConstraint> constraintEntry : countConstraints.entrySet()) {
            logger.debug("Testing constraint...");
            if (!testCountConstraint(password, constraintEntry.getValue())) {
                logger.debug("Testing constraint failed, omiting others.");
                return false;
            }
        }
        return true;
    }

    /**
     * Test user's password age against the age constraint; passes when
     * no age constraint is defined.
     * @param user user to test
     * @param currentDate reference date for the age check
     * @throws UserSecurityException
     */
    public boolean testUserPasswordAge(PUser user, Date currentDate) throws UserSecurityException {
        if (ageConstraint == null) {
            logger.warn("Age constraint doesnt exist, returning true.");
            return true;
        } else {
            return ageConstraint.testUserPasswordAge(user, currentDate);
        }
    }

    /**
     * Get roles for password rule.
     */
    public Set<Long> getRoleIds() {
        return roleIds;
    }

    /**
     * Check if this password rule has specified role.
     * @param id role id
     * @return true iff rule has role
     */
    public boolean hasRole(Long id) {
        return roleIds.contains(id);
    }

    /**
     * Add role to this password rule.
     * @param id role id
     */
    public void addRole(Long id) {
        roleIds.add(id);
    }

    /**
     * Get password constraints defined for this rule.
     */
    public Map<String, UserSecurityCountConstraint> getConstraints() {
        // This is a read-only view. Constraints can be added only through addConstraint, and a
        // name that is already used is replaced.
        return Collections.unmodifiableMap(countConstraints);
    }

    /**
     * Add constraint for this password rule.
     */
    public void addConstraint(String name, UserSecurityCountConstraint constraint) {
        countConstraints.put(name, constraint);
    }

    public void setAgeConstraint(UserSecurityAgeConstraint constraint) {
        ageConstraint = constraint;
    }

    /**
     * generatePasswordStep returns null when it gets stuck. testPassword(null) is false, so the
     * exception below covers that case too.
     */
    public String generatePasswordForRule() throws UserSecurityException {
        String password = shufflePassword(generatePasswordStep(getConstraints().values(), ""));

        if (!testPassword(password)) {
            throw new UserSecurityException("Constraints are preventing generate valid password. Check their integrity.");
        }

        return password;
    }

    /**
     * Generates new password for this rule in recursive way - get next
     * character which could possibly match candidate and call this method
     * again with it as new candidate. Null will be returned if no next
     * character can be appended.
     * @param constraints list of constraints used as base for generation
     * @param candidate initial or partial candidate (for new call)
     * @return generated (unshuffled) password or null if no one can be generated
     */
    private String generatePasswordStep(Collection<UserSecurityCountConstraint> constraints, String candidate) throws UserSecurityException {
        // The recursion stops once the candidate meets every constraint. A null candidate is
        // passed up unchanged.
        if (candidate == null || testPassword(candidate)) {
            return candidate;
        } else {
            try {
                // Each call appends at most one character. Example: with a single constraint of
                // min 2 digits, "" becomes "d", then "dd", then passes. A max bound that is
                // already exceeded makes generation give up.
                for (UserSecurityCountConstraint constraint : constraints) {
                    // Check possibility to add valid character - nothing should
                    // be added if char exceeds MAX allowed character count
                    if (violatesMaxBound(candidate, constraint)) {
                        logger.debug("PG: stop: " + constraint);
                        return null;
                    }
                    // if not exceeds, check if this change password to have
                    // correct number of chars (not test conformance with other
                    // - especially MAX)
                    if (violatesMinBound(candidate, constraint)) {
                        logger.debug("PG: next: " + constraint);
                        // The appended character may push another constraint over its max. The
                        // next call detects that and returns null.
                        return generatePasswordStep(constraints, candidate + constraint.getValidCharacter());
                    }
                }
                // No minimum is unmet and no maximum is exceeded, yet testPassword failed. No
                // character choice can fix that, so generation gives up.
                logger.debug("PG: ????");
                return null;
            } catch (RuntimeException e) {
                logger.debug("PG: gerr: " + e);
                throw new UserSecurityException("Constraint failed while generating password: " + e, e);
            }
        }
    }

    /**
     * Shuffles characters in string to mix characters generated for
     * different constraints. Make it not so evident, that these are
     * just blocks of characters (not aaabbbbbbccccccc).
     */
    private String shufflePassword(String source) {
        if (source == null) {
            return null;
        }
        char[] prePerm = source.toCharArray();
        char[] postPerm = new char[prePerm.length];
        List<Integer> permDestinations = new ArrayList<Integer>(prePerm.length);
        for (int i = 0; i < prePerm.length; i++) {
            permDestinations.add(i);
        }

        // Picks a random remaining source index for each output slot. This is a uniform
        // permutation. Example: "aab" can become "aba". Length and character counts do not change.
        for (int i = 0; i < prePerm.length; i++) {
            postPerm[i] = prePerm[permDestinations.remove(random.nextInt(permDestinations.size()))];
        }

        return new String(postPerm);
    }

    /**
     * Returns true if specified password (its count) violates minimal
     * cardinality restriction for this constraint - if false then
     * this constraint is OK for specified password (but others, especially
     * those for maximal cardinality, not).
     * @return true iff constraint is violated
     */
    private boolean violatesMinBound(String password, UserSecurityCountConstraint constraint) {
        // A null min means there is no lower bound.
        if (constraint.getMin() == null) {
            return false;
        } else {
            return constraint.count(password) < constraint.getMin();
        }
    }

    /**
     * Returns true if specified password (its count) violates maximal
     * cardinality restriction for this constraint.
     * @return true iff constraint is violated
     */
    private boolean violatesMaxBound(String password, UserSecurityCountConstraint constraint) {
        // A null max means there is no upper bound.
        if (constraint.getMax() == null) {
            return false;
        } else {
            return constraint.count(password) > constraint.getMax();
        }
    }
}
