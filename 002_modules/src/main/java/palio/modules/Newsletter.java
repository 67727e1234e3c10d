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

/**
    Obsługa mailingu do subskrybentów.

    <p>Moduł newsletter odpowiedzialny jest za zarządzanie subskrybentami,
    grupami, do których są przyporządkowywani, wiadomościami oraz za obsługę
    samego procesu wysyłki.</p>

    @config-params <ul>
      <li><code>(string) smtp_host</code> - adres serwera poczty
      wychodzącej (SMTP)</li>
      <li><code>(string) smtp_server</code> - alternatywny adres serwera
      poczty wychodzącej</li>
      <li><code>(integer) smtp_port</code> - port, na którym nasłuchuje
      serwer SMTP</li>
      <li><code>(string) charset</code> - kodowanie znaków</li>
      <li><code>(string) connector</code> - nazwa connectora do bazy danych
      (domyślnie <code>data</code>)</li>
    </ul>

    @global-params <ul>
      <li><code>(string) CMS_NEWSLETTER_HOST</code> - adres serwera z
      modułem Newsletter</li>
    </ul>

    @module-tables <dl>
      <dt>NL_SUBSCRIBERS</dt>
      <dd>subskrybenci</dd>
      <dt>NL_GROUPS</dt>
      <dd>grupy rozsyłek</dd>
      <dt>NL_SUBSCRIBER_GROUPS</dt>
      <dd>relacja wiele do wielu pomiędzy subskrybentami a grupami,
      do których są zapisani</dd>
      <dt>NL_MESSAGES</dt>
      <dd>wiadomości</dd>
      <dt>NL_MESSAGE_GROUPS</dt>
      <dd>relacja wiele do wielu pomiędzy wiadomościami a grupami, do
      których mają być wysyłane</dd>
      <dt>NL_MESSAGE_LOG</dt>
      <dd>lista rozesłanych wiadomości</dd>
    </dl>
*/
public class Newsletter
  extends Module
  implements Constants {

  /* pola prywatne */

  // mapa aktualnie działających wątków wysyłających maile (klucze to ID
  // wysyłanych wiadomości)
  private Map<Long, MessageSender> currentThreads = Collections.synchronizedMap(new HashMap<>());

  /** Connector do bazy danych. Jego nazwę określa parametr <code>connector</code>
      (domyślnie <code>data</code>). */
  private final SQLPalioConnector connector;

  /** nazwa parametru globalnego z adresem hosta, na którym zainstalowany jest moduł Newsletter
      (na jego podstawie względne adresy obrazków i linków w wiadomościach
      zamieniane są na bezwzględne). */
  public static final String PARAM_CMS_NEWSLETTER_HOST = "CMS_NEWSLETTER_HOST";

  /** adres SMTP hosta - parametr konfiguracyjny <code>smtp_host</code> lub <code>smtp_server</code>. */
  protected final String smtpHost;

  /** port SMTP hosta - parametr konfiguracyjny <code>smtp_port</code>. */
  protected Long smtpPort;

  /** kodowanie znaków - parametr konfiguracyjny <code>charset</code>. */
  protected final String charset;

  static {
    // The module registers itself under the name "newsletter" when the class is loaded. This name
    // is the key other code uses to look the module up.
    ModuleManager.registerModule("newsletter", Newsletter.class, 3);
  }

  @Override
  public String getVersion() {
    return "1.3.4";
  }

  /** Konstruktor. Tworzy moduł obsługujący newsletter.

      @param instance instancja serwisu;
      @param parameters parametry konfiguracyjne modułu. */
  public Newsletter(Instance instance, Properties parameters) throws PalioException {
    super(instance, parameters);

    // pobieramy parametry z config
    String smtpHost = getConfigParam("smtp_host");
    String smtpPort = getConfigParam("smtp_port");
    String charset = getConfigParam("charset");

    // wartosci domyslne, jesli nie podano wartości parametrów
    if (smtpHost == null)
      smtpHost = getConfigParam("smtp_server");
    if (charset == null)
      charset = PalioConfig.getCharset();

    this.smtpHost = smtpHost;
    this.charset = charset;

    // parsowanie portu
    if (smtpPort != null)
      this.smtpPort = Long.valueOf(smtpPort);

    String connectorParam = getConfigParam("connector");
    // The connector name comes from the "connector" parameter and defaults to "data". The cast
    // assumes the configured connector is an SQL connector.
    connector = (SQLPalioConnector) instance.getConnector(connectorParam!=null?connectorParam:"data");
    // The version string from getVersion() is passed here, so changing it affects how the
    // connector creates or updates the module's schema.
    connector.createOrUpdateDatabaseForModule(false, "newsletter", getVersion(),
                                              new NewsletterScriptFactory());

    // wiadomościom o statusie 'A', pozostałym po poprzednim uruchomieniu,
    // zmieniamy status na 'I'
    for (Iterator i = connector.read("select ID from NL_MESSAGES where STATUS in ('A')").iterator(); i.hasNext();) {
      Object[] message = (Object[]) i.next();
      // Each leftover row is updated one at a time by ID. If there are no 'A' rows, the
      // constructor makes no writes.
      connector.write("update NL_MESSAGES set STATUS='I' where ID=?", new Object[]{message[0]});
    }
  }

  //--------------------------------------------------------------------------------
  // Zarządzanie subskrybentami
  //--------------------------------------------------------------------------------

  /** Dodaje nowego subskrybenta.

      @param emailAddress e-mail subskrybenta;
      @param firstName imię subskrybenta;
      @param lastName nazwisko subskrybenta;
      @param company firma subskrybenta;
      @param phoneNumber telefon subskrybenta;
      @param activationKey kod aktywacyjny;
      @return identyfikator utworzonego subskrybenta. */
  public Long createSubscriber(String emailAddress, String firstName, String lastName, String company,
                               String phoneNumber, String activationKey)
    throws PalioException {

    if (emailAddress == null)
      return null;
    // New subscribers start with status 'C' and the text content format. The ID is taken from the
    // sequence before the insert.
    Long ID = connector.getSequence("NL_SUBSCRIBERS_S");
    connector.write("insert into NL_SUBSCRIBERS (ID,CREATED_DATE,STATUS,EMAIL_ADDRESS,FIRST_NAME,LAST_NAME," +
                    "COMPANY,PHONE_NUMBER,CONTENT_FORMAT,ACTIVATION_KEY)" +
                    "values(?,?,?,?,?,?,?,?,'T',?)",
                    new Object[] {ID, new Date(), "C", emailAddress, firstName, lastName,
                                  company, phoneNumber, activationKey});

    return ID;
  }

  /** Dodaje nowego subskrybenta.

      @param emailAddress e-mail subskrybenta;
      @param firstName imię subskrybenta;
      @param lastName nazwisko subskrybenta;
      @param company firma subskrybenta;
      @param phoneNumber telefon subskrybenta;
      @param fax fax subskrybenta;
      @param address adres subskrybenta;
      @param city miasto subskrybenta;
      @param postalCode kod pocztowy subskrybenta;
      @param country kraj subskrybenta;
      @param type typ subskrybenta (<code>P</code>, <code>F</code> lub <code>R</code>);
      @param contentFormat format treści dla subskrybenta (<code>T</code> - text,
                 <code>H</code> - HTML);
      @param activationKey kod aktywacyjny;
      @return identyfikator utworzonego subskrybenta. */
  public Long createSubscriber(String emailAddress, String firstName, String lastName, String company,
                               String phoneNumber, String fax, String address, String city,
                               String postalCode, String country, String type, String contentFormat,
                               String activationKey, Long branchID)
    throws PalioException {

    if (emailAddress == null)
      return null;

    // An invalid format or type returns null quietly and creates no row. The format must be 'T' or
    // 'H', and the type 'P', 'F' or 'R'.
    if (!("T".equals(contentFormat) || "H".equals(contentFormat)) ||
        !("R".equals(type) || "F".equals(type) || "P".equals(type)))
      return null;

    Long ID = connector.getSequence("NL_SUBSCRIBERS_S");
    connector.write("insert into NL_SUBSCRIBERS" +
                    " (ID,CREATED_DATE,STATUS,EMAIL_ADDRESS,FIRST_NAME,LAST_NAME,COMPANY,PHONE_NUMBER,FAX," +
                      "ADDRESS,CITY,POSTAL_CODE,COUNTRY,TYPE,CONTENT_FORMAT,ACTIVATION_KEY,BRANCH_ID)" +
                      " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    new Object[] {ID, new Date(), "C", emailAddress, firstName, lastName, company,
                                  phoneNumber, fax, address, city, postalCode, country, type, contentFormat,
                                  activationKey, branchID});

    return ID;
  }

  /** Aktualizuje subskrybenta
      (pomija wyłącznie subskrybentów o statusie "usunięty").

      @param subscriberID identyfikator subskrybenta;
      @param emailAddress e-mail subskrybenta;
      @param firstName imię subskrybenta;
      @param lastName nazwisko subskrybenta;
      @param company firma subskrybenta;
      @param phoneNumber telefon subskrybenta;
      @param activationKey kod aktywacyjny. */
  public void updateSubscriber(Long subscriberID, String emailAddress, String firstName, String lastName, String company,
                               String phoneNumber, String activationKey)
    throws PalioException {

    // Without an ID or an email address, nothing is updated.
    if (subscriberID == null || emailAddress == null)
      return;

    connector.write("update NL_SUBSCRIBERS set EMAIL_ADDRESS=?,FIRST_NAME=?,LAST_NAME=?,COMPANY=?," +
                    "PHONE_NUMBER=?,ACTIVATION_KEY=? where ID=? and STATUS<>'D'",
                    new Object[] {emailAddress, firstName, lastName, company, phoneNumber,
                                  activationKey, subscriberID});
  }

  /** Aktualizuje subskrybenta
      (pomija wyłącznie subskrybentów o statusie "usunięty").

      @param subscriberID identyfikator subskrybenta;
      @param emailAddress e-mail subskrybenta;
      @param firstName imię subskrybenta;
      @param lastName nazwisko subskrybenta;
      @param company firma subskrybenta;
      @param phoneNumber telefon subskrybenta;
      @param fax fax subskrybenta;
      @param address adres subskrybenta;
      @param city miasto subskrybenta;
      @param postalCode kod pocztowy subskrybenta;
      @param country kraj subskrybenta;
      @param type typ subskrybenta (<code>P</code>, <code>F</code> lub <code>R</code>);
      @param contentFormat format treści dla subskrybenta (<code>T</code> - text,
                 <code>H</code> - HTML);
      @param activationKey kod aktywacyjny. */
  public void updateSubscriber(Long subscriberID, String emailAddress, String firstName, String lastName,
                               String company, String phoneNumber, String fax, String address,
                               String city, String postalCode, String country, String type,
                               String contentFormat, String activationKey, Long branchID)
    throws PalioException {

    if (subscriberID == null || emailAddress == null)
      return;

    // The same validation as on create. An invalid value skips the update without reporting
    // anything.
    if (!("H".equals(contentFormat) || "T".equals(contentFormat)) ||
        !("P".equals(type) || "F".equals(type) || "R".equals(type)))
      return;

    connector.write("update NL_SUBSCRIBERS set " +
                    "EMAIL_ADDRESS=?,FIRST_NAME=?,LAST_NAME=?,COMPANY=?,PHONE_NUMBER=?,FAX=?,ADDRESS=?," +
                    "CITY=?,COUNTRY=?,POSTAL_CODE=?,TYPE=?,CONTENT_FORMAT=?,ACTIVATION_KEY=?,BRANCH_ID=? " +
                    "where ID=? and STATUS<>'D'",
                    new Object[] {emailAddress, firstName, lastName, company, phoneNumber, fax,
                                  address, city, country, postalCode, type, contentFormat, activationKey,
                                  branchID, subscriberID});
  }

  /** Aktywuje subskrybenta.

      @param subscriberID identyfikator subskrybenta. */
  public void activateSubscriber(Long subscriberID)
    throws PalioException {

    if (subscriberID == null)
      return;

    // Activation never brings back a subscriber with status 'D'. The same guard applies to
    // blocking and deleting.
    connector.write("update NL_SUBSCRIBERS set STATUS='A' where ID=? and STATUS<>'D'",
                    new Object[] {subscriberID});
  }

  /** Aktywuje subskrybenta sprawdzając wcześniej kod aktywacyjny.

      @param subscriberID identyfikator subskrybenta;
      @param activationKey kod aktywacyjny. */
  public void activateSubscriber(Long subscriberID, String activationKey)
    throws PalioException {

    // The method returns early only when both arguments are null.
    if (subscriberID == null && activationKey == null)
      return;

    Object[] rslt = connector.readLine("select ACTIVATION_KEY from NL_SUBSCRIBERS where ID=?",
                                       new Object[] {subscriberID});

    // Activation fails with an exception when there is no subscriber row, no key is given or the
    // stored key differs from the given one. A match activates through the plain method, so deleted subscribers stay
    // deleted.
    if (rslt == null || activationKey == null || !activationKey.equals(rslt[0]))
      throw new PalioException(PResources.get("Module.Newsletter.Error.WrongActivationKey"));

    // kod aktywacyjny zgodny, wiec mozemy aktywowac
    activateSubscriber(subscriberID);
  }

  /** Ustala status subskrybenta na "zablokowany".

      @param subscriberID identyfikator subskrybenta. */
  public void blockSubscriber(Long subscriberID)
    throws PalioException {

    if (subscriberID == null)
      return;

    connector.write("update NL_SUBSCRIBERS set STATUS='B',BLOCKED_DATE=? where ID=? and STATUS<>'D'",
                    new Object[] {new Date(), subscriberID});
  }

  /** Usuwa subskrybenta (nie tyle usuwa co zmienia status na usunięty).

      @param subscriberID identyfikator subskrybenta. */
  public void deleteSubscriber(Long subscriberID)
    throws PalioException {

    if (subscriberID == null)
      return;

    // Deleting sets status 'D' and a date instead of removing the row. Repeating the call does not
    // overwrite the first deletion date.
    connector.write("update NL_SUBSCRIBERS set STATUS='D', DELETED_DATE=? where ID=? and STATUS<>'D'",
                    new Object[] {new Date(), subscriberID});
  }

  /** Zwraca dane subskrybenta.

      @param subscriberID identyfikator subskrybenta;
      @return tablica obiektów - identyfikator, status, kod aktywacyjny,
              adres e-mail, imię, nazwisko, nazwa firmy, numer telefonu,
              data utworzenia, data blokady, fax, adres, miasto, kraj,
              kod pocztowy, typ, format treści, identyfikator jednostki. */
  public Object[] getSubscriber(Long subscriberID)
    throws PalioException {
    return
      connector.readLine("select ID,STATUS,ACTIVATION_KEY,EMAIL_ADDRESS,FIRST_NAME," +
                         "LAST_NAME,COMPANY,PHONE_NUMBER,CREATED_DATE,BLOCKED_DATE," +
                         "FAX,ADDRESS,CITY,COUNTRY,POSTAL_CODE,TYPE,CONTENT_FORMAT,BRANCH_ID " +
                         "from NL_SUBSCRIBERS where STATUS<>'D' and ID=?",
                         new Object[] {subscriberID});
  }

  /** Zwraca listę subskrybentów.

      @return lista tablic obiektów:
              identyfikator subskrybenta, status, kod aktywacyjny,
              adres e-mail, imię, nazwisko, nazwa firmy, numer telefonu,
              data utworzenia, data blokady, fax, adres, miasto, kraj,
              kod pocztowy, typ, format treści, identyfikator jednostki. */
  public LinkedList getSubscribers()
    throws PalioException {
    return
      connector.read("select ID,STATUS,ACTIVATION_KEY,EMAIL_ADDRESS,FIRST_NAME,LAST_NAME," +
                     "COMPANY,PHONE_NUMBER,CREATED_DATE,BLOCKED_DATE,FAX,ADDRESS,CITY,COUNTRY," +
                     "POSTAL_CODE,TYPE,CONTENT_FORMAT,BRANCH_ID " +
                     "from NL_SUBSCRIBERS where STATUS<>'D'");
  }

  /** Zwraca listę subskrybentów należących do danej grupy.

      @param groupID identyfikator grupy;
      @return lista tablic obiektów:
              identyfikator subskrybenta, status, kod aktywacyjny,
              adres e-mail, imię, nazwisko, nazwa firmy, numer telefonu,
              data utworzenia, data blokady, fax, adres, miasto, kraj,
              kod pocztowy, typ, format treści, identyfikator jednostki. */
  public LinkedList getSubscribersInGroup(Long groupID)
    throws PalioException {
    // Group membership is not filtered by the group's own status, only by the subscriber's.
    return
      connector.read("select S.ID,S.STATUS,S.ACTIVATION_KEY,S.EMAIL_ADDRESS,S.FIRST_NAME,S.LAST_NAME," +
                     "S.COMPANY,S.PHONE_NUMBER,S.CREATED_DATE,S.BLOCKED_DATE,S.FAX,S.ADDRESS,S.CITY,S.COUNTRY," +
                     "S.POSTAL_CODE,S.TYPE,S.CONTENT_FORMAT,S.BRANCH_ID " +
                     "from NL_SUBSCRIBERS S, NL_SUBSCRIBER_GROUPS G " +
                     "where S.ID=G.SUBSCRIBER_ID and G.GROUP_ID=? and S.STATUS<>'D'",
                     new Object[] {groupID});
  }

  /** Zwraca listę aktywnych subskrybentów, którzy NIE należą do danej grupy.

      @param groupID identyfikator grupy;
      @return lista tablic obiektów:
              identyfikator subskrybenta, status, kod aktywacyjny,
              adres e-mail, imię, nazwisko, nazwa firmy, numer telefonu,
              data utworzenia, data blokady, fax, adres, miasto, kraj,
              kod pocztowy, typ, format treści, identyfikator jednostki. */
  public LinkedList getSubscribersNotInGroup(Long groupID)
    throws PalioException {
    return
      connector.read("select ID,STATUS,ACTIVATION_KEY,EMAIL_ADDRESS,FIRST_NAME,LAST_NAME," +
                     "COMPANY,PHONE_NUMBER,CREATED_DATE,BLOCKED_DATE,FAX,ADDRESS,CITY,COUNTRY," +
                     "POSTAL_CODE,TYPE,CONTENT_FORMAT,BRANCH_ID " +
                     "from NL_SUBSCRIBERS where ID not in (select SUBSCRIBER_ID from NL_SUBSCRIBER_GROUPS " +
                     "where GROUP_ID=? and STATUS='A') and STATUS='A'",
                     new Object[] {groupID});
  }

  //--------------------------------------------------------------------------------
  // Zarządzanie kategoriami mailingowymi
  //--------------------------------------------------------------------------------

  /** Dodaje kategorię mailingową.

      @param name nazwa kategorii mailingowej;
      @return identyfikator utworzonej kategorii mailingowej. */
  public Long createGroup(String name)
    throws PalioException {

    if (name == null)
      return null;
    Long ID = connector.getSequence("NL_GROUPS_S");
    // Groups created without a template start active ('A'). The other overload stores whatever
    // status the caller passes.
    connector.write("insert into NL_GROUPS (ID,CREATED_DATE,STATUS,NAME)values(?,?,?,?)",
                    new Object[] {ID, new Date(), "A", name});
    return ID;
  }

  /** Dodaje kategorię mailingową.

      @param name nazwa kategorii mailingowej;
      @param templateID identyfikator szablonu kategorii mailingowej;
      @param status status kategorii mailingowej;
      @return identyfikator utworzonej kategorii mailingowej. */
  public Long createGroup(String name, Long templateID, String status)
    throws PalioException {

    if (name == null)
      return null;
    Long ID = connector.getSequence("NL_GROUPS_S");
    connector.write("insert into NL_GROUPS (ID,CREATED_DATE,STATUS,NAME,TEMPLATE_ID)values(?,?,?,?,?)",
                    new Object[] {ID, new Date(), status, name, templateID});
    return ID;
  }

  /** Aktualizuje grupę (pomija wyłącznie grupy o statusie<br>
      "usunięta").

      @param groupID identyfikator grupy;
      @param groupName nowa nazwa grupy. */
  public void updateGroup(Long groupID, String groupName)
    throws PalioException {

    if (groupID == null || groupName == null)
      return;

    connector.write("update NL_GROUPS set NAME=? where ID=? and STATUS<>'D'",
                    new Object[] {groupName, groupID});
  }

  /** Aktualizuje grupę (pomija wyłącznie grupy o statusie<br>
      "usunięta").

      @param groupID identyfikator grupy;
      @param groupName nowa nazwa grupy;
      @param templateID identyfikator szablonu kategorii mailingowej. */
  public void updateGroup(Long groupID, String groupName, Long templateID)
    throws PalioException {

    if (groupID == null || groupName == null)
      return;

    connector.write("update NL_GROUPS set NAME=?, TEMPLATE_ID=? where ID=? and STATUS<>'D'",
                    new Object[] {groupName, templateID, groupID});
  }

  /** Usuwa grupę (nie tyle usuwa co zmienia status na usunięty).

      @param groupID identyfikator grupy. */
  public void deleteGroup(Long groupID)
    throws PalioException {

    if (groupID == null)
      return;

    connector.write("update NL_GROUPS set STATUS='D', DELETED_DATE=? where ID=? and STATUS<>'D'",
                    new Object[] {new Date(), groupID});
  }

  /** Ustala status grupy na "aktywna".

      @param groupID identyfikator grupy. */
  public void activateGroup(Long groupID)
    throws PalioException {

    if (groupID == null)
      return;

    connector.write("update NL_GROUPS set STATUS='A' where ID=? and STATUS<>'D'",
                    new Object[] {groupID});
  }

  /** Ustala status grupy na "zablokowana".

      @param groupID identyfikator grupy. */
  public void blockGroup(Long groupID)
    throws PalioException {

    if (groupID == null)
      return;

    connector.write("update NL_GROUPS set STATUS='B',BLOCKED_DATE=? where ID=? and STATUS<>'D'",
                    new Object[] {new Date(), groupID});
  }

  /** Zwraca dane grupy.

      @param groupID identyfikator grupy;
      @return tablica obiektów:
              identyfikator grupy, status, nazwa grupy, data
              utworzenia grupy, data blokady grupy, identyfikator szablonu grupy. */
  public Object[] getGroup(Long groupID)
    throws PalioException {
    return
      connector.readLine("select ID,STATUS,NAME,CREATED_DATE,BLOCKED_DATE,TEMPLATE_ID " +
                         "from NL_GROUPS where STATUS<>'D' and ID=?",
                         new Object[] {groupID});
  }

  /** Zwraca dane grupy.

      @param groupName nazwa grupy;
      @return tablica obiektów:
              identyfikator grupy, status, nazwa grupy, data
              utworzenia grupy, data blokady grupy, identyfikator szablonu grupy. */
  public Object[] getGroup(String groupName)
    throws PalioException {
    return
      connector.readLine("select ID,STATUS,NAME,CREATED_DATE,BLOCKED_DATE,TEMPLATE_ID " +
                         "from NL_GROUPS where STATUS<>'D' and NAME=?",
                         new Object[] {groupName});
  }

  /** Zwraca listę grup.

      @return lista tablic obiektów:
              identyfikator grupy, status, nazwa grupy, data
              utworzenia grupy, data blokady grupy, identyfikator szablonu grupy. */
  public LinkedList getGroups()
    throws PalioException {
    return
      connector.read("select ID,STATUS,NAME,CREATED_DATE,BLOCKED_DATE,TEMPLATE_ID " +
                     "from NL_GROUPS where STATUS<>'D'");
  }

  /** Zapisuje subskrybenta do grupy.

      @param subscriberID identyfikator subskrybenta;
      @param groupID identyfikator grupy. */
  public void subscribeGroup(Long subscriberID, Long groupID)
    throws PalioException {

    if (subscriberID == null || groupID == null)
      return;

    // A plain insert with no check whether the pair is already present.
    connector.write("insert into NL_SUBSCRIBER_GROUPS (SUBSCRIBER_ID,GROUP_ID)values(?,?)",
                    new Object[] {subscriberID, groupID});
  }

  /** Wypisuje subskrybenta z grupy.

      @param subscriberID identyfikator subskrybenta;
      @param groupID identyfikator grupy. */
  public void unsubscribeGroup(Long subscriberID, Long groupID)
    throws PalioException {

    if (subscriberID == null || groupID == null)
      return;

    connector.write("delete from NL_SUBSCRIBER_GROUPS where SUBSCRIBER_ID=? and GROUP_ID=?",
                    new Object[] {subscriberID, groupID});
  }

  /** Zapisuje subskrybenta do wybranych grup.

      @param subscriberID identyfikator subskrybenta;
      @param groupIDs tablica identyfikatorów grup. */
  public void setSubscribedGroups(Long subscriberID, Object[] groupIDs)
    throws PalioException { // kilka wywołań wykonywanych w jednej transakcji

  	// The old memberships are deleted and the new ones inserted in one transaction, so a
  	// PalioException during the inserts rolls back to the previous memberships.
  	connector.transactionStart();
  	try {
    connector.write("delete from NL_SUBSCRIBER_GROUPS where SUBSCRIBER_ID=?",
                    new Object[] {subscriberID});

    // One parameter array is reused for every insert, with only the group slot changed.
    Object[] tab = {subscriberID, null};
    // Entries may be Longs or anything whose toString() parses as a Long, for example the String
    // "12". An empty array leaves the subscriber in no groups.
    for (int i = groupIDs.length - 1; i >= 0; i --) {
      if (groupIDs[i] instanceof Long)
        tab[1] = groupIDs[i];
      else
        tab[1] = Long.valueOf(groupIDs[i].toString());

      connector.write("insert into NL_SUBSCRIBER_GROUPS (SUBSCRIBER_ID,GROUP_ID)values(?,?)", tab);
    }
    // The commit happens only after every insert has succeeded. transactionStop in the finally
    // block always runs.
    connector.commit();
  	} catch(PalioException ex) {
  		connector.rollback();
  		throw ex;
  	} finally {
 		connector.transactionStop();
 	}
  }

  /** Zwraca listę grup do których zapisany jest subskrybent.

      @param subscriberID identyfikator subskrybenta;
      @return lista tablic obiektów:
              identyfikator grupy, nazwa grupy. */
  public LinkedList getSubscribedGroups(Long subscriberID)
    throws PalioException {
    // Only groups with status 'A' are returned; blocked groups are left out.
    return connector.read("select G.ID,G.NAME from NL_GROUPS G,NL_SUBSCRIBER_GROUPS SG " +
                          "where G.ID=SG.GROUP_ID and SG.SUBSCRIBER_ID= ? and G.STATUS='A'",
                          new Object[] {subscriberID});
  }

  /** Zwraca listę grup w których subskrybent nie jest zapisany.

      @param subscriberID identyfikator subskrybenta;
      @return lista tablic obiektów:
              identyfikator grupy, nazwa grupy. */
  public LinkedList getUnsubscribedGroups(Long subscriberID)
    throws PalioException {
    return connector.read("select ID,NAME from NL_GROUPS where ID not in " +
                          "(select GROUP_ID from NL_SUBSCRIBER_GROUPS " +
                          "where SUBSCRIBER_ID=? and STATUS='A') and STATUS='A'",
                          new Object[] {subscriberID});
  }

  //--------------------------------------------------------------------------------
  // Zarządzanie newsletterami
  //--------------------------------------------------------------------------------

  // dodaje w kodzie newslettera header, contener-north, contener-south, footer
  private String prepareTEXTMessage(String content, Long templateID) throws PalioException {
    Object[] template = connector.readLine("select " +
                                      "TXT_HEADER,TXT_NORTH,TXT_SOUTH,TXT_FOOTER " +
                                      "from NL_TEMPLATES where ID=? and STATUS<>'D'",
                                      new Object[] {templateID});
    // jesli nie ma szablonu, to zwracamy niezmodyfikowany newsletter
    if (template == null || content == null) return content;

    Object[] txt_header = connector.readLine("select CONTENT from NL_PANELS where ID=? and STATUS<>'D'",
                                         new Object[] {template[0]});
    Object[] txt_north = connector.readLine("select CONTENT from NL_PANELS where ID=? and STATUS<>'D'",
                                         new Object[] {template[1]});
    Object[] txt_south = connector.readLine("select CONTENT from NL_PANELS where ID=? and STATUS<>'D'",
                                         new Object[] {template[2]});
    Object[] txt_footer = connector.readLine("select CONTENT from NL_PANELS where ID=? and STATUS<>'D'",
                                         new Object[] {template[3]});

    // Missing panels add nothing, not even their blank-line separator. The content is always
    // followed by "\n\n", even when no south panel or footer follows.
    return new StringBuffer().
                  append(txt_header==null?"":(String)txt_header[0]+"\n\n").
                  append(txt_north==null?"":(String)txt_north[0]+"\n\n").
                  append(content).append("\n\n").
                  append(txt_south==null?"":(String)txt_south[0]+"\n\n").
                  append(txt_footer==null?"":(String)txt_footer[0]).toString();
  }

  // dodaje w kodzie newslettera header,north,west,content,east,south,footer gdzie kolejne sa kolejnymi celkami tabeli
  private String prepareHTMLMessage(String content, Long templateID) throws PalioException {
    Object[] template = connector.readLine("select " +
                                      "HTML_HEADER,HTML_NORTH,HTML_WEST,HTML_EAST,HTML_SOUTH,HTML_FOOTER " +
                                      "from NL_TEMPLATES where ID=? and STATUS<>'D'",
                                      new Object[] {templateID});
    // jesli nie ma szablonu, to zwracamy niezmodyfikowany newsletter
    if (template == null || content == null) return content;

    Object[] html_header = connector.readLine("select CONTENT from NL_PANELS where ID=? and STATUS<>'D'",
                                         new Object[] {template[0]});
    Object[] html_north = connector.readLine("select CONTENT from NL_PANELS where ID=? and STATUS<>'D'",
                                         new Object[] {template[1]});
    Object[] html_west = connector.readLine("select CONTENT from NL_PANELS where ID=? and STATUS<>'D'",
                                         new Object[] {template[2]});
    Object[] html_east = connector.readLine("select CONTENT from NL_PANELS where ID=? and STATUS<>'D'",
                                         new Object[] {template[3]});
    Object[] html_south = connector.readLine("select CONTENT from NL_PANELS where ID=? and STATUS<>'D'",
                                         new Object[] {template[4]});
    Object[] html_footer = connector.readLine("select CONTENT from NL_PANELS where ID=? and STATUS<>'D'",
                                         new Object[] {template[5]});

    // cols counts the middle row's cells: the content cell plus the east and west panels that
    // exist. Header, north, south and footer rows span this many columns, so they stay as wide as
    // the middle row.
    int cols = 1;
    if (html_east!=null)
      cols++;
    if (html_west!=null)
      cols++;

    StringBuffer message = new StringBuffer("<html><body>");
    message.append("<table cellspacing=0 cellpadding=0 border=0>");

    if (html_header!=null) {
      message.append("<tr><td colspan=").append(cols).append(">");
      message.append((String)html_header[0]);
      message.append("</td></tr>");
    }

    if (html_north!=null) {
      message.append("<tr><td colspan=").append(cols).append(">");
      message.append((String)html_north[0]);
      message.append("</td></tr>");
    }

    message.append("<tr>");
    if (html_west!=null) {
      message.append("<td valign=top width=25%>");
      message.append((String)html_west[0]);
      message.append("</td>");
    }
    // The content cell takes whatever width the optional 25% side cells leave free. With cols=1 it
    // is 125-25=100%, with one side panel 125-50=75%, and with both 125-75=50%. The row therefore
    // always sums to 100%.
    message.append("<td align=center valign=top width=").append(125-(cols*25)).append("%>");
    message.append(content);
    message.append("</td>");
    if (html_east!=null) {
      message.append("<td valign=top width=25%>");
      message.append((String)html_east[0]);
      message.append("</td>");
    }
    message.append("</tr>");


    if (html_south!=null) {
      message.append("<tr><td colspan=").append(cols).append(">");
      message.append((String)html_south[0]);
      message.append("</td></tr>");
    }

    if (html_footer!=null) {
      message.append("<tr><td colspan=").append(cols).append(">");
      message.append((String)html_footer[0]);
      message.append("</td></tr>");
    }

    message.append("</table></body></html>");
    return message.toString();
  }

  // metoda znajduje w kodzie newslettera obrazki o adresach względnych (bez http://) i dodaje im
  // pełną ścieżkę, tak aby obrazki wyświetlały się w mailach
  private String fixImgUrls(String message) throws PalioException {
    return fixRelativeUrls(message, "img", "src");
  }

  // metoda znajduje w kodzie newslettera linki o adresach względnych (bez http://) i dodaje im
  // pełną ścieżkę, tak aby linki działały w mailach
  private String fixLinkHrefs(String message) throws PalioException {
    return fixRelativeUrls(message, "a", "href");
  }

  // metoda znajduje w kodzie newslettera adresy względne (bez http://) w atrybucie urlAttr
  // znaczników tag i zamienia je na bezwzględne, oparte o host newslettera
  private String fixRelativeUrls(String message, String tag, String urlAttr) throws PalioException {
    // A null message, such as a newsletter with no HTML content, turns into an empty string here.
    if (message == null)
      return "";

    Global global = (Global) instance.getModule("global");
    // If the global parameter is not set, links and images point at 127.0.0.1.
    String newsletterHost = global.get(PARAM_CMS_NEWSLETTER_HOST)==null?
                            "127.0.0.1":global.get(PARAM_CMS_NEWSLETTER_HOST);
    String curContextPath = PalioServer.getContextPath(); // może być null!
    
    // Matching is done on an upper-cased copy, so tags and attributes are found whatever their
    // case. Text is always copied from the original message, so the output keeps its original
    // case.
    String upperCaseMessage = message.toUpperCase();
    int index = 0;
    StringBuffer buf = new StringBuffer();
    
    // Szukamy kolejnych znaczników (tag) w message
    while (true) {
      // Each pass starts from index, which is the '>' that closed the previous tag. Text between
      // tags is copied in the next pass, or by the final append after the loop.
      int tagStartIndex = upperCaseMessage.indexOf("<" + tag.toUpperCase(), index);
      if (tagStartIndex == -1)
        break;

      // Szukamy atrybutu z adresem url (src, href, ...)
      int urlAttrStartIndex = upperCaseMessage.indexOf(urlAttr.toUpperCase() + "=", tagStartIndex);
      // If no later occurrence of the attribute exists anywhere, scanning stops. The rest of the
      // message, from index on, is then copied unchanged after the loop.
      if (urlAttrStartIndex == -1) 
        break;

      int tagEndIndex = upperCaseMessage.indexOf(">", tagStartIndex);
      // A tag that is never closed ends the scan; the rest is copied unchanged.
      if (tagEndIndex == -1)
        break;
      // The attribute counts only if it lies inside the current tag, that is, before the tag's
      // '>'. Otherwise the tag is copied as it is.
      if (urlAttrStartIndex < tagEndIndex) {
        // Wartość atrybutu kończy się spacją lub '>' (co wcześniej); szukamy w niej
        // "/palio/", ścieżki kontekstu lub samego '/', pomijając adresy z "http://"
        int urlAttrEndIndex = upperCaseMessage.indexOf(" ", urlAttrStartIndex);
        int bracketIndex = upperCaseMessage.indexOf(">", urlAttrStartIndex);
        // The attribute value ends at whichever comes first, the next space or the next '>'. For
        // example, in <img src=/a.gif> the value ends at the '>'.
        if (urlAttrEndIndex == -1 || bracketIndex < urlAttrEndIndex)
          urlAttrEndIndex = bracketIndex;
        
        int httpIndex = upperCaseMessage.indexOf("HTTP://", urlAttrStartIndex);
        // The address must begin the value, after an optional quote, so a slash inside an absolute
        // address (https://...) or inside a path without a leading slash is not taken.
        int urlValueIndex = urlAttrStartIndex + urlAttr.length() + 1;
        if (message.charAt(urlValueIndex) == '"' || message.charAt(urlValueIndex) == '\'')
          urlValueIndex++;
        
        // Pierwszeństwo ma url zawierający "/palio/" lub curContextPath, wiec szukamy tego najpierw
        String contextPath = "/palio/";
        // The search order is "/palio/" first, then the current context path, then any '/'. A
        // match is used only if it begins the attribute value.
        int urlStartIndex = upperCaseMessage.indexOf(contextPath.toUpperCase(), urlAttrStartIndex);
        if (urlStartIndex != urlValueIndex && curContextPath != null) {
          contextPath = curContextPath;
          urlStartIndex = upperCaseMessage.indexOf(contextPath.toUpperCase(), urlAttrStartIndex);
        }
        
        // W ostatnim etapie szukamy ewentualnie czegos co zaczyna sie od pojedynczego '/'
        if (urlStartIndex != urlValueIndex) {
          contextPath = "/";
          urlStartIndex = upperCaseMessage.indexOf(contextPath.toUpperCase(), urlAttrStartIndex);
        }
        
        if (urlStartIndex == urlValueIndex
            && (httpIndex == -1 || urlAttrEndIndex < httpIndex)) {
          buf.append(message.substring(index, urlStartIndex));
          buf.append("http://").append(newsletterHost);
          // This compares against the literal "/palio/", so it is true only when the first search
          // matched. The comparison is case-sensitive, while the search itself was not. With no
          // context path known, "/palio/" is kept.
          if (contextPath.equals("/palio/") && curContextPath != null) { // uwaga - przy porownywaniu Stringow uwzglednic wielkosc liter
            buf.append(curContextPath);
            // 7 to długość "/palio/", które pomijamy w message
            buf.append(message.substring(urlStartIndex + 7, tagEndIndex));
          } else {
            buf.append(message.substring(urlStartIndex, tagEndIndex));
          }
        } else
          buf.append(message.substring(index, tagEndIndex));
      } else
        buf.append(message.substring(index, tagEndIndex));

      // The next search starts at this tag's '>'. That character is copied as the first character
      // of the next chunk.
      index = tagEndIndex;
    }

    // Whatever follows the last processed tag is appended verbatim.
    buf.append(message.substring(index));

    return buf.toString();
  }

  /** Dodaje nowy newsletter.

      @param sender nadawca;
      @param title tytuł;
      @param contentTEXT treść newslettera w formacie txt;
      @param contentHTML treść newslettera w formacie html;
      @param groupIDs tablica identyfikatorów kategorii mailingowych;
      @param templateID identyfikator szablonu newslettera;
      @return identyfikator utworzonego newslettera. */
  public Long createMessage(String sender, String title, String contentTEXT, String contentHTML,
                            Object[] groupIDs, Long templateID) throws PalioException {

    // A message needs at least a title or some content, and a non-null group array. Otherwise null
    // is returned and nothing is written.
    if (title == null && contentHTML == null && contentTEXT == null)
      return null;
    if (groupIDs == null)
      return null;

    // Both the wrapped and the raw content are stored, so updateMessage can wrap the raw text
    // again with a different template. The wrapping reads the templates before the transaction
    // starts.
    String prepContentTEXT = prepareTEXTMessage(contentTEXT, templateID);
    String prepContentHTML = prepareHTMLMessage(contentHTML, templateID);

    connector.transactionStart();
    try	{
      // The ID is taken inside the transaction, together with the message row and its group links.
      Long ID = connector.getSequence("NL_MESSAGES_S");
      connector.write("insert into NL_MESSAGES (ID,CREATED_DATE,STATUS,TITLE,CONTENT,CONTENT_HTML,SENDER," +
                      "RAW_CONTENT,RAW_CONTENT_HTML)" +
                      "values(?,?,?,?,?,?,?,?,?)",
                      new Object[] {ID, new Date(), "C", title, prepContentTEXT, prepContentHTML, sender,
                                    contentTEXT, contentHTML});

      Object[] tab = {ID, null};
      // Group IDs are inserted as given, without conversion, unlike setSubscribedGroups. An empty
      // array creates a message with no groups.
      for (int i = groupIDs.length - 1; i >= 0; i --) {
        tab[1] = groupIDs[i];
        connector.write("insert into NL_MESSAGE_GROUPS (MESSAGE_ID,GROUP_ID)values(?,?)", tab);
      }
      connector.commit();
      return ID;
    } catch(PalioException ex) {
			// A failure on any insert rolls back the message row and all its group links.
			connector.rollback();
			throw ex;
		} finally {
		  connector.transactionStop();
		}
  }

  /** Dodaje nowy newsletter.

      @param sender nadawca;
      @param title tytuł;
      @param content treść newslettera;
      @param groupIDs tablica identyfikatorów kategorii mailingowych;
      @return identyfikator utworzonego newslettera. */
  public Long createMessage(String sender, String title, String content, Object[] groupIDs)
    throws PalioException {
    // The single-content form stores the text as the TXT part, with no HTML and no template.
    return createMessage(sender, title, content, null, groupIDs, null);
  }

  /** Aktualizuje dane newslettera (wyłącznie newslettery o
      statusie "utworzony", <code>C</code>).

      @param messageID identyfikator newslettera;
      @param sender nadawca;
      @param title tytuł;
      @param contentTEXT treść newslettera w formacie txt;
      @param contentHTML treść newslettera w formacie html;
      @param templateID identyfikator szablonu newslettera. */
  public void updateMessage(Long messageID, String sender, String title, String contentTEXT,
                            String contentHTML, Long templateID) throws PalioException {

    // Updates need a sender. Only messages still in status 'C' are changed, so messages already
    // sent keep their content.
    if (messageID == null  || sender == null)
      return;

    String prepContentTEXT = prepareTEXTMessage(contentTEXT, templateID);
    String prepContentHTML = prepareHTMLMessage(contentHTML, templateID);

    connector.write("update NL_MESSAGES set SENDER=?,TITLE=?,CONTENT=?,CONTENT_HTML=?," +
                    "RAW_CONTENT=?,RAW_CONTENT_HTML=? where ID=? and STATUS='C'",
                    new Object[] {sender, title, prepContentTEXT, prepContentHTML,
                                  contentTEXT, contentHTML, messageID});
  }

  /** Zwraca listę newsletterów.

      @param statuses string zawierający status lub sumę statusów newsletterów, które mają być zwrócone
             (<code>A</code>, <code>B</code>, <code>C</code>, <code>E</code>, <code>F</code>)
      @return lista tablic obiektów: identyfikator newslettera, status, data
              utworzenia, nadawca, tytuł, treść txt, treść html, surowa treść txt,
              surowa treść html. */
  public LinkedList getMessages(String statuses)
    throws PalioException {

    if (statuses == null)
      return null;

    StringBuffer buf = new StringBuffer();

    // Each recognised letter adds one quoted status to the IN list. Other letters are ignored. For
    // example, "AC" gives STATUS in ('A','C').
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

    // If no letter was recognised, the method returns null instead of an empty list.
    if (buf.length() == 0)
      return null;

    // This drops the trailing comma left by the last appended status.
    buf.setLength(buf.length() - 1);
    buf.insert(0, "select ID,STATUS,CREATED_DATE,SENDER,TITLE,CONTENT,CONTENT_HTML," +
                  "RAW_CONTENT,RAW_CONTENT_HTML from NL_MESSAGES where STATUS in (");
    buf.append(")");

    return connector.read(buf.toString());
  }

  /** Zwraca listę newsletterów z grupy.

      @param groupID identyfikator kategorii mailingowej;
      @return lista tablic obiektów: identyfikator newslettera, status, data
              utworzenia, nadawca, tytuł, treść txt, treść html, surowa treść txt,
              surowa treść html. */
  public LinkedList getMessages(Long groupID)
    throws PalioException {

    if (groupID == null)
      return null;

    return
      connector.read("select M.ID,M.STATUS,M.CREATED_DATE,M.SENDER,M.TITLE,M.CONTENT," +
                     "M.CONTENT_HTML,M.RAW_CONTENT,M.RAW_CONTENT_HTML from NL_MESSAGES M, " +
                     "NL_MESSAGE_GROUPS G where G.MESSAGE_ID=M.ID and G.GROUP_ID=? and M.STATUS<>'D'",
                     new Object[] {groupID});
  }

  /** Zwraca wiadomość.

      @param messageID identyfikator newslettera;
      @return tablica obiektów: identyfikator newslettera, status,
              data utworzenia, nadawca, tytuł, treść txt, treść html,
              surowa treść txt, surowa treść html. */
  public Object[] getMessage(Long messageID)
    throws PalioException {
    return
      connector.readLine("select ID,STATUS,CREATED_DATE,SENDER,TITLE,CONTENT,CONTENT_HTML," +
                         "RAW_CONTENT,RAW_CONTENT_HTML from NL_MESSAGES where ID=?",
                         new Object[] {messageID});
  }

  /** Zwraca status wysyłki newslettera.

      @param messageID identyfikator newslettera;
      @return status newslettera lub <code>null</code>, gdy newsletter nie istnieje
              albo jest usunięty. */
  public String getMessageStatus(Long messageID)
    throws PalioException {

    // Deleted messages report null, the same as messages that do not exist.
    Object[] status = connector.readLine("select STATUS from NL_MESSAGES where ID=? and STATUS<>'D'",
                                         new Object[] {messageID});

    return status != null ? (String) status[0] : null;
  }

  /** Zwraca listę grup wybranego newslettera.

      @param messageID identyfikator wiadomości;
      @return lista tablic obiektów:
              identyfikator grupy, nazwa grupy. */
  public LinkedList getMessageGroups(Long messageID)
    throws PalioException {

    return connector.read("select G.ID,G.NAME from NL_MESSAGE_GROUPS MG,NL_GROUPS G " +
                          "where MG.GROUP_ID=G.ID and MG.MESSAGE_ID=? and G.STATUS<>'D'",
                          new Object[] {messageID});
  }

  /** Zwraca spis odbiorców wiadomości.

      @param messageID identyfikator wiadomości;
      @return lista tablic obiektów: identyfikator subskrybenta, status,
              data wysyłki, komunikat o wysyłce. */
  public LinkedList getMessageDetails(Long messageID)
    throws PalioException {

    return connector.read("select SUBSCRIBER_ID,STATUS,SENT_DATE,MESSAGE from NL_MESSAGE_LOG " +
                          "where MESSAGE_ID=?",
                          new Object[] {messageID});

  }

  // metoda wysyłająca mailingi
  private void send(Long messageID, String login, String password, Boolean resend, String listenerObjectCode)
    throws PalioException, MessagingException, UnsupportedEncodingException {

    Object[] message = connector.readLine("select ID,STATUS,CREATED_DATE,SENDER,TITLE,CONTENT,CONTENT_HTML " +
                                          "from NL_MESSAGES where ID=? and STATUS<>'D'",
                                          new Object[] {messageID});

    if (message == null)
      throw new PalioException(PResources.get("Module.Newsletter.Error.NoSuchMessage"));

    // Relative image sources and then relative link targets are made absolute, because mail
    // clients have no base URL to resolve them against. The text body is sent as stored.
    String contentHTML = fixImgUrls((String) message[6]);
    contentHTML =  fixLinkHrefs(contentHTML);
    String contentTXT = (String) message[5];

    // Wysłać można mailingi tylko o statusie C (utworzony), chyba że jest to
    // ponowna wysyłka (resendMessage())
    if ("C".equals(message[1]) || resend) {
      // The sender gets the shared currentThreads map along with the SMTP settings, the
      // credentials and the already rewritten HTML.
      MessageSender msgSnd = new MessageSender(instance, connector, (Long) message[0], smtpHost, smtpPort, login, password,
                               (String) message[3], (String) message[4], contentHTML, contentTXT,
                               charset, resend, currentThreads, listenerObjectCode);
      // The send runs in a background thread, so this method returns before any mail goes out.
      // Failures inside the thread are not thrown here.
      // The entry is registered under the message ID. sendMessage, resendMessage, suspendSending
      // and resumeSending look it up there, and a present entry blocks a second send of the same
      // message. It is registered before the thread starts, so the thread's own removal follows it,
      // and only if no other sender of the message was registered meanwhile.
      if (currentThreads.putIfAbsent(messageID, msgSnd) == null)
        Threads.startAsynchronous("jPALIO - " + instance.getName() + " - Newsletter - messageId:" + messageID, true, msgSnd);
    }
  }

  /** Wysyła newsletter.

      @param messageID identyfikator newslettera;
      @param login nazwa użytkownika;
      @param password hasło użytkownika;
      @throws PalioException
      @throws MessagingException
      @throws UnsupportedEncodingException */
  public void sendMessage(Long messageID, String login, String password)
    throws PalioException, MessagingException, UnsupportedEncodingException {
    sendMessage(messageID, login, password, null);
  }

  /** Wysyła newsletter, o ile nie jest on już wysyłany.

    @param messageID identyfikator newslettera;
    @param login nazwa użytkownika;
    @param password hasło użytkownika;
    @param listenerObjectCode kod obiektu powiadamianego o wysyłce;
    @throws PalioException
    @throws MessagingException
    @throws UnsupportedEncodingException */
  public void sendMessage(Long messageID, String login, String password, String listenerObjectCode)
    throws PalioException, MessagingException, UnsupportedEncodingException {

    // If a sender for this message is already registered, the call does nothing and reports
    // nothing.
    MessageSender msgSnd = currentThreads.get(messageID);

    if (msgSnd == null)
      send(messageID, login, password, Boolean.FALSE, listenerObjectCode);
  }

  /** Wstrzymuje wysyłkę newslettera. Działa tylko dla newsletterów
      aktualnie wysyłanych.

      @param messageID identyfikator newslettera */
  public void suspendSending(Long messageID) throws PalioException {
    MessageSender msgSnd = currentThreads.get(messageID);
    // Suspending works only through a running sender. A message with no entry in currentThreads
    // raises "no such message", even if it exists in the database.
    if (msgSnd == null)
      throw new PalioException(PResources.get("Module.Newsletter.Error.NoSuchMessage"));

    Logger.getLogger(instance, "newsletter").info("suspending message " + messageID);
    msgSnd.suspendSending();
  }

  /** Wznawia wysyłkę newslettera. Jeśli nie ma wątku wysyłającego, newsletter
      o statusie <code>S</code> jest wysyłany ponownie.

      @param messageID identyfikator newslettera */
  public void resumeSending(Long messageID, String login, String password)
    throws PalioException, MessagingException, UnsupportedEncodingException {

    MessageSender msgSnd = currentThreads.get(messageID);

    // With no sender in memory, resuming means resending. This is allowed only for messages whose
    // status is 'S'.
    if (msgSnd == null) {
      // brak wątku wysyłającego - wiadomość o statusie S wysyłamy ponownie
      Object[] message = connector.readLine("select ID from NL_MESSAGES where ID=? and STATUS='S'",
                                            new Object[] {messageID});

      if (message == null)
        throw new PalioException(PResources.get("Module.Newsletter.Error.NoSuchMessage"));

      // The resend goes through resendMessage, which skips the send if a sender appeared in the
      // meantime.
      resendMessage(messageID, login, password);
      Logger.getLogger(instance, "newsletter").info("resuming message "  + messageID + " by resending");
    } else {
      Logger.getLogger(instance, "newsletter").info("resuming message "  + messageID);
      msgSnd.resumeSending();
    }
  }

  /** Ponownie wysyła newsletter.

      @param messageID identyfikator newslettera;
      @param login nazwa użytkownika;
      @param password hasło użytkownika;
      @throws PalioException
      @throws MessagingException
      @throws UnsupportedEncodingException */
  public void resendMessage(Long messageID, String login, String password)
    throws PalioException, MessagingException, UnsupportedEncodingException {
    resendMessage(messageID, login, password, null);
  }

  /** Ponownie wysyła newsletter, o ile nie jest on już wysyłany.

    @param messageID identyfikator newslettera;
    @param login nazwa użytkownika;
    @param password hasło użytkownika;
    @param listenerObjectCode kod obiektu powiadamianego o wysyłce;
    @throws PalioException
    @throws MessagingException
    @throws UnsupportedEncodingException */
  public void resendMessage(Long messageID, String login, String password, String listenerObjectCode)
    throws PalioException, MessagingException, UnsupportedEncodingException {

    // As in sendMessage, an already registered sender makes this a no-op.
    MessageSender msgSnd = currentThreads.get(messageID);

    if (msgSnd == null)
      send(messageID, login, password, Boolean.TRUE, listenerObjectCode);
  }

  /** Oznacza newsletter jako usunięty (pomija newslettery o statusie <code>A</code>).

      @param messageID identyfikator newslettera. */
  public void deleteMessage(Long messageID)
    throws PalioException {

    if (messageID == null)
      return;

    // Deletion sets the REMOVED flag and the status 'D' that the reads leave out. Messages with
    // status 'A' are not marked.
    connector.write("update NL_MESSAGES set STATUS='D',REMOVED='Y' where ID=? and STATUS<>'A'",
                    new Object[] {messageID});
  }

  /**
   * Zwraca link do wskazanej strony, w kontekście aplikacji.
   *
   * @param code kod podstrony;
   * @param params parametry dla podstrony;
   * @return link do podstrony.
   */
  @Deprecated
  public String generateLink(String code, String params)
    throws PalioException {
    // Kept for callers of the module; it only delegates to Page.url.
    return Page.url(code, params);
  }
}
