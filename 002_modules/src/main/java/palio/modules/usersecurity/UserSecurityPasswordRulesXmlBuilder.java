/*
 * Builds a UserSecurityPasswordRules set from an XML configuration object stored in the instance
 * under this builder's object code. getXmlSource loads that object's text. buildFromDocument walks
 * each /passwordRules/rule element, reading its roles, the count constraints whose element names
 * are registered in UserSecurityCountConstraint, and an optional age constraint into a new rule.
 * The first rule left with no roles becomes the default, and every rule is added to the set. An
 * unresolvable role or a broken constraint is logged and skipped, while an XPath evaluation error
 * makes the whole build return null.
 */
package palio.modules.usersecurity;

import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.util.Set;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import jpalio.commons.builder.PalioObjectXmlGenericBuilder;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import palio.Instance;
import palio.PalioException;
import palio.modules.Palio;
import palio.modules.usersecurity.constraints.UserSecurityAgeConstraint;
import palio.modules.usersecurity.constraints.UserSecurityCountConstraint;

public class UserSecurityPasswordRulesXmlBuilder extends PalioObjectXmlGenericBuilder<UserSecurityPasswordRules> {

    /**
     * Names of the registered count constraints; each is used as a child element name under
     * ./constraints when selecting constraint nodes.
     */
    private Set<String> minMaxConstraints =
            UserSecurityCountConstraint.getRegisteredConstraints().keySet();

    /**
     * Instance reference.
     */
    private Instance instance;

    /**
     * XPath, one for each thread, since an XPath is not thread-safe.
     */
    private static final ThreadLocal<XPath> xpath =
            ThreadLocal.withInitial(() -> XPathFactory.newInstance().newXPath());

    Logger logger;

    public UserSecurityPasswordRulesXmlBuilder(String objectCode, Instance instance) {
        super(objectCode);
        // Log category "userSecurity" is shared with the rules and every rule built here.
        logger = palio.Logger.getLogger(instance, "userSecurity");
        this.instance = instance;
    }

    @Override
    protected UserSecurityPasswordRules buildFromDocument(Document document) {
        UserSecurityPasswordRules rules = new UserSecurityPasswordRules(logger);

        try {
            // Absolute path, so only rule elements directly under the root passwordRules element
            // are read.
            NodeList rulesList = (NodeList) getXPath().evaluate(
                    "/passwordRules/rule", document, XPathConstants.NODESET);

            for (int ruleIndex = 0; ruleIndex < rulesList.getLength(); ++ruleIndex) {
                logger.info("Rule read.");
                Node ruleNode = rulesList.item(ruleIndex);
                UserSecurityPasswordRule rule = new UserSecurityPasswordRule(logger);

                {
                    NodeList rolesList = (NodeList) getXPath().evaluate("./roles/role",
                            ruleNode, XPathConstants.NODESET);

                    for (int roleIndex = 0; roleIndex < rolesList.getLength(); ++roleIndex) {
                        logger.info("  Role read.");
                        Node roleNode = rolesList.item(roleIndex);
                        // getAttribute turns a missing or empty id into null, which triggers the
                        // lookup by name below.
                        Long roleId = Palio.toLong(getAttribute(roleNode, "id"));
                        String roleName = getAttribute(roleNode, "name");
                        logger.info("    name: " + roleName);

                        // Resolve role id by name when attribute "id" is missing
                        if (roleId == null) {
                            try {
                                // A failed lookup leaves roleId null, so the role is skipped and
                                // the rule may end up with no roles.
                                roleId = instance.getPalioConnector().getRole(roleName).getID();
                            } catch (PalioException pe) {
                                // can safely omit - for "if" below it will be same as unresolved id
                            }
                        }

                        logger.info("    id: " + roleId);
                        if (roleId != null) {
                            rule.addRole(roleId);
                        }
                    }
                }

                {
                    /* Build xpath like
                     *  constraint1 | constraint2 | constraint3
                     * from list of constraintNames
                     */
                    StringBuilder minMaxConstraintSelector = new StringBuilder();
                    // Example: with registered names x and y the selector becomes "./constraints/x
                    // | ./constraints/y", so one query returns every registered constraint element
                    // of the rule.
                    for (String constraintName : minMaxConstraints) {
                        if (minMaxConstraintSelector.length() != 0) {
                            minMaxConstraintSelector.append(" | ");
                        }
                        minMaxConstraintSelector.append("./constraints/").append(constraintName);
                    }

                    if (minMaxConstraintSelector.length() != 0) {
                        /* Stringbuilder is not empty - there is at least
                         * one constraint => evaluate this xpath
                         */
                        NodeList constraintsList = (NodeList) getXPath().evaluate(
                                minMaxConstraintSelector.toString(),
                                ruleNode, XPathConstants.NODESET);

                        for (int constraintIndex = 0; constraintIndex < constraintsList.getLength(); ++constraintIndex) {
                            logger.info("  Constraint read.");
                            Node constraintNode = constraintsList.item(constraintIndex);

                            // The element name is the registry key, used both to find the class
                            // and as the rule's map key. A repeated element therefore replaces the
                            // earlier constraint.
                            String constrainName = constraintNode.getNodeName();
                            logger.info("    name: " + constrainName);
                            // Either bound is null when its attribute is absent or empty; a null
                            // bound is not checked by the rule.
                            Long min = Palio.toLong(getAttribute(constraintNode, "min"));
                            Long max = Palio.toLong(getAttribute(constraintNode, "max"));

                            Class<? extends UserSecurityCountConstraint> constraintClass =
                                    UserSecurityCountConstraint.getRegisteredConstraints().get(
                                    constrainName);
                            if (constraintClass != null) {
                                try {
                                    // The registered class needs a public (Long, Long)
                                    // constructor; if it lacks one or construction fails, the
                                    // error is logged and only this constraint is dropped.
                                    Constructor<? extends UserSecurityCountConstraint> constraintConstructor = constraintClass.getConstructor(Long.class, Long.class);
                                    UserSecurityCountConstraint constraintInstance = constraintConstructor.newInstance(min, max);
                                    rule.addConstraint(constrainName, constraintInstance);
                                    logger.info("    Constraint added: " + constraintInstance.toString());
                                } catch (Exception e) {
                                    logger.error("    Constraint " + constrainName + " cannot be added error ocured: ", e);
                                }
                            } else {
                                logger.warn("    Constraint " + constrainName + " has no registered class.");
                            }
                        }
                    }
                }

                {
                    NodeList ageConstraintsList = (NodeList) getXPath().evaluate("./constraints/age",
                            ruleNode, XPathConstants.NODESET);

                    if (ageConstraintsList.getLength() > 0) {
                        // only the first age constraint is used
                        Node ageConstraintNode = ageConstraintsList.item(0);
                        try {
                            // A missing or empty max attribute passes null to the constraint.
                            UserSecurityAgeConstraint ageConstraint = new UserSecurityAgeConstraint(Palio.toLong(getAttribute(ageConstraintNode, "max")));
                            rule.setAgeConstraint(ageConstraint);
                            logger.info("    Constraint added: " + ageConstraint.toString());
                        } catch (Exception e) {
                            logger.error("    Age constraint cannot be added error ocured: ", e);
                        }
                    }
                }

                // This assures one default rule
                if (rules.getDefaultRule() == null && rule.getRoleIds().isEmpty()) {
                    // A rule whose role names all failed to resolve also has an empty role set, so
                    // it can become the default too.
                    logger.info("  Used as default.");
                    rules.setDefaultRule(rule);
                }

                // The default rule is still added to the general rule list like any other rule.
                rules.addRule(rule);
            }

            return rules;
        } catch (XPathExpressionException e) {
            // No partial rule set is returned: any XPath failure makes the build yield null.
            logger.error("Configuration builder error ocured: ", e);
        }
        return null;
    }

    protected InputSource getXmlSource() {
        try {
            logger.info("Configuration object code: " + getObjectCode());
            // This id is only logged; the same lookup is repeated to fetch the object's tag
            // content.
            Long id = this.instance.getElementByCodeCache().getElementByCode(2, getObjectCode());
            logger.debug("Configuration object id: " + id);
            String content = this.instance.getObject(
                    this.instance.getElementByCodeCache().getElementByCode(2, getObjectCode())).getTag();
            logger.debug("Configuration object content:\n" + content);
            return new InputSource(new StringReader(content));
        } catch (Exception ex) {
            // Any failure, including an unknown object code, is thrown as an unchecked
            // RuntimeException.
            throw new RuntimeException("Unable to load jPALIO object content");
        }
    }

    /**
     * Created lazily for each thread and shared by every builder instance on it.
     */
    private static XPath getXPath() {
        return xpath.get();
    }

    private static String getAttribute(Node node, String attributeName) throws XPathExpressionException {
        // Evaluated as a string, so an absent attribute gives an empty string; both absent and
        // empty values come back as null.
        String value = getXPath().evaluate("@" + attributeName, node);
        return value == null || value.equals("") ? null : value;
    }
}
