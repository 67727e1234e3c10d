/*
 * Tests the newsletter module end to end against an in-process GreenMail SMTP server that each
 * test starts and stops around it. Subscribers are created, activated with their key and put in a
 * group through the helper, and messages go to groups. Sending runs in the background, so tests
 * poll the message status until it leaves the pending states. Delivery is checked through the
 * mails GreenMail received and the per-subscriber detail rows, whose index 0 holds the subscriber
 * id and index 1 its status.
 */
package palio.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.LinkedList;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import palio.Instance;
import palio.PalioException;
import palio.PalioServer;
import palio.connectors.SQLConnectable;

class NewsletterTest {

  /**
   * ServerSetupTest.SMTP is GreenMail's fixed test SMTP setup, so the instance's mail
   * configuration must point at the same port for mails to arrive here.
   */
  GreenMail smtp = new GreenMail(ServerSetupTest.SMTP);
  Instance instance;
  Newsletter newsletter;

  @BeforeEach
  void start() throws Exception {
    PalioServer.start("/palio");
    instance = PalioServer.getInstance("test");
    newsletter = (Newsletter) instance.getModule("newsletter");
    smtp.start();
  }

  @AfterEach
  void stop() {
    smtp.stop();
  }

  /**
   * A subscriber only receives mail once activated with the key given at creation, so the helper
   * activates with that same "key" before subscribing it to the group.
   */
  Long subscriber(String email, String format, Long group) throws PalioException {
    Long id = newsletter.createSubscriber(email, "F", "L", null, null, null, null, null, null, null, "P", format, "key", null);
    newsletter.activateSubscriber(id, "key");
    newsletter.subscribeGroup(id, group);
    return id;
  }

  /**
   * Polls at most 100 times at 100 ms, about ten seconds, while the status is still "C" or "A",
   * and then returns whatever status the message has.
   */
  String waitForStatus(Long message) throws Exception {
    for (int i = 0; i < 100 && "CA".contains(newsletter.getMessageStatus(message)); i++) {
      Thread.sleep(100);
    }
    return newsletter.getMessageStatus(message);
  }

  @Test
  void subscribersWithGroups() throws PalioException {
    Long group = newsletter.createGroup("readers");
    Long other = newsletter.createGroup("others");
    Long id = subscriber("a@test", "T", group);
    // Index 1 of a subscriber row is its status, which becomes "A" after a correct activation.
    assertEquals("A", newsletter.getSubscriber(id)[1]);
    assertEquals(group, newsletter.getGroup("readers")[0]);
    assertEquals(id, ((Object[]) newsletter.getSubscribersInGroup(group).getFirst())[0]);
    // "others" was created after "readers", so it is the last group the subscriber is not in.
    assertEquals(other, ((Object[]) newsletter.getUnsubscribedGroups(id).getLast())[0]);
    // Group ids go in as strings, and afterwards the first subscribed group is "others".
    newsletter.setSubscribedGroups(id, new Object[] {other.toString()});
    assertEquals(other, ((Object[]) newsletter.getSubscribedGroups(id).getFirst())[0]);
    newsletter.deleteSubscriber(id);
    assertEquals(null, newsletter.getSubscriber(id));
  }

  @Test
  void wrongActivationKeyIsRefused() throws PalioException {
    Long id = newsletter.createSubscriber("b@test", null, null, null, null, "right");
    assertThrows(PalioException.class, () -> newsletter.activateSubscriber(id, "wrong"));
    assertThrows(PalioException.class, () -> newsletter.activateSubscriber(id, null));
    // Both refused activations leave the subscriber in its created status "C".
    assertEquals("C", newsletter.getSubscriber(id)[1]);
  }

  @Test
  void messageWithTemplate() throws PalioException {
    SQLConnectable data = (SQLConnectable) instance.getConnector("data");
    // Panel 1 acts as a header and panel 2 as a footer or west column, depending on which template
    // column refers to it.
    data.write("insert into NL_PANELS (ID, STATUS, CONTENT) values (1, 'A', 'HEAD'), (2, 'A', 'FOOT')", null);
    data.write("insert into NL_TEMPLATES (ID, STATUS, TXT_HEADER, TXT_FOOTER, HTML_HEADER, HTML_WEST) values (1, 'A', 1, 2, 1, 2)", null);
    Long message = newsletter.createMessage("s@test", "T", "body", "<b>body</b>", new Object[] {}, 1L);
    Object[] row = newsletter.getMessage(message);
    // The text body is the text header, a blank line, the body, another blank line and the text
    // footer.
    assertEquals("HEAD\n\nbody\n\nFOOT", row[5]);
    // The HTML header fills a two-column top row, and the west panel sits in a 25% left cell
    // beside the body in a 75% cell.
    assertEquals("<html><body><table cellspacing=0 cellpadding=0 border=0><tr><td colspan=2>HEAD</td></tr>"
        + "<tr><td valign=top width=25%>FOOT</td><td align=center valign=top width=75%><b>body</b></td></tr>"
        + "</table></body></html>", row[6]);
    // Index 7 keeps the bare text body without any template parts.
    assertEquals("body", row[7]);
    Long textOnly = newsletter.createMessage("s@test", "T", "body", null, new Object[] {}, 1L);
    // Without an HTML body, no HTML version is built even though the template has HTML parts.
    assertEquals(null, newsletter.getMessage(textOnly)[6]);
    newsletter.deleteMessage(message);
    assertEquals(null, newsletter.getMessageStatus(message));
    assertThrows(PalioException.class, () -> newsletter.sendMessage(message, null, null));
  }

  @Test
  void sendingDeliversAndLogs() throws Exception {
    // The listener object returns its own text as the mail body: args[3] is the body of the
    // version being sent, and args[2] is the subscriber's format, "H" or "T".
    instance.getPalioConnector().write("merge into P_OBJECTS (ID, CODE, BODY) values (50, 'listener', 'args[3] + \" for \" + args[2]')", null);
    Long group = newsletter.createGroup("send");
    subscriber("html@test", "H", group);
    subscriber("text@test", "T", group);
    Long message = newsletter.createMessage("s@test", "News", "plain", "<img src=\"/img/a.png\"><img src=\"/palio/media/b.png\">"
        + "<img src=\"https://cdn.test/c.png\"><a href=\"rel/d.html\">d</a><img src=\"/e.png\"", new Object[] {group}, null);
    // sendMessage itself must return within ten seconds; delivery is then awaited through the
    // status.
    assertTimeoutPreemptively(Duration.ofSeconds(10), () -> newsletter.sendMessage(message, null, null, "listener"));
    assertEquals("F", waitForStatus(message));
    MimeMessage[] received = smtp.getReceivedMessages();
    assertEquals(2, received.length);
    // The two mails may arrive in either order, so both bodies are joined before searching.
    String bodies = GreenMailUtil.getBody(received[0]) + GreenMailUtil.getBody(received[1]);
    assertTrue(bodies.contains("<img src=\"http://news.test/img/a.png\"><img src=\"http://news.test/palio/media/b.png\">"
        + "<img src=\"https://cdn.test/c.png\"><a href=\"rel/d.html\">d</a><img src=\"/e.png\" for H"), bodies);
    assertTrue(bodies.contains("plain for T"), bodies);
    for (Object row : newsletter.getMessageDetails(message)) {
      assertEquals("F", ((Object[]) row)[1]);
    }
  }

  @Test
  void failingListenerFailsOnlyItsSubscriber() throws Exception {
    Long group = newsletter.createGroup("listened");
    Long failing = subscriber("fail@test", "T", group);
    subscriber("pass@test", "T", group);
    // args[1] is the subscriber id, so only the failing subscriber's send throws, while the other
    // mail still goes out.
    instance.getPalioConnector().write("merge into P_OBJECTS (ID, CODE, BODY) values (51, 'failing', ?)",
        new Object[] {"if (args[1] == " + failing + ") throw new RuntimeException('no'); args[3]"});
    Long message = newsletter.createMessage("s@test", "News", "text", new Object[] {group});
    newsletter.sendMessage(message, null, null, "failing");
    assertEquals("F", waitForStatus(message));
    assertEquals(1, smtp.getReceivedMessages().length);
    for (Object row : newsletter.getMessageDetails(message)) {
      // The failing subscriber's detail row ends in "E", but the message as a whole still finishes
      // as "F".
      assertEquals(failing.equals(((Object[]) row)[0]) ? "E" : "F", ((Object[]) row)[1]);
    }
  }

  @Test
  void unreachableServerEndsInError() throws Exception {
    // The server is stopped before sending, so the one delivery fails and both the message and its
    // detail end in "E".
    smtp.stop();
    Long group = newsletter.createGroup("down");
    subscriber("down@test", "T", group);
    Long message = newsletter.createMessage("s@test", "News", "text", new Object[] {group});
    newsletter.sendMessage(message, null, null);
    assertEquals("E", waitForStatus(message));
    assertEquals("E", ((Object[]) newsletter.getMessageDetails(message).getFirst())[1]);
  }

  @Test
  void resendReachesOnlyThoseNotSent() throws Exception {
    Long group = newsletter.createGroup("resend");
    subscriber("ok@test", "T", group);
    // The malformed address is not delivered, yet the message still finishes as "F" with one mail
    // received.
    Long bad = subscriber("bad address@@", "T", group);
    Long message = newsletter.createMessage("s@test", "News", "text", new Object[] {group});
    newsletter.sendMessage(message, null, null);
    assertEquals("F", waitForStatus(message));
    assertEquals(1, smtp.getReceivedMessages().length);
    newsletter.updateSubscriber(bad, "fixed@test", null, null, null, null, "key");
    // After the address is corrected, resending delivers only to the subscriber not reached
    // before, so the total is two mails with the second addressed to fixed@test.
    newsletter.resendMessage(message, null, null);
    assertTrue(smtp.waitForIncomingEmail(5000, 2));
    assertEquals("F", waitForStatus(message));
    MimeMessage[] received = smtp.getReceivedMessages();
    assertEquals(2, received.length);
    assertEquals("fixed@test", received[1].getAllRecipients()[0].toString());
    LinkedList details = newsletter.getMessageDetails(message);
    // The resend does not add detail rows; there is still one per subscriber.
    assertEquals(2, details.size());
  }
}
