/*
 * Runs a newsletter module that keeps subscribers, groups, group memberships and messages in SQL
 * tables reached through one connector, and sends messages on background threads. The constructor
 * reads SMTP and charset settings, creates or updates the module's schema, then marks messages
 * left in status 'A' as 'I'. Message text is stored both raw and wrapped in template panels;
 * sending rewrites relative URLs in the HTML and hands the result to a MessageSender started
 * asynchronously. Senders are tracked in a shared map keyed by message ID, which the send, suspend
 * and resume calls consult so that each message has at most one sender registered at a time.
 */
package palio.modules;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import javax.mail.MessagingException;

import palio.Constants;
import palio.Instance;
import palio.Logger;
import palio.ModuleManager;
import palio.PalioException;
import palio.PalioServer;
import palio.config.PalioConfig;
import palio.connectors.SQLPalioConnector;
import palio.connectors.schema.factories.NewsletterScriptFactory;
import palio.modules.core.Module;
import palio.modules.newsletter.MessageSender;
import palio.resources.PResources;

import torn.omea.utils.Threads;

public class Newsletter extends Module implements Constants {
	/**
	 * Live senders keyed by message ID. The map is passed to every MessageSender built in send, so
	 * it may be read or changed from sender threads as well; the synchronized wrapper makes each
	 * single call atomic, and putIfAbsent in send runs under the same lock.
	 */
	private Map<Long, MessageSender> currentThreads = Collections.synchronizedMap(new HashMap<Long, MessageSender>());
	private final SQLPalioConnector connector;
	/**
	 * Key looked up in the Global module by fixRelativeUrls to find the host put into rewritten
	 * URLs.
	 */
	public static final String PARAM_CMS_NEWSLETTER_HOST = "CMS_NEWSLETTER_HOST";

	static {
		// Runs once, when the class is loaded, registering this class with the module manager
		// under the name "newsletter".
		ModuleManager.registerModule("newsletter", Newsletter.class, 3);
	}

	@Override
	public String getVersion() {
		// This string is also passed to createOrUpdateDatabaseForModule in the constructor, so it
		// is tied to the schema update for this module.
		return "1.3.4";
	}

	/**
	 * Reads configuration before touching the database: "smtp_host" falls back to "smtp_server",
	 * and "charset" falls back to the platform charset. The connector named by "connector", or
	 * "data" if unset, must be a SQLPalioConnector, or the cast fails.
	 */
	public Newsletter(Instance instance, Properties parameters) throws PalioException {
		super(instance, parameters);

		/* configuration parameters */
		String smtpHost = getConfigParam("smtp_host");
		String smtpPort = getConfigParam("smtp_port");
		String charset = getConfigParam("charset");

		if (smtpHost == null) {
			smtpHost = getConfigParam("smtp_server");
		}
		if (charset == null) {
			charset = PalioConfig.getCharset();
		}

		this.smtpHost = smtpHost;
		this.charset = charset;
		// The port stays null when "smtp_port" is unset; a value that is not a whole number makes
		// Long.valueOf throw and the module is not built.
		if(smtpPort!=null) this.smtpPort = Long.valueOf(smtpPort);

		String connectorParam = getConfigParam("connector");
		this.connector = (SQLPalioConnector)instance.getConnector(connectorParam != null ? connectorParam : "data");

		// The schema is created or updated before the status query below, so the NL_ tables exist
		// when it runs.
		this.connector.createOrUpdateDatabaseForModule(false, "newsletter", getVersion(), new NewsletterScriptFactory());

		// messages left in sending state are marked as interrupted
		Iterator i = this.connector.read("select ID from NL_MESSAGES where STATUS in ('A')").iterator();
		while(i.hasNext()) {
			Object[] msg = (Object[])i.next();
			this.connector.write("update NL_MESSAGES set STATUS='I' where ID=?",new Object[] {msg[0]});
		}

	}

	/**
	 * Inserts a subscriber with status "C" and content format 'T'; a null address returns null and
	 * writes nothing. The ID comes from the sequence before the insert and is returned to the
	 * caller.
	 */
	public Long createSubscriber(String emailAddress, String firstName,
			String lastName, String company, String phoneNumber,
			String activationKey) throws PalioException {
		if (emailAddress == null) {
			return null;
		}
		Long ID = connector.getSequence("NL_SUBSCRIBERS_S");
		connector.write("insert into NL_SUBSCRIBERS (ID,CREATED_DATE,STATUS,EMAIL_ADDRESS,FIRST_NAME,LAST_NAME,COMPANY,PHONE_NUMBER,CONTENT_FORMAT,ACTIVATION_KEY)"
				+ "values(?,?,?,?,?,?,?,?,'T',?)", new Object[] { ID,
				new Date(), "C", emailAddress, firstName, lastName,
				company, phoneNumber, activationKey });
		return ID;
	}

	/**
	 * Same insert with every column filled in, but checked first: content format must be "T" or
	 * "H" and type must be "R", "F" or "P". For example type "X" returns null and no row or
	 * sequence value is used.
	 */
	public Long createSubscriber(String emailAddress, String firstName,
			String lastName, String company, String phoneNumber, String fax,
			String address, String city, String postalCode, String country, String type,
			String contentFormat, String activationKey, Long branchID) throws PalioException {
		if (emailAddress == null) {
			return null;
		}
		if (!("T".equals(contentFormat) || "H".equals(contentFormat))) {
			return null;
		}
		if (!("R".equals(type) || "F".equals(type) || "P".equals(type))) {
			return null;
		}
		Long ID = connector.getSequence("NL_SUBSCRIBERS_S");
		connector.write("insert into NL_SUBSCRIBERS (ID,CREATED_DATE,STATUS,EMAIL_ADDRESS,FIRST_NAME,LAST_NAME,"
			+ "COMPANY,PHONE_NUMBER,FAX,ADDRESS,CITY,POSTAL_CODE,COUNTRY,TYPE,CONTENT_FORMAT,ACTIVATION_KEY,BRANCH_ID)"
			+ " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[] { ID,
			new Date(), "C", emailAddress, firstName, lastName,
			company, phoneNumber, fax, address, city, postalCode, country, type,
				contentFormat, activationKey, branchID });
		return ID;
	}

	/**
	 * Silently does nothing when the ID or address is null; rows with status 'D' are never
	 * changed. The other values are written as given, with no check.
	 */
	public void updateSubscriber(Long subscriberID, String emailAddress,
			String firstName, String lastName, String company,
			String phoneNumber, String activationKey) throws PalioException {
		if (subscriberID == null || emailAddress == null) {
			return;
		}
		connector.write("update NL_SUBSCRIBERS set EMAIL_ADDRESS=?,FIRST_NAME=?,LAST_NAME=?,COMPANY=?,PHONE_NUMBER=?,ACTIVATION_KEY=? where ID=? and STATUS<>'D'",
				new Object[] { emailAddress, firstName, lastName, company,
						phoneNumber, activationKey, subscriberID });
	}

	/**
	 * Applies the same format and type checks as the long createSubscriber, returning without a
	 * write when they fail. The SET list names COUNTRY before POSTAL_CODE, and the parameter array
	 * follows that order, so the two must be kept in step.
	 */
	public void updateSubscriber(Long subscriberID, String emailAddress,
			String firstName, String lastName, String company, String phoneNumber,
			String fax, String address, String city, String postalCode, String country, String type,
			String contentFormat, String activationKey, Long branchID) throws PalioException {
		if (subscriberID == null || emailAddress == null) {
			return;
		}
		if (!("H".equals(contentFormat) || "T".equals(contentFormat))) {
			return;
		}
		if (!("P".equals(type) || "F".equals(type) || "R".equals(type))) {
			return;
		}
		connector.write("update NL_SUBSCRIBERS set EMAIL_ADDRESS=?,FIRST_NAME=?,LAST_NAME=?,COMPANY=?,"
			+ "PHONE_NUMBER=?,FAX=?,ADDRESS=?,CITY=?,COUNTRY=?,POSTAL_CODE=?,TYPE=?,CONTENT_FORMAT=?,ACTIVATION_KEY=?,BRANCH_ID=?"
			+ " where ID=? and STATUS<>'D'", new Object[] { emailAddress,
					firstName, lastName, company, phoneNumber, fax, address, city, country, postalCode, type,
					contentFormat, activationKey, branchID, subscriberID });
	}

	/**
	 * Sets status 'A' without any key check; rows with status 'D' stay as they are.
	 */
	public void activateSubscriber(Long subscriberID) throws PalioException {
		if (subscriberID == null) {
			return;
		}
		connector.write("update NL_SUBSCRIBERS set STATUS='A' where ID=? and STATUS<>'D'",
				new Object[] { subscriberID });
	}

	/**
	 * Activates only when a row is found and the given key is non-null and equal to the stored
	 * one; any other case throws the wrong-key error. The key lookup ignores status, so a
	 * subscriber with status 'D' passes the check but the update in activateSubscriber(Long)
	 * leaves the row unchanged.
	 */
	public void activateSubscriber(Long subscriberID, String activationKey) throws PalioException {
		if (subscriberID == null && activationKey == null) {
			return;
		}
		Object[] rslt = connector.readLine("select ACTIVATION_KEY from NL_SUBSCRIBERS where ID=?", new Object[] {subscriberID});
		if(rslt != null && activationKey != null && activationKey.equals(rslt[0])) {
			activateSubscriber(subscriberID);
		} else {
			throw new PalioException(PResources.get("Module.Newsletter.Error.WrongActivationKey"));
		}
	}

	/**
	 * Sets status 'B' and stamps BLOCKED_DATE with the current time; a row with status 'D' is left
	 * alone.
	 */
	public void blockSubscriber(Long subscriberID) throws PalioException {
		if (subscriberID == null) {
			return;
		}

		connector.write("update NL_SUBSCRIBERS set STATUS='B',BLOCKED_DATE=? where ID=? and STATUS<>'D'",
				 new Object[] { new Date(), subscriberID });
	}

	/**
	 * Soft delete: the row stays with status 'D' and a DELETED_DATE, and the reads below leave it
	 * out because they filter on STATUS<>'D'.
	 */
	public void deleteSubscriber(Long subscriberID) throws PalioException {
		if (subscriberID == null) {
			return;
		}

		connector.write("update NL_SUBSCRIBERS set STATUS='D', DELETED_DATE=? where ID=? and STATUS<>'D'", new Object[] { new Date(), subscriberID });
	}

	/**
	 * Returns null when no row matches. The column order here is the same one used by the three
	 * subscriber list queries below.
	 */
	public Object[] getSubscriber(Long subscriberID) throws PalioException {
		return connector.readLine("select ID,STATUS,ACTIVATION_KEY,EMAIL_ADDRESS,FIRST_NAME,LAST_NAME,COMPANY,PHONE_NUMBER,CREATED_DATE,BLOCKED_DATE,FAX,ADDRESS,CITY,COUNTRY,POSTAL_CODE,TYPE,CONTENT_FORMAT,BRANCH_ID from NL_SUBSCRIBERS where STATUS<>'D' and ID=?",
				new Object[] { subscriberID });
	}

	public LinkedList getSubscribers() throws PalioException {
		return connector
				.read("select ID,STATUS,ACTIVATION_KEY,EMAIL_ADDRESS,FIRST_NAME,LAST_NAME,COMPANY,PHONE_NUMBER,CREATED_DATE,BLOCKED_DATE,FAX,ADDRESS,CITY,COUNTRY,POSTAL_CODE,TYPE,CONTENT_FORMAT,BRANCH_ID from NL_SUBSCRIBERS where STATUS<>'D'");
	}

	/**
	 * Excludes only subscribers with status 'D', so blocked and unactivated subscribers in the
	 * group are returned too.
	 */
	public LinkedList getSubscribersInGroup(Long groupID) throws PalioException {
		return connector
				.read("select S.ID,S.STATUS,S.ACTIVATION_KEY,S.EMAIL_ADDRESS,S.FIRST_NAME,S.LAST_NAME,S.COMPANY,S.PHONE_NUMBER,S.CREATED_DATE,"
						+ "S.BLOCKED_DATE,S.FAX,S.ADDRESS,S.CITY,S.COUNTRY,S.POSTAL_CODE,S.TYPE,S.CONTENT_FORMAT,S.BRANCH_ID"
						+ " from NL_SUBSCRIBERS S, NL_SUBSCRIBER_GROUPS G where S.ID=G.SUBSCRIBER_ID and G.GROUP_ID=? and S.STATUS<>'D'",
						new Object[] { groupID });
	}

	/**
	 * Unlike getSubscribersInGroup, only subscribers with status 'A' are returned.
	 */
	public LinkedList getSubscribersNotInGroup(Long groupID) throws PalioException {
		return connector
				.read("select ID,STATUS,ACTIVATION_KEY,EMAIL_ADDRESS,FIRST_NAME,LAST_NAME,COMPANY,PHONE_NUMBER,"
						+ "CREATED_DATE,BLOCKED_DATE,FAX,ADDRESS,CITY,COUNTRY,POSTAL_CODE,TYPE,CONTENT_FORMAT,BRANCH_ID"
						+ " from NL_SUBSCRIBERS where"
						+ " ID not in (select SUBSCRIBER_ID from NL_SUBSCRIBER_GROUPS where GROUP_ID=? and STATUS='A') and STATUS='A'",
						new Object[] { groupID });
	}

	/**
	 * New groups start in status "A"; a null name returns null and writes nothing.
	 */
	public Long createGroup(String name) throws PalioException {
		if (name == null) {
			return null;
		}
		Long ID = connector.getSequence("NL_GROUPS_S");
		connector.write("insert into NL_GROUPS (ID,CREATED_DATE,STATUS,NAME)values(?,?,?,?)",
				new Object[] { ID, new Date(), "A", name });
		return ID;
	}

	/**
	 * Stores the given status as it is, with no check, and may store a null template ID.
	 */
	public Long createGroup(String name, Long templateID, String status) throws PalioException {
		if (name == null) {
			return null;
		}
		Long ID = connector.getSequence("NL_GROUPS_S");
		connector.write("insert into NL_GROUPS (ID,CREATED_DATE,STATUS,NAME,TEMPLATE_ID)values(?,?,?,?,?)",
				new Object[] { ID, new Date(), status, name, templateID });
		return ID;
	}

	public void updateGroup(Long groupID, String groupName) throws PalioException {
		if (groupID == null || groupName == null) {
			return;
		}
		connector.write("update NL_GROUPS set NAME=? where ID=? and STATUS<>'D'",
				new Object[] { groupName, groupID });
	}

	/**
	 * Also overwrites TEMPLATE_ID, which may be set to null; the null check covers only the ID and
	 * the name.
	 */
	public void updateGroup(Long groupID, String groupName, Long templateID) throws PalioException {
		if (groupID == null || groupName == null) {
			return;
		}
		connector.write("update NL_GROUPS set NAME=?, TEMPLATE_ID=? where ID=? and STATUS<>'D'",
				new Object[] { groupName, templateID, groupID });
	}

	public void deleteGroup(Long groupID) throws PalioException {
		if (groupID == null) {
			return;
		}

		connector.write("update NL_GROUPS set STATUS='D', DELETED_DATE=? where ID=? and STATUS<>'D'",
				new Object[] { new Date(), groupID });
	}

	public void activateGroup(Long groupID) throws PalioException {
		if (groupID == null) {
			return;
		}

		connector.write("update NL_GROUPS set STATUS='A' where ID=? and STATUS<>'D'",
				new Object[] { groupID });
	}

	public void blockGroup(Long groupID) throws PalioException {
		if (groupID == null) {
			return;
		}

		connector.write("update NL_GROUPS set STATUS='B',BLOCKED_DATE=? where ID=? and STATUS<>'D'",
				 new Object[] { new Date(), groupID });
	}

	public Object[] getGroup(Long groupID) throws PalioException {
		return connector.readLine("select ID,STATUS,NAME,CREATED_DATE,BLOCKED_DATE,TEMPLATE_ID from NL_GROUPS where STATUS<>'D' and ID=?",
				new Object[] { groupID });
	}

	public Object[] getGroup(String groupName) throws PalioException {
		return connector.readLine("select ID,STATUS,NAME,CREATED_DATE,BLOCKED_DATE,TEMPLATE_ID from NL_GROUPS where STATUS<>'D' and NAME=?",
				new Object[] { groupName });
	}

	public LinkedList getGroups() throws PalioException {
		return connector.read("select ID,STATUS,NAME,CREATED_DATE,BLOCKED_DATE,TEMPLATE_ID from NL_GROUPS where STATUS<>'D'");
	}

	/**
	 * A plain insert with no check for an existing pair; any uniqueness rule is left to the table.
	 */
	public void subscribeGroup(Long subscriberID, Long groupID) throws PalioException {
		if (subscriberID == null || groupID == null) {
			return;
		}
		connector.write("insert into NL_SUBSCRIBER_GROUPS (SUBSCRIBER_ID,GROUP_ID)values(?,?)",
				new Object[] { subscriberID, groupID });
	}

	public void unsubscribeGroup(Long subscriberID, Long groupID) throws PalioException {
		if (subscriberID == null || groupID == null) {
			return;
		}
		connector.write("delete from NL_SUBSCRIBER_GROUPS where SUBSCRIBER_ID=? and GROUP_ID=?",
				new Object[] { subscriberID, groupID });
	}

	/**
	 * Replaces all of a subscriber's memberships in one transaction: first deletes them, then
	 * inserts one row per entry. Entries that are not Long are parsed from their string form, e.g.
	 * "12" becomes 12L. A PalioException rolls everything back and is rethrown; a value that does
	 * not parse throws NumberFormatException, which passes the catch so that only transactionStop
	 * runs for it.
	 */
	public void setSubscribedGroups(Long subscriberID, Object[] groupIDs) throws PalioException {
		connector.transactionStart();
		try {
			connector.write("delete from NL_SUBSCRIBER_GROUPS where SUBSCRIBER_ID=?",
					new Object[] { subscriberID });

			// One parameter array is reused for each insert, with only the group slot changed each
			// time round the loop.
			Object[] tab = { subscriberID, null };
			for (int i = groupIDs.length - 1; i >= 0; i--) {
				if (groupIDs[i] instanceof Long) {
					tab[1] = groupIDs[i];
				} else {
					tab[1] = Long.valueOf(groupIDs[i].toString());
				}
				connector.write("insert into NL_SUBSCRIBER_GROUPS (SUBSCRIBER_ID,GROUP_ID)values(?,?)", tab);
			}
			connector.commit();
		} catch (PalioException ex) {
			connector.rollback();
			throw ex;
		} finally {
			connector.transactionStop();
		}
	}

	public LinkedList getSubscribedGroups(Long subscriberID) throws PalioException {
		// Only groups with status 'A' are returned, as ID and name pairs.
		return connector.read("select G.ID,G.NAME from NL_GROUPS G,NL_SUBSCRIBER_GROUPS SG where G.ID=SG.GROUP_ID and SG.SUBSCRIBER_ID= ? and G.STATUS='A'",
				new Object[] { subscriberID });
	}

	public LinkedList getUnsubscribedGroups(Long subscriberID) throws PalioException {
		return connector.read("select ID,NAME from NL_GROUPS where ID not in (select GROUP_ID from NL_SUBSCRIBER_GROUPS where SUBSCRIBER_ID=? and STATUS='A') and STATUS='A'",
				new Object[] { subscriberID });
	}

	/**
	 * Wraps text content in the template's four text panels. With no template row or null content,
	 * the content comes back unchanged. Each template column holds a panel ID, and a panel that is
	 * missing or has status 'D' adds nothing. For example header "H", footer "F" and content "C",
	 * with no north or south panel, give "H\n\nC\n\nF".
	 */
	private String prepareTEXTMessage(String content, Long templateID) throws PalioException {
		Object[] template = connector.readLine("select TXT_HEADER,TXT_NORTH,TXT_SOUTH,TXT_FOOTER from NL_TEMPLATES where ID=? and STATUS<>'D'",
				new Object[] { templateID });
		if (template == null || content == null) {
			return content;
		}
		Object[] txt_header = connector.readLine("select CONTENT from NL_PANELS where ID=? and STATUS<>'D'", new Object[] { template[0] });
		Object[] txt_north = connector.readLine("select CONTENT from NL_PANELS where ID=? and STATUS<>'D'", new Object[] { template[1] });
		Object[] txt_south = connector.readLine("select CONTENT from NL_PANELS where ID=? and STATUS<>'D'", new Object[] { template[2] });
		Object[] txt_footer = connector.readLine("select CONTENT from NL_PANELS where ID=? and STATUS<>'D'", new Object[] { template[3] });
		return new StringBuffer(txt_header == null ? "" : ((String) txt_header[0] + "\n\n"))
			.append(txt_north == null ? "" : ((String) txt_north[0] + "\n\n"))
			.append(content).append("\n\n")
			.append(txt_south == null ? "" : ((String) txt_south[0] + "\n\n"))
			.append(txt_footer == null ? "" : (String) txt_footer[0])
			.toString();
	}

	/**
	 * Builds an HTML table around the content from up to six panels looked up by ID, as in
	 * prepareTEXTMessage. Header, north, south and footer rows span every column; west and east
	 * become 25% side cells beside the content cell.
	 */
	private String prepareHTMLMessage(String content, Long templateID) throws PalioException {
		Object[] template = connector.readLine(
			"select HTML_HEADER,HTML_NORTH,HTML_WEST,HTML_EAST,HTML_SOUTH,HTML_FOOTER from NL_TEMPLATES where ID=? and STATUS<>'D'",
			new Object[]{templateID});

		if (template == null || content == null) {
			return content;
		}

		Object[] html_header = connector.readLine("select CONTENT from NL_PANELS where ID=? and STATUS<>'D'", new Object[]{template[0]});
		Object[] html_north = connector.readLine("select CONTENT from NL_PANELS where ID=? and STATUS<>'D'", new Object[]{template[1]});
		Object[] html_west = connector.readLine("select CONTENT from NL_PANELS where ID=? and STATUS<>'D'", new Object[]{template[2]});
		Object[] html_east = connector.readLine("select CONTENT from NL_PANELS where ID=? and STATUS<>'D'", new Object[]{template[3]});
		Object[] html_south = connector.readLine("select CONTENT from NL_PANELS where ID=? and STATUS<>'D'", new Object[]{template[4]});
		Object[] html_footer = connector.readLine("select CONTENT from NL_PANELS where ID=? and STATUS<>'D'", new Object[]{template[5]});

		// Column count is 1 for the content, plus one for each side panel present.
		int cols = 1;
		if (html_east != null)
			cols++;
		if (html_west != null)
			cols++;

		StringBuffer message = new StringBuffer("<html><body>");
		message.append("<table cellspacing=0 cellpadding=0 border=0>");
		if (html_header != null) {
			message.append("<tr><td colspan=").append(cols).append(">");
			message.append((String)html_header[0]);
			message.append("</td></tr>");
		}
		if (html_north != null) {
			message.append("<tr><td colspan=").append(cols).append(">");
			message.append((String)html_north[0]);
			message.append("</td></tr>");
		}
		message.append("<tr>");
		if (html_west != null) {
			message.append("<td valign=top width=25%>");
			message.append((String)html_west[0]);
			message.append("</td>");
		}
		// The content cell takes what the side cells leave: 1 column gives 100%, 2 give 75%, 3
		// give 50%.
		message.append("<td align=center valign=top width=").append(125 - cols * 25).append("%>");
		message.append(content);
		message.append("</td>");
		if (html_east != null) {
			message.append("<td valign=top width=25%>");
			message.append((String)html_east[0]);
			message.append("</td>");
		}
		message.append("</tr>");
		if (html_south != null) {
			message.append("<tr><td colspan=").append(cols).append(">");
			message.append((String)html_south[0]);
			message.append("</td></tr>");
		}
		if (html_footer != null) {
			message.append("<tr><td colspan=").append(cols).append(">");
			message.append((String) html_footer[0]);
			message.append("</td></tr>");
		}
		message.append("</table></body></html>");

		return message.toString();
	}

	/**
	 * Rewrites src attributes of tags starting with "<img" to absolute URLs.
	 */
	private String fixImgUrls(String message) throws PalioException {
		return fixRelativeUrls(message, "img", "src");
	}

	/**
	 * Rewrites href attributes of tags starting with "<a" to absolute URLs.
	 */
	private String fixLinkHrefs(String message) throws PalioException {
		return fixRelativeUrls(message, "a", "href");
	}

	// Transforms relative URLs starting with either "/palio/", current '/context-path' or '/' into absolute URLs
	// on the host given by the CMS_NEWSLETTER_HOST global (case insensitive!); "/palio/" is replaced by the current context path
	private String fixRelativeUrls(String message, String tag, String urlAttr) throws PalioException {
		// A null message becomes an empty string, not null.
		if (message == null) {
			return "";
		}

		Global global = (Global)instance.getModule("global");
		String newsletterHost = global.get(PARAM_CMS_NEWSLETTER_HOST) == null ? "127.0.0.1" : global.get(PARAM_CMS_NEWSLETTER_HOST);
		String curContextPath = PalioServer.getContextPath();
		String upperCaseMessage = message.toUpperCase();
		int index = 0;
		StringBuffer buf = new StringBuffer();
		for (;;) {
			// start of the tag
			int tagStartIndex = upperCaseMessage.indexOf("<" + tag.toUpperCase(), index);
			if (tagStartIndex == -1) {
				break;
			}
			// With no such attribute anywhere after the tag, the loop stops and the rest of the
			// message is copied unchanged.
			int urlAttrStartIndex = upperCaseMessage.indexOf(urlAttr.toUpperCase() + "=", tagStartIndex);
			if (urlAttrStartIndex == -1) {
				break;
			}
			int tagEndIndex = upperCaseMessage.indexOf(">", tagStartIndex);
			// A tag that is never closed ends the scan; the rest is copied unchanged.
			if (tagEndIndex == -1) {
				break;
			}
			// The attribute found may belong to a later tag; if it starts after this tag's '>',
			// the tag is copied unchanged.
			if (urlAttrStartIndex < tagEndIndex) {
				int urlAttrEndIndex = upperCaseMessage.indexOf(" ", urlAttrStartIndex);
				int bracketIndex = upperCaseMessage.indexOf(">", urlAttrStartIndex);
				// The attribute value ends at the first space or '>', whichever comes first.
				if (urlAttrEndIndex == -1 || bracketIndex < urlAttrEndIndex) {
					urlAttrEndIndex = bracketIndex;
				}
				int httpIndex = upperCaseMessage.indexOf("HTTP://", urlAttrStartIndex);
				// The address must begin the value, after an optional quote, so a slash inside an
				// absolute address (https://...) or inside a path without a leading slash is not taken.
				int urlValueIndex = urlAttrStartIndex + urlAttr.length() + 1;
				if (message.charAt(urlValueIndex) == '"' || message.charAt(urlValueIndex) == '\'') {
					urlValueIndex++;
				}
				String contextPath = "/palio/";
				int urlStartIndex = upperCaseMessage.indexOf(contextPath.toUpperCase(), urlAttrStartIndex);
				// Prefix lookup order is "/palio/", then the current context path, then a bare
				// "/", and each match only counts if it begins the attribute value.
				if (urlStartIndex != urlValueIndex) {
					if (curContextPath != null) {
						contextPath = curContextPath;
						urlStartIndex = upperCaseMessage.indexOf(contextPath.toUpperCase(), urlAttrStartIndex);
					}
				}
				if (urlStartIndex != urlValueIndex) {
					contextPath = "/";
					urlStartIndex = upperCaseMessage.indexOf(contextPath.toUpperCase(), urlAttrStartIndex);
				}
				if (urlStartIndex == urlValueIndex && (httpIndex == -1 || urlAttrEndIndex < httpIndex)) {
					// Text from the last position up to the start of the path is copied, then the
					// scheme and host are written in front of the path.
					buf.append(message.substring(index, urlStartIndex));
					buf.append("http://").append(newsletterHost);
					// With no context path known, "/palio/" is kept.
					if (contextPath.equals("/palio/") && curContextPath != null) {
						buf.append(curContextPath);
						// Seven characters are skipped, the length of "/palio/", so the current
						// context path takes their place.
						buf.append(message.substring(urlStartIndex + 7, tagEndIndex));
					} else {
						buf.append(message.substring(urlStartIndex, tagEndIndex));
					}
				} else {
					buf.append(message.substring(index, tagEndIndex));
				}
			} else {
				buf.append(message.substring(index, tagEndIndex));
			}
			// The next search starts at this tag's '>', which is copied by the next append or by
			// the final one.
			index = tagEndIndex;
		}
		buf.append(message.substring(index));

		return buf.toString();
	}

	/**
	 * Returns null without writing when title and both contents are null, or when groupIDs is
	 * null. Templates are applied before the transaction starts; both the wrapped and the raw text
	 * are stored, and the message starts in status "C".
	 */
	public Long createMessage(String sender, String title,
			String contentTEXT, String contentHTML, Object[] groupIDs, Long templateID) throws PalioException {
		if (title == null && contentHTML == null && contentTEXT == null) {
			return null;
		}
		if (groupIDs == null) {
			return null;
		}

		String prepContentTEXT = prepareTEXTMessage(contentTEXT, templateID);
		String prepContentHTML = prepareHTMLMessage(contentHTML, templateID);

		connector.transactionStart();
		try {
			Long ID = connector.getSequence("NL_MESSAGES_S");
			connector.write("insert into NL_MESSAGES (ID,CREATED_DATE,STATUS,TITLE,CONTENT,CONTENT_HTML,SENDER,RAW_CONTENT,RAW_CONTENT_HTML)"
					+ "values(?,?,?,?,?,?,?,?,?)", new Object[] { ID,
					new Date(), "C", title, prepContentTEXT, prepContentHTML, sender, contentTEXT, contentHTML });

			// Group IDs are written as given, with no conversion, unlike setSubscribedGroups; any
			// PalioException rolls back the message row and its group rows together.
			Object[] tab = { ID, null };
			for (int i = groupIDs.length - 1; i >= 0; i--) {
				tab[1] = groupIDs[i];
				connector.write("insert into NL_MESSAGE_GROUPS (MESSAGE_ID,GROUP_ID)values(?,?)",
						tab);
			}
			connector.commit();
			return ID;
		} catch (PalioException ex) {
			connector.rollback();
			throw ex;
		} finally {
			connector.transactionStop();
		}
	}

	/**
	 * Text-only form: no HTML content and no template.
	 */
	public Long createMessage(String sender, String title, String content,
			Object[] groupIDs) throws PalioException {
		return createMessage(sender, title, content, null, groupIDs, null);
	}

	/**
	 * Re-applies the template to both contents and changes only messages still in status 'C', so
	 * rows in any other status keep their text. A null sender makes it do nothing.
	 */
	public void updateMessage(Long messageID, String sender, String title,
			String contentTEXT, String contentHTML, Long templateID) throws PalioException {
		if (messageID == null || sender == null) {
			return;
		}

		String prepContentTEXT = prepareTEXTMessage(contentTEXT, templateID);
		String prepContentHTML = prepareHTMLMessage(contentHTML, templateID);

		connector.write("update NL_MESSAGES set SENDER=?,TITLE=?,CONTENT=?,CONTENT_HTML=?,RAW_CONTENT=?,RAW_CONTENT_HTML=? where ID=? and STATUS='C'",
				new Object[] { sender, title, prepContentTEXT, prepContentHTML, contentTEXT, contentHTML, messageID });
	}

	/**
	 * Builds an IN list from the letters A, B, C, E and F found in the argument; other letters are
	 * ignored. For example "CA" gives STATUS in ('A','C'). No recognised letter, or a null
	 * argument, returns null.
	 */
	public LinkedList getMessages(String statuses) throws PalioException {
		if (statuses == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		if (statuses.indexOf("A") >= 0)
			buf.append("'A',");
		if (statuses.indexOf("B") >= 0)
			buf.append("'B',");
		if (statuses.indexOf("C") >= 0)
			buf.append("'C',");
		if (statuses.indexOf("E") >= 0)
			buf.append("'E',");
		if (statuses.indexOf("F") >= 0)
			buf.append("'F',");
		if (buf.length() == 0) {
			return null;
		}
		// Drops the trailing comma left by the last letter appended.
		buf.setLength(buf.length() - 1);
		buf
				.insert(0,
						"select ID,STATUS,CREATED_DATE,SENDER,TITLE,CONTENT,CONTENT_HTML,RAW_CONTENT,RAW_CONTENT_HTML from NL_MESSAGES where STATUS in (");
		buf.append(")");
		return connector.read(buf.toString());
	}

	public LinkedList getMessages(Long groupID) throws PalioException {
		if (groupID == null) {
			return null;
		}
		return connector
				.read("select M.ID,M.STATUS,M.CREATED_DATE,M.SENDER,M.TITLE,M.CONTENT,M.CONTENT_HTML,M.RAW_CONTENT,M.RAW_CONTENT_HTML"
						+ " from NL_MESSAGES M, NL_MESSAGE_GROUPS G where G.MESSAGE_ID=M.ID and G.GROUP_ID=? and M.STATUS<>'D'",
						new Object[] { groupID });
	}

	/**
	 * No status filter here, so rows with status 'D' are returned as well, unlike
	 * getMessageStatus.
	 */
	public Object[] getMessage(Long messageID) throws PalioException {
		return connector.readLine("select ID,STATUS,CREATED_DATE,SENDER,TITLE,CONTENT,CONTENT_HTML,RAW_CONTENT,RAW_CONTENT_HTML from NL_MESSAGES where ID=?",
				new Object[] { messageID });
	}

	public String getMessageStatus(Long messageID) throws PalioException {
		Object[] status = connector.readLine("select STATUS from NL_MESSAGES where ID=? and STATUS<>'D'",
				new Object[] {messageID});
		return status != null ? (String)status[0] : null;
	}

	public LinkedList getMessageGroups(Long messageID) throws PalioException {
		return connector
				.read("select G.ID,G.NAME from NL_MESSAGE_GROUPS MG,NL_GROUPS G where MG.GROUP_ID=G.ID and MG.MESSAGE_ID=? and G.STATUS<>'D'",
						new Object[] { messageID });
	}

	/**
	 * Lists the log rows for one message, whatever their status.
	 */
	public LinkedList getMessageDetails(Long messageID) throws PalioException {
		return connector.read("select SUBSCRIBER_ID,STATUS,SENT_DATE,MESSAGE from NL_MESSAGE_LOG where MESSAGE_ID=?",
				new Object[] { messageID });
	}

	/**
	 * Loads the message, leaving out status 'D', and throws when it is missing. Its HTML is
	 * rewritten for img and then for a tags; the text is sent as stored. A sender starts only when
	 * the status is 'C' or resend is true, so other messages are ignored unless resent.
	 */
	private void send(Long messageID, String login, String password,  Boolean resend, String listenerObjectCode)
		throws PalioException, MessagingException, UnsupportedEncodingException {
		Object[] message = connector.readLine("select ID,STATUS,CREATED_DATE,SENDER,TITLE,CONTENT,CONTENT_HTML from NL_MESSAGES where ID=? and STATUS<>'D'",
				new Object[] { messageID });
		if(message == null) {
			throw new PalioException(PResources.get("Module.Newsletter.Error.NoSuchMessage"));
		}

		String contentHTML = fixImgUrls((String)message[6]);
		contentHTML = fixLinkHrefs(contentHTML);
		String contentTXT = (String)message[5];

		// The resend Boolean is unboxed here.
		if("C".equals(message[1]) || resend) {
			MessageSender msgSnd = new MessageSender(instance, connector, (Long)message[0], smtpHost, smtpPort,
					login, password, (String)message[3], (String)message[4], contentHTML, contentTXT, charset, resend, currentThreads, listenerObjectCode);
			// The sender is registered before its thread starts, and only if no other sender of
			// the message was registered meanwhile.
			if (currentThreads.putIfAbsent(messageID, msgSnd) == null) {
				Threads.startAsynchronous("jPALIO - " + instance.getName() + " - Newsletter - messageId:"+messageID, true, msgSnd);
			}
		}
	}

	public void sendMessage(Long messageID, String login, String password) throws PalioException, MessagingException, UnsupportedEncodingException {
		sendMessage(messageID, login, password, null);
	}

	/**
	 * Only a message with no registered sender is passed on to send; putIfAbsent in send covers
	 * two calls racing past this check.
	 */
	public void sendMessage(Long messageID, String login, String password, String  listenerObjectCode) throws PalioException, MessagingException, UnsupportedEncodingException {
		MessageSender msgSnd = currentThreads.get(messageID);
		if(msgSnd == null)
			send(messageID, login, password, Boolean.FALSE, listenerObjectCode);
	}

	/**
	 * Works only on a sender registered in this module; with none, the no-such-message error is
	 * thrown.
	 */
	public void suspendSending(Long messageID) throws PalioException {
		MessageSender msgSnd = currentThreads.get(messageID);
		if(msgSnd == null) {
			throw new PalioException(PResources.get("Module.Newsletter.Error.NoSuchMessage"));
		} else {
			Logger.getLogger(instance, "newsletter").info("suspending message " + messageID);
			msgSnd.suspendSending();
		}
	}

	/**
	 * With a live sender, it resumes that sender. With none, the message must have status 'S', and
	 * it is sent again through resendMessage.
	 */
	public void resumeSending(Long messageID, String login, String password)
		throws PalioException, MessagingException, UnsupportedEncodingException {
		MessageSender msgSnd = currentThreads.get(messageID);
		if(msgSnd == null) {
			Object[] message = connector.readLine("select ID from NL_MESSAGES where ID=? and STATUS='S'",
					new Object[]{messageID});
			if(message == null)
				throw new PalioException(PResources.get("Module.Newsletter.Error.NoSuchMessage"));
			resendMessage(messageID, login, password);
			Logger.getLogger(instance, "newsletter").info("resuming message "+messageID+" by resending");
		} else {
			Logger.getLogger(instance, "newsletter").info("resuming message " + messageID);
			msgSnd.resumeSending();
		}
	}

	public void resendMessage(Long messageID, String login, String password)
		throws PalioException, MessagingException, UnsupportedEncodingException {
		resendMessage(messageID, login, password, null);
	}

	/**
	 * Like sendMessage, but with resend set, so the status check in send is skipped.
	 */
	public void resendMessage(Long messageID, String login, String password, String  listenerObjectCode)
		throws PalioException, MessagingException, UnsupportedEncodingException {
		MessageSender msgSnd = currentThreads.get(messageID);
		if(msgSnd == null)
			send(messageID, login, password, Boolean.TRUE, listenerObjectCode);
	}

	/**
	 * Leaves any registered sender in currentThreads as it is.
	 */
	public void deleteMessage(Long messageID) throws PalioException {
		if (messageID == null) {
			return;
		}
		// Messages in sending state 'A' are never marked removed; removal sets the flag and the
		// status 'D' that the reads leave out.
		connector.write("update NL_MESSAGES set STATUS='D',REMOVED='Y' where ID=? and STATUS<>'A'",
				new Object[] { messageID });
	}

	@Deprecated
	public String generateLink(String code, String params)
			throws PalioException {
		// Delegates to Page.url with the same arguments.
		return Page.url(code, params);
	}

	/* configuration parameters */
	protected final String smtpHost;
	/**
	 * Null when "smtp_port" is not configured.
	 */
	protected Long smtpPort;
	protected final String charset;
}
